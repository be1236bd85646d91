package com.quaroren.zima;

import android.os.Bundle;
import android.widget.ListView;

import com.quaroren.zima.adapter.UserListAdapter;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

/**
 * The users cached on this device (LoginUser caches of LocalDatabase), shown with UserListAdapter
 * (item_cache_user: name, phone, server URL). Started from the home lock holder when a user is
 * already logged in.
 */
public class LoginedUserActivity extends ZimaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logined_user);
        MessageUtils.setupToolbar(this, getString(R.string.user_picker_user), -1, true);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new UserListAdapter(this, LocalDatabase.getInstance(this).getLoginUserCaches()));
    }
}

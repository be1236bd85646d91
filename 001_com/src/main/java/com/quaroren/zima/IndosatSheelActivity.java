package com.quaroren.zima;

import android.os.Bundle;

import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

/**
 * The work-sheet screen HomeTaskView opens instead of AddTaskActivity when the sheet mode is on
 * (AppUtils.isSheelMode). Its caller only starts it and nothing in the code sends its request
 * (indosat_sheel.do, commMsg 26635), so it is a plain screen with its title.
 */
public class IndosatSheelActivity extends ZimaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indosat_sheel);
        MessageUtils.setupToolbar(this, getString(R.string.title_add_task), -1, true);
    }
}

package com.quaroren.zima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.VersionCodeThread;
import com.quaroren.zimaemnew.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Change of the operator's password (modifypwd.do, commMsg 24: phone, oldpwd, newpwd, the passwords encoded
 * as at login). Started from the login screen's link, after a login with the default password (config 502) and
 * from the pwdState warnings of MainActivity / ZimaBaseActivity / UserLoginActivity, which pass the "phone".
 * On success every screen is closed and the user logs in again with the new password (which the login saves).
 */
public class ModifyUserPwdActivity extends ZimaBaseActivity {

    private EditText phoneEdit;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_pwd);
        MessageUtils.setupToolbar(this, getString(R.string.action_title_pwd), -1, true);
        phoneEdit = (EditText) findViewById(R.id.modify_pwd_phone);
        oldPwdEdit = (EditText) findViewById(R.id.modify_pwd_old);
        newPwdEdit = (EditText) findViewById(R.id.modify_pwd_new);
        confirmPwdEdit = (EditText) findViewById(R.id.modify_pwd_confirm);
        phoneEdit.setHint(R.string.pic_phone_number);
        oldPwdEdit.setHint(R.string.modify_pwd_old);
        newPwdEdit.setHint(R.string.modify_pwd_new);
        confirmPwdEdit.setHint(R.string.modify_pwd_confirm);
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            phoneEdit.setText(phone);
        }
        Button okButton = (Button) findViewById(R.id.modify_pwd_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestModifyPassword();
            }
        });
    }

    private boolean validateNotEmpty(EditText view) {
        if (view.getText().toString().trim().isEmpty()) {
            view.setError(getString(R.string.add_task_detail_no));
            view.requestFocus();
            return true;
        }
        return false;
    }

    private void requestModifyPassword() {
        if (validateNotEmpty(phoneEdit) || validateNotEmpty(oldPwdEdit)
                || validateNotEmpty(newPwdEdit) || validateNotEmpty(confirmPwdEdit)) {
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (!newPwd.equals(confirmPwdEdit.getText().toString().trim())) {
            confirmPwdEdit.setError(getString(R.string.modify_pwd_mismatch));
            confirmPwdEdit.requestFocus();
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("phone", phoneEdit.getText().toString().trim());
        map.put("oldpwd", VersionCodeThread.encode(oldPwdEdit.getText().toString().trim()));
        map.put("newpwd", VersionCodeThread.encode(newPwd));
        JsonQueryInfo qr = NetworkUtil.buildQuery(24, map, "");
        AppUtils.showLoading(this, R.string.uploading);
        procJson(qr);
    }

    @Override
    public void preProcMsg(Message pMsg) {
        super.preProcMsg(pMsg);
        if (0 != pMsg.arg1) {
            AppUtils.dismissLoading();
        }
    }

    @Override
    public boolean procMsg(Message res) {
        switch (res.what) {
            case 24: {
                RetInfo rr = (RetInfo) res.obj;
                AppUtils.dismissLoading();
                if (rr == null) {
                    return false;
                }
                if (rr.ret == 0) {
                    MessageUtils.showContextToastText(this, getString(R.string.pwd_chang_quit));
                    startActivity(new Intent(this, UserLoginActivity.class));
                    ActivityStack.finishAll();
                }
                break;
            }
        }
        return true;
    }
}

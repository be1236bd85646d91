/*
 * Handles OK in the reset password dialog. A password accepted by UpdateDialogs.isValidPassword
 * with mode 0 closes the dialog, is turned into a token by CryptoUtil.makeToken and is passed to
 * switchLockMode. A rejected one keeps the dialog open, puts the focus back on the field and shows
 * the length hint as a toast.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.quaroren.zima.app.UpdateDialogs;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class ResetPwdOkListener implements View.OnClickListener {

    private final Dialog dialog;
    private final EditText inputField;

    final ResetLockActivity activity;

    ResetPwdOkListener(ResetLockActivity activity, EditText inputField, Dialog dialog) {
        this.activity = activity;
        this.inputField = inputField;
        this.dialog = dialog;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        String pwd = inputField.getText().toString();

        if (UpdateDialogs.isValidPassword(pwd, 0)) {
            dialog.dismiss();
            String ekey = CryptoUtil.makeToken(pwd);
            activity.switchLockMode(ekey);
        } else {
            inputField.requestFocus();
            DialogUtils.showToast(3, activity.getString(R.string.ui_info_input_mkey_len));
        }
    }

}

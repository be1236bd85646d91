/*
 * Answers a click by showing the hint_forget_pwd text through DialogUtils.showToast with first
 * argument 0. Nothing in the input activity is read or changed.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class ForgetPwdClickListener implements View.OnClickListener
{
        final InputLockPwdActivity activity;
        ForgetPwdClickListener(InputLockPwdActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onClick(View v)
        {
            DialogUtils.showToast(0, activity.getString(R.string.hint_forget_pwd));
        }
}

/*
 * Confirms the typed lock password. It acts only after PwdTextWatcher has set pwdValid (8 or more
 * characters). A password that fails CryptoUtil.isAlphanumeric is rejected with a toast; any other
 * password leads to buildDeviceFilter.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class LockPwdConfirmClickListener implements View.OnClickListener
{
final  InputLockPwdActivity activity;
    LockPwdConfirmClickListener(InputLockPwdActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        if (activity.pwdValid)
        {
            boolean bVallid = CryptoUtil.isAlphanumeric(activity.pwdEdit.getText().toString());
            if (!bVallid)
            {
                DialogUtils.showToast(2, activity.getString(R.string.ui_info_pwd_text));
                return;
            }

            activity.buildDeviceFilter();
        }
    }
}

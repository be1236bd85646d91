/*
 * Checks the lock password length after every edit. Fewer than 8 characters hides the OK image and
 * clears pwdValid, while 8 or more shows the image and sets pwdValid; for example, 7 characters is
 * invalid and 8 is valid.
 */
package com.quaroren.zima;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class PwdTextWatcher implements TextWatcher
{
    final  InputLockPwdActivity activity;
    PwdTextWatcher(InputLockPwdActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    { }


    @Override
    public void afterTextChanged(Editable s)
    {
        String pwd = activity.pwdEdit.getText().toString();
        if (pwd == null || pwd.length() < 8)
        {
            activity.okImage.setVisibility(View.INVISIBLE);
            activity.pwdValid = false;
        }
        else
        {
            activity.okImage.setVisibility(View.VISIBLE);
            activity.pwdValid = true;
        }

        // Called last, so the next button sees the pwdValid value just set.
        activity.updateNextButton();
    }
}

package com.quaroren.zima;

import android.text.Editable;
import android.text.TextWatcher;

class LockNameWatcher implements TextWatcher
{
    final ConnectLockActivity owner;
    LockNameWatcher(ConnectLockActivity owner)
    {
        this.owner = owner;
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
        owner.checkNameLength();
    }
}

package com.quaroren.zima;

import android.text.Editable;
import android.text.TextWatcher;

class Otg1NameTextWatcher implements TextWatcher
{
    final Otg1Activity owner;
    Otg1NameTextWatcher(Otg1Activity owner)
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
        owner.checkKeyNameLength();
    }
}

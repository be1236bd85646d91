/*
 * Handler for the low-battery dialog in KeyUpdateClickListener; its click returns at once and
 * changes no state.
 */
package com.quaroren.zima;

import android.view.View;

class KeyUpdateCancelClickListener implements View.OnClickListener
{
final KeyUpdateClickListener parentListener;
    KeyUpdateCancelClickListener(KeyUpdateClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        return;
    }
};

/*
 * Reports a long press on a key row as code 1. It returns true, consuming the press, only when the
 * row has a StatusCallback to receive it.
 */
package com.quaroren.zima;

import android.view.View;

class KeyItemViewLongClickListener  implements View.OnLongClickListener
{
final KeyListItemView itemView;
    KeyItemViewLongClickListener(KeyListItemView view)
    {
        itemView = view;
    }
    @Override
    public boolean onLongClick(View v)
    {
        if (itemView.listener == null)
            return false;
        itemView.listener.onStatusChanged(1, itemView.position, itemView);
        return true;
    }
}

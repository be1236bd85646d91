/*
 * Reports a tap on a key row to its StatusCallback as code 0 with the row's position. Taps are
 * ignored while no callback is set.
 */
package com.quaroren.zima;

import android.view.View;

class KeyItemViewClickListener implements View.OnClickListener
{
    final KeyListItemView itemView;
    KeyItemViewClickListener(KeyListItemView view)
    {
        itemView = view;
    }

    @Override
    public void onClick(View v)
    {
        if (itemView.listener == null)
            return;
        itemView.listener.onStatusChanged(0, itemView.position, itemView);
    }
}

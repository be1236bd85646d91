/*
 * Declines item long clicks on the key list by returning false, leaving the event unconsumed so
 * the list's default handling can run.
 */
package com.quaroren.zima;

import android.view.View;
import android.widget.AdapterView;

class KeyListItemLongClickListener implements AdapterView.OnItemLongClickListener
{
final KeyListFragment fragment;
    KeyListItemLongClickListener(KeyListFragment f)
    {
        fragment = f;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        return false;
    }
}

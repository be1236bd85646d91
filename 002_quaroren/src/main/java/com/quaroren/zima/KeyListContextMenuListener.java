/*
 * Builds the key list's context menu with a title and one delete entry.
 */
package com.quaroren.zima;

import android.view.ContextMenu;
import android.view.View;

import com.quaroren.zimaupdate.R;

class KeyListContextMenuListener implements View.OnCreateContextMenuListener {
    final  KeyListFragment fragment;
    KeyListContextMenuListener(KeyListFragment f)
    {
        fragment = f;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.setHeaderTitle(R.string.menu_pop_title);
        // Item id 88 is the id that KeyListFragment.onContextItemSelected checks before deleting
        // the selected group.
        menu.add(0, 88, 0, R.string.menu_pop_delete);
    }
}

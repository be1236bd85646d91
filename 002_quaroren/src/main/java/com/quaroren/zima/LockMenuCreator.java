/*
 * Builds the context menu for the lock list: a title and a single delete item with id 66, which
 * LockFragment.onContextItemSelected matches to delete the row at selectedIndex.
 */
package com.quaroren.zima;

import android.view.ContextMenu;
import android.view.View;

import com.quaroren.zimaupdate.R;

class LockMenuCreator implements View.OnCreateContextMenuListener {

    final LockFragment owner;

    LockMenuCreator(LockFragment owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.menu_pop_title);
        menu.add(0, 66, 0, R.string.menu_pop_delete);
    }

}

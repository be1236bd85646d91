/*
 * List-level long-press listener for LockFragment that returns false for every item, so the press
 * is not consumed and stays open to other handlers.
 */
package com.quaroren.zima;

import android.view.View;
import android.widget.AdapterView;

class LockItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final LockFragment owner;

    LockItemLongClickListener(LockFragment owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        return false;
    }

}

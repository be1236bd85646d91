/*
 * Forwards a long press on a lock row to its StatusCallback as type 1 with the row position, which
 * LockFragment uses to open the delete menu; it returns true, so the press is consumed even
 * without a listener.
 */
package com.quaroren.zima;

import android.view.View;

class LockItemLongClickHandler implements View.OnLongClickListener {

    final LockItemView owner;

    LockItemLongClickHandler(LockItemView owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
        if (owner.listener != null) {
            owner.listener.onStatusChanged(1, owner.position, owner);
        }
        return true;
    }

}

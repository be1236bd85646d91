/*
 * Forwards a click on a lock row to its StatusCallback as type 0 with the row position, which
 * LockFragment uses to toggle that group; without a listener the click does nothing.
 */
package com.quaroren.zima;

import android.view.View;

class LockItemClickHandler implements View.OnClickListener {

    final LockItemView owner;

    LockItemClickHandler(LockItemView owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (owner.listener != null) {
            owner.listener.onStatusChanged(0, owner.position, owner);
        }
    }

}

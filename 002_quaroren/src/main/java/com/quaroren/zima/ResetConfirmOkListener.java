/*
 * OK handler of the reset confirm dialog; it calls startReset on the activity reached through its
 * owning ResetConfirmClickListener.
 */
package com.quaroren.zima;

import android.view.View;

class ResetConfirmOkListener implements View.OnClickListener {

    final ResetConfirmClickListener owner;

    ResetConfirmOkListener(ResetConfirmClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.startReset();
    }

}

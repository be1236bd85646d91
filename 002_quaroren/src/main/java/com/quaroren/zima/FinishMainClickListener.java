/*
 * Goes back to MainActivity from the finish screen. FLAG_ACTIVITY_CLEAR_TOP brings an existing
 * MainActivity in the task forward and closes the activities above it.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

class FinishMainClickListener implements View.OnClickListener
{
final FinishActivity finishActivity;
    FinishMainClickListener(FinishActivity finishActivity)
    {
        this.finishActivity = finishActivity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(finishActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finishActivity.startActivity(intent);
    }
}

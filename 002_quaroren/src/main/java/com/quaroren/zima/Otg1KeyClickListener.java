/*
 * Opens KeyDetailActivity when modeState reports the type as ready; otherwise it shows a toast
 * with the ui_link_key_first text and stays on the current page.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class Otg1KeyClickListener implements View.OnClickListener {

    final Otg1Activity activity;

    Otg1KeyClickListener(Otg1Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Key is already linked, go to Key Detail page
        if (activity.modeState.isTypeReady()) {
            Intent intent = new Intent(activity, KeyDetailActivity.class);
            activity.startActivity(intent);
        } else {
            DialogUtils.showToast(0, activity.getString(R.string.ui_link_key_first));
        }
    }

}

/*
 * Handler that KeyLinkRetryClickListener passes to showCapCountDialog. On click it shows the key
 * detail activity's progress view and sets its text to the linking title.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zimaupdate.R;

class LinkRetryActionClickListener  implements View.OnClickListener {
final KeyLinkRetryClickListener parentListener;

    LinkRetryActionClickListener(KeyLinkRetryClickListener parent)
    {
        parentListener = parent;
    }

    @Override
    public void onClick(View v) {
        parentListener.activity.showProgress();
        parentListener.activity.notifyProgress(R.string.instruc_title_linking);

    }
};

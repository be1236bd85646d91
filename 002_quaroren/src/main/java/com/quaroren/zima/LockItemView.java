/*
 * Renders one group row of the lock list: a serial number, a formatted key count and an arrow that
 * shows whether the group is open. The constructor inflates the layout and routes clicks and long
 * presses on the arrow, the name, the count and both side layouts to LockItemClickHandler and
 * LockItemLongClickHandler, which read listener and position from this view. bind fills the texts
 * from a DetailList, and setArrowState reads the stored detail, so bind must have run first.
 */
package com.quaroren.zima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.KeyManager;
import com.quaroren.zima.device.info.DetailList;
import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class LockItemView extends LinearLayout {

    DeviceExtInfo keyInfo = null;
    DetailList detail;
    /**
     * Gets type 0 for clicks and type 1 for long presses; while it is null, both handlers drop the
     * event.
     */
    public StatusCallback listener;
    Context context;
    KeyManager keyManager;
    DeviceController settingsManager;
    TextView nameView;
    TextView countView;
    ImageButton arrowButton;
    View middleLayout;
    View rightLayout;
    View divider;

    /**
     * Group index sent back in each callback; it has to be updated whenever the view is bound to
     * another group.
     */
    public int position;

    OnLongClickListener m_OnLongClickListener = new LockItemLongClickHandler(this);
    View.OnClickListener clickListener = new LockItemClickHandler(this);

    public LockItemView(Context context) {
        super(context);

        // create our UI view
        LayoutInflater.from(context).inflate(R.layout.list_item_lock, this);

        this.context = context;
        keyManager = KeyManager.getInstance();
        settingsManager = DeviceController.getInstance();

        nameView = (TextView) this.findViewById(R.id.textViewName);
        countView = (TextView) this.findViewById(R.id.textViewNum);
        arrowButton = (ImageButton) this.findViewById(R.id.imageButtonArrow);
        middleLayout = this.findViewById(R.id.layoutItemMid);
        rightLayout = this.findViewById(R.id.layoutItemRight);
        divider = this.findViewById(R.id.viewDivider);

        // register on click event
        arrowButton.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        countView.setOnClickListener(clickListener);
        middleLayout.setOnClickListener(clickListener);
        rightLayout.setOnClickListener(clickListener);

        // deal with long click events
        arrowButton.setOnLongClickListener(m_OnLongClickListener);
        nameView.setOnLongClickListener(m_OnLongClickListener);
        countView.setOnLongClickListener(m_OnLongClickListener);
        middleLayout.setOnLongClickListener(m_OnLongClickListener);
        rightLayout.setOnLongClickListener(m_OnLongClickListener);

        // disable focus
        arrowButton.setFocusable(false);
        nameView.setFocusable(false);
        countView.setFocusable(false);
        middleLayout.setFocusable(false);
        rightLayout.setFocusable(false);
    }

    public void bind(DetailList detail) {
        this.detail = detail;
        this.keyInfo = detail.info;
        // The count from DetailList.count() is the single argument to the ui_info_key_num format
        // string, so a count of 3 fills its placeholder with 3.
        int keyCount = detail.count();
        int keyLevel = keyInfo.level;

        // get key number string and display
        String numStr = String.format(context.getString(R.string.ui_info_key_num), keyCount);
        countView.setText(numStr);

        // get key name and display
        nameView.setText(keyInfo.serialNo);
        if (settingsManager.progressState.isStatusReady()) {
            StringUtils.aesEncrypt(keyInfo.name, CryptoUtil.publicKey);
        }
    }

    public void setArrowState(boolean expanded) {
        if (expanded) {
            // arrow up
            arrowButton.setImageResource(R.drawable.list_icon_arrow_up);

            // When the group is open, the divider shows only if it has no child items; with one or
            // more items it is hidden so the child rows follow on directly. When the group is
            // closed the divider is shown.
            if (detail.items.size() == 0) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }

        } else {
            // arrow down
            arrowButton.setImageResource(R.drawable.list_icon_arrow_down);
            divider.setVisibility(View.VISIBLE);
        }
    }
}

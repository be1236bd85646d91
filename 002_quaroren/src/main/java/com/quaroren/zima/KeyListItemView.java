/*
 * Row view for one key group in the key list. bindItem fills in the name and count from a
 * ConfigList, and setArrowState switches the arrow icon and divider according to whether the group
 * is open. Five child views share one click listener and one long-click listener. A tap anywhere
 * on the row reports code 0 and a long press reports code 1, each with the public position, to the
 * public listener, which the owner must set.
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
import com.quaroren.zima.device.info.ConfigList;
import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class KeyListItemView extends LinearLayout
{
        public KeyListItemView(Context ctx)
        {
            super(ctx);
            // Inflating with this as root adds the layout's views as children of this row, so the
            // findViewById calls below search them.
            LayoutInflater.from(ctx).inflate(R.layout.list_item_key, this);

            context = ctx;
            keyManager = KeyManager.getInstance();
            deviceController = DeviceController.getInstance();

            nameView = (TextView) findViewById(R.id.textViewName);
            countView = (TextView) findViewById(R.id.textViewNum);
            arrowButton = (ImageButton) findViewById(R.id.imageButtonArrow);
            midLayout = (View) findViewById(R.id.layoutItemMid);
            rightLayout = (View) findViewById(R.id.layoutItemRight);
            dividerView = (View) findViewById(R.id.viewDivider);

            // The listener fields are already set here, because Java runs field initializers after
            // super returns and before the rest of the constructor body.
            arrowButton.setOnClickListener(clickListener);
            nameView.setOnClickListener(clickListener);
            countView.setOnClickListener(clickListener);
            midLayout.setOnClickListener(clickListener);
            rightLayout.setOnClickListener(clickListener);

            arrowButton.setOnLongClickListener(longClickListener);
            nameView.setOnLongClickListener(longClickListener);
            countView.setOnLongClickListener(longClickListener);
            midLayout.setOnLongClickListener(longClickListener);
            rightLayout.setOnLongClickListener(longClickListener);

            // Turning off focus on the children keeps them from taking focus away from the list
            // row that holds them.
            arrowButton.setFocusable(false);
            nameView.setFocusable(false);
            countView.setFocusable(false);
            midLayout.setFocusable(false);
            rightLayout.setFocusable(false);
        }

    ConfigList itemData;
    DeviceBasicInfo groupData;

    View.OnLongClickListener longClickListener = new KeyItemViewLongClickListener(this);
    View.OnClickListener clickListener = new KeyItemViewClickListener(this);

    /**
     * Reported to listener as the group index. It must match the adapter's group position, since
     * KeyListFragment expands, collapses or deletes by it.
     */
    public int position;
    public StatusCallback listener;

    TextView nameView;
    TextView countView;
    ImageButton arrowButton;
    View midLayout;
    View rightLayout;
    View dividerView;

    Context context;
    KeyManager keyManager;
    DeviceController deviceController;


    public void bindItem(ConfigList item)
    {
        itemData = item;
        groupData = item.info;

        // Inserted into the ui_info_lock_num format; for example, a count of 3 is formatted in as
        // 3.
        int number = item.count();
        int valid = groupData.level;

        String numSummary = String.format(context.getString(R.string.ui_info_lock_num), number);
        countView.setText(numSummary);
        nameView.setText(groupData.serialNo);

        if (deviceController.progressState.isTypeReady())
        {
            StringUtils.equalsNullSafe(groupData.name, deviceController.deviceSync.deviceId);
        }
    }

    /**
     * Reads itemData, so bindItem must have run first. An open group with no items keeps the
     * divider visible, an open group with items hides it, and a closed group always shows it.
     */
    public void setArrowState(boolean bOpen)
    {
        if (bOpen)
        {
            arrowButton.setImageResource(R.drawable.list_icon_arrow_up);
            if (itemData.items.size() == 0)
                dividerView.setVisibility(View.VISIBLE);
            else
                dividerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            arrowButton.setImageResource(R.drawable.list_icon_arrow_down);
            dividerView.setVisibility(View.VISIBLE);
        }
    }


}

/*
 * Renders one child row in a key group that names a lock. bind looks the lock up with
 * keyManager.findLock and shows that record's serialNo when one is found; otherwise it shows a
 * serial formatted from the raw key by CryptoUtil.formatSerial in mode 1. It then shows exactly
 * one of the two dividers: the last row in a group uses dividerLast and every other row uses
 * divider.
 */
package com.quaroren.zima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.KeyManager;
import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.device.info.SettingItem;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class SubLockItemView extends LinearLayout {

    DeviceExtInfo lockInfo;
    SettingItem lockRecord;
    Context context;
    KeyManager keyManager;
    DeviceController settingsManager;
    ImageView deviceIcon;
    TextView nameView;
    View divider;
    View dividerLast;

    public SubLockItemView(Context context) {
        super(context);

        // create our UI view
        LayoutInflater.from(context).inflate(R.layout.list_item_sub_lock, this);

        this.context = context;
        keyManager = KeyManager.getInstance();
        settingsManager = DeviceController.getInstance();
        deviceIcon = (ImageView) this.findViewById(R.id.imageViewDevice);
        nameView = (TextView) this.findViewById(R.id.textViewName);
        divider = this.findViewById(R.id.viewDivider);
        dividerLast = this.findViewById(R.id.viewDividerLast);
    }

    public void bind(SettingItem lockInfo, boolean isLast) {
        // Inside bind, the parameter lockInfo is the SettingItem, while this.lockInfo is the
        // DeviceExtInfo looked up from it.
        this.lockRecord = lockInfo;

        // Replaced on every bind and null when KeyManager has no lock for the key, which selects
        // the formatted-serial fallback.
        this.lockInfo = keyManager.findLock(lockInfo.key);
        if (this.lockInfo != null) {
            nameView.setText(this.lockInfo.serialNo);
        } else {
            String s = CryptoUtil.formatSerial(lockInfo.key, 1);
            nameView.setText(s);
        }
        if (settingsManager.progressState.isStatusReady()) {
            StringUtils.aesEncrypt(lockInfo.key, CryptoUtil.publicKey);
        }

        // Each branch sets both dividers explicitly, so a row bound again does not keep the state
        // from its last use.
        if (isLast) {
            divider.setVisibility(View.GONE);
            dividerLast.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
            dividerLast.setVisibility(View.GONE);
        }
    }
}

/*
 * Renders one child row in a lock group that names a key. bind looks the key up with
 * keyManager.findDevice and shows that record's serialNo when one is found; otherwise it shows a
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
import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.device.info.ExtSettingItem;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class SubKeyItemView extends LinearLayout {

    DeviceBasicInfo keyRecord;
    ExtSettingItem keyInfo;
    Context context;
    KeyManager keyManager;
    DeviceController settingsManager;
    ImageView deviceIcon;
    TextView nameView;
    View divider;
    View dividerLast;

    public SubKeyItemView(Context context) {
        super(context);

        // create our UI view
        LayoutInflater.from(context).inflate(R.layout.list_item_sub_key, this);

        this.context = context;
        keyManager = KeyManager.getInstance();
        settingsManager = DeviceController.getInstance();
        deviceIcon = (ImageView) this.findViewById(R.id.imageViewDevice);
        nameView = (TextView) this.findViewById(R.id.textViewName);
        divider = this.findViewById(R.id.viewDivider);
        dividerLast = this.findViewById(R.id.viewDividerLast);

    }

    public void bind(ExtSettingItem keyInfo, boolean isLast) {
        this.keyInfo = keyInfo;

        // keyRecord is replaced on every bind and is null when KeyManager does not know the key.
        keyRecord = keyManager.findDevice(keyInfo.key);
        if (keyRecord != null) {
            nameView.setText(keyRecord.serialNo);
        } else {
            String s = CryptoUtil.formatSerial(keyInfo.key, 1);
            nameView.setText(s);
        }
        if (settingsManager.progressState.isTypeReady()) {
            StringUtils.aesEncrypt(keyInfo.key, CryptoUtil.publicKey);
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

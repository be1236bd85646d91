/*
 * Renders one log entry as a row with a time, a colored message and a device icon. bind formats
 * log.time as 24-hour hours, minutes and seconds, picks the text color from log.level and picks
 * the icon from log.deviceType.
 */
package com.quaroren.zima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.message.LogRecord;
import com.quaroren.zimaupdate.R;

import java.text.SimpleDateFormat;

public class LogItemView extends LinearLayout {

    Context context;
    ImageView deviceIcon;
    TextView timeView;
    TextView logView;

    public LogItemView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.list_item_log, this);

        this.context = context;
        deviceIcon = (ImageView) this.findViewById(R.id.imageViewDevice);
        timeView = (TextView) this.findViewById(R.id.textViewTime);
        logView = (TextView) this.findViewById(R.id.textViewLog);
    }

    public void bind(LogRecord log) {
        // White is kept for any level other than 1, 2 or 3; levels 1 and 2 share one color and
        // level 3 has its own.
        int fontColor = 0xFFFFFFFF;
        int logLevel = log.level;
        String time = "";

        // format log timer
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        time = sdf.format(log.time);
        timeView.setText(time);

        // set log string
        switch (logLevel) {
            case 1 :
                fontColor = 0xFFF08300;
                break;
            case 2 :
                fontColor = 0xFFF08300;
                break;
            case 3 :
                fontColor = 0xFFD45B60;
                break;
            default:
                break;
        }
        logView.setTextColor(fontColor);
        logView.setText(log.message);

        // set icon, deviceType = 2 - key, 1 - lock, other - hide icon
        deviceIcon.setVisibility(View.VISIBLE);
        if (log.deviceType == 2) {
            deviceIcon.setImageResource(R.drawable.log_icon_key);
        } else if (log.deviceType == 1) {
            deviceIcon.setImageResource(R.drawable.log_icon_lock);
        } else {
            // hide icon
            deviceIcon.setVisibility(View.INVISIBLE);
        }
    }
}

package com.quaroren.zima;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zimaemnew.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The work sheet of a scanned label: MainActivity passes the "qrcode" it read (request 1111, the id= part of
 * a URL code or the plain code). The code goes to tel_worksheel.do (commMsg 26632, "id") and the server's
 * answer is shown under it.
 */
public class TelworksheelActivity extends ZimaBaseActivity {

    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telworksheel);
        MessageUtils.setupToolbar(this, getString(R.string.title_tel_worksheel), -1, true);
        String qrCode = getIntent().getStringExtra("qrcode");
        ((TextView) findViewById(R.id.telworksheel_code)).setText(qrCode);
        resultText = (TextView) findViewById(R.id.telworksheel_result);
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", qrCode);
        JsonQueryInfo qr = NetworkUtil.buildQuery(26632, map, "");
        AppUtils.showLoading(this, R.string.uploading);
        procJson(qr);
    }

    @Override
    public void preProcMsg(Message pMsg) {
        super.preProcMsg(pMsg);
        if (0 != pMsg.arg1) {
            AppUtils.dismissLoading();
        }
    }

    @Override
    public boolean procMsg(Message res) {
        if (res.what == 26632) {
            AppUtils.dismissLoading();
            RetInfo rr = (RetInfo) res.obj;
            if (rr != null) {
                resultText.setText(rr.ret == 0 ? String.valueOf(rr.object) : rr.error);
            }
        }
        return true;
    }
}

/*
 * Fills one row of a lock authorization list from a LockAuth. The row shows the lock's location
 * label, the start and end times, the operator's name, the authorization type and a status. The
 * location comes from a SysName entry when one exists, and otherwise from device, station and
 * company records. The status is "lost" when the state is 0, and otherwise depends on where the
 * adjusted current time falls between the two authorization times.
 */
package com.quaroren.zima.atool;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

public class LockAuthItemView extends BaseHolder<LockAuth> {
    private com.quaroren.zima.LocalDatabase dataManager;
    private TextView operatorView;
    private TextView authTypeView;
    private TextView addressView;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView statusView;

    public LockAuthItemView(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        View v = View.inflate(context, R.layout.list_item_authorization, null);
        // Every lookup in bindData goes through this database, so createView must run before
        // bindData.
        dataManager = com.quaroren.zima.LocalDatabase.getInstance(context);
        operatorView = v.findViewById(R.id.user_name);
        authTypeView = v.findViewById(R.id.apply_company);
        addressView = v.findViewById(R.id.address);
        startTimeView = v.findViewById(R.id.start_time);
        endTimeView = v.findViewById(R.id.end_time);
        statusView = v.findViewById(R.id.status);
        return v;
    }

    @Override
    protected void bindData(LockAuth lockAuth) {
        //获取设备
        SysName sysName = dataManager.getSysName(lockAuth.lockNo);
        // A SysName entry wins outright. Otherwise the label is "company-station-device", with raw
        // numbers wherever a record is missing. For example, with no device record at all the
        // label becomes "--" followed by the lock number.
        if (sysName != null) {
            addressView.setText(sysName.name);
        } else {
            Device device = dataManager.getDevice(lockAuth.lockNo);
            String name = lockAuth.lockNo;
            String shopName = "";
            String theaterName = "";
            if (device != null) {
                // The device name replaces the lock number, and the station and company names
                // replace their numbers only when those records are found.
                name = device.getDevicename();
                shopName = device.getStationNo();
                theaterName = device.getCompanyNo();
                Station station = dataManager.getStationByNo(device.getStationNo());
                if (station != null) {
                    shopName = station.getStationName();
                }
                Company company = dataManager.getCompany(device.getCompanyNo());
                if (company != null) {
                    theaterName = company.getCompanyname();
                }
            }
            addressView.setText(theaterName + "-" + shopName + "-" + name);
        }

        //授权开始时间
        startTimeView.setText(AppUtils.formatAuthTime(lockAuth.authValue1));
        //授权结束时间
        endTimeView.setText(AppUtils.formatAuthTime(lockAuth.authValue2));
        //关联人员
        Operator operator = dataManager.getOperatorByNo(lockAuth.operId);
        // The name is taken from the operator table first, then from the logged-in user when the
        // IDs match, and otherwise the raw operator ID is shown.
        String operatorName = lockAuth.operId;
        if (operator != null) {
            operatorName = operator.getOperatorName();
        } else {
            LoginUser loginUser = dataManager.getLoginUser();
            if (loginUser != null && lockAuth.operId.equals(loginUser.getOperatorNo())) {
                operatorName = loginUser.getOperatorName();
            }
        }
        operatorView.setText(operatorName);
        //授权类型
        switch (lockAuth.authType) {
            case 0://普通授权
                authTypeView.setText(R.string.general_authorize);
                authTypeView.setVisibility(View.VISIBLE);
                break;
            case 1://时间授权
                authTypeView.setText(R.string.time_uthorize);
                authTypeView.setVisibility(View.VISIBLE);
                break;
            case 10://角色授权
                authTypeView.setText(R.string.role_auth);
                authTypeView.setVisibility(View.VISIBLE);
                break;
            case 31://一次性密码授权
               authTypeView.setText(R.string.nkey_one_time_pwd);
                authTypeView.setVisibility(View.VISIBLE);
                break;
            // Other types leave the type view's text and visibility unchanged.
            default:
                break;
        }
        // State 0 is shown as lost in grey, and the time comparison is skipped.
        if (lockAuth.state == 0) {
            statusView.setText(R.string.lose);
            statusView.setTextColor(0xFF808080);
            return;
        }
        // Both bounds are compared with the adjusted current time, using strict comparisons. With
        // a start of 10:00, an end of 12:00 and a current time of 11:00, the status is ok. If
        // either time equals the current time exactly, no branch matches and the status view keeps
        // its previous text and colour.
        long startTime = AppUtils.toTimestamp(lockAuth.authValue1).getTime();
        long endTime = AppUtils.toTimestamp(lockAuth.authValue2).getTime();
        long currentTime = StringUtils2.getAdjustedTimeMillis();
        if (startTime > currentTime && endTime > currentTime) {
            statusView.setText(R.string.later);
            statusView.setTextColor(0xFF808080);
        } else if (startTime < currentTime && endTime > currentTime) {
            statusView.setText(R.string.ok);
            statusView.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else if (startTime < currentTime && endTime < currentTime) {
            statusView.setText(R.string.expired);
            statusView.setTextColor(context.getResources().getColor(R.color.grey));
        }
    }
}

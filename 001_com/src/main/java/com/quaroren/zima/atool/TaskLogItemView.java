/*
 * Fills one row of a task log list from a LogInfo. The row shows the operator's display name, the
 * upload time, the logged-in user's company, a device label, the operation type with its colour,
 * and the operation time. Names are resolved through the local database and the stored current
 * operator. The device label falls back to a SysName entry or the log's own lock ID when the built
 * label is too short or contains "null".
 */
package com.quaroren.zima.atool;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.data.entity.TypeAndColor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

public class TaskLogItemView extends BaseHolder<LogInfo> {
    private com.quaroren.zima.LocalDatabase dataManager;
    private TextView operatorView;
    private TextView applyTimeView;
    private TextView companyView;
    private TextView deviceView;
    private TextView operTimeView;
    private TextView operTypeView;

    public TaskLogItemView(Context context) {
        super(context);
        // The database comes from the application context in the constructor, so it is ready
        // before createView and bindData run.
        dataManager = com.quaroren.zima.LocalDatabase.getInstance(ZimaApplication.getGlobalContext());
    }

    @Override
    protected View createView(Context context) {
        View v = View.inflate(context, R.layout.list_item_task_log, null);
        operatorView = v.findViewById(R.id.apply_oper_no);
        applyTimeView = v.findViewById(R.id.apply_time);
        companyView = v.findViewById(R.id.company_no);
        deviceView = v.findViewById(R.id.device_name);
        operTimeView = v.findViewById(R.id.start_time);
        operTypeView = v.findViewById(R.id.type);
        return v;
    }

    @Override
    protected void bindData(LogInfo logInfo) {
        //操作人
        String operatorNo = logInfo.getOperatorNo();
        int operatorId = logInfo.getOperatorId();
        // 作业人员
        LoginUser loginUser = dataManager.getLoginUser();
        // The operator number is swapped for a name only when it belongs to the current operator.
        // Other operators' numbers are shown as they are.
        if (operatorNo != null && !operatorNo.isEmpty() && operatorNo.equals(SharedPreferencesTools.getOperatorNo())) {
            Operator operator = dataManager.getOperatorByNo(operatorNo);
            if (operator != null) {
                operatorNo = operator.getOperatorName();
            }
        }
        // When the ID matches the current operator's ID and a login user exists, the login user's
        // name overrides any name found above.
        if (operatorId != -1 && operatorId == SharedPreferencesTools.getOperatorId() && loginUser != null) {
            try {
                operatorNo = loginUser.getOperatorName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Falls back to the numeric ID when there is no number. For example, a null number with ID
        // 57 shows "57".
        if (operatorNo == null) operatorNo = "" + operatorId;
        operatorView.setText(operatorNo);
        //申请时间
        applyTimeView.setText(StringUtils2.formatDateTime(logInfo.getUploadTime()));
        String company = null;
        // The company shown is the logged-in user's company, not the device's. It stays null when
        // there is no login user or the company is not found.
        if (loginUser != null) {
            String companyNo = loginUser.getCompanyNo();
            Company dbShopInfo = dataManager.getCompany(companyNo);
            if (dbShopInfo != null) {
                company = dbShopInfo.getCompanyname();
            }
        }
        companyView.setText(company);
        //设备门店
        String deviceName = null;
        String shopName = null;
        String StationNo = null;
        // With no device record, all three label parts stay null.
        Device device = dataManager.getDevice(logInfo.getLockNo());
        if (device != null) {
            Company dbShopInfo = dataManager.getCompany(device.getCompanyNo());
            if (dbShopInfo != null) {
                shopName = dbShopInfo.getCompanyname();
            }
            Station station = dataManager.getStationByNo(device.getStationNo());
            if (station != null) {
                StationNo = station.getStationName();
            }
            deviceName = device.getDevicename();
            if (deviceName == null) {
                deviceName = logInfo.getLockNo();
            }
        }
        //操作类型
        String operate = null;
        short operType = logInfo.getOperType();
        // When no type is found, the text is set to null and the view keeps its previous colour.
        TypeAndColor typeAndColor = AppUtils.getTypeAndColor(context, operType);
        if (typeAndColor != null) {
            operate = typeAndColor.getType();
            operTypeView.setTextColor(typeAndColor.getColor());
        }
        operTypeView.setText(operate);
        String lockId;
        // Null parts are joined as the literal "null", so a missing device gives "null-null-null".
        // That label, or one with three characters or fewer such as "--", is replaced by the
        // SysName name or, if there is none, by the log's lock ID.
        lockId = shopName + "-" + StationNo + "-" + deviceName;
        if (lockId.length() <= 3 || lockId.contains("null")) {
            SysName sysName = dataManager.getSysName(logInfo.getLockNo());
            try {
                if (sysName != null) {
                    lockId = sysName.name;
                } else {
                    lockId = logInfo.getLockId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceView.setText(lockId);
        //操作时间
        operTimeView.setText(StringUtils2.formatDateTime(logInfo.getOperTime()));
    }
}

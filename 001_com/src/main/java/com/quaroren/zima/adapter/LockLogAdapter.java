/*
 * Lists operation logs read from a lock, with each row showing a lock label, the key id stored in
 * the log, the time, the worker, a colored type and a one-based position. The lock label is not
 * taken from the log. It comes from the name of the BLE device held by DeviceManager, so every row
 * in one list shows the same lock. Device, station, company and user lookups go through the
 * hosting activity, which the constructor gets by casting the context. Rows keep their child views
 * in a holder stored in the tag.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaroren.zima.AToolsActivity;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LockOperLog;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.TypeAndColor;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;

public class LockLogAdapter extends BaseAdapter{
	private ArrayList<LockOperLog> logs;
	private LayoutInflater inflater;
    private AToolsActivity activity;
	/**
	 * The list is stored as given, and getCount reads its size directly, so it must not be null.
	 */
	public LockLogAdapter(Context context, ArrayList<LockOperLog> logs2, LocalDatabase dataSource) {
		this.activity = (AToolsActivity) context;
		this.logs=logs2;
         inflater=LayoutInflater.from(context);
	}
    @Override
    public LockOperLog getItem(int position) {  
        return logs.get(position);  
    }  
   
    @Override  
    public int getCount() {  
        return logs.size();  
    }  
   
    @Override  
    public long getItemId(int position) {  
        return position;  
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LockLogHolder holder = null;
        // Child views are looked up only when a row is first inflated. Reused rows take the holder
        // from the tag.
        if (convertView == null) {
            holder = new LockLogHolder();
            convertView = inflater.inflate(R.layout.item_lock_log, null);
            holder.lockIdView = (TextView)convertView.findViewById(R.id.lock_id);
            holder.keyIdView = (TextView)convertView.findViewById(R.id.key_id);
            holder.unlockTimeView = (TextView)convertView.findViewById(R.id.unlock_time);
            holder.operIdView = (TextView)convertView.findViewById(R.id.oper_id);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.positionView = (TextView) convertView.findViewById(R.id.position);
            convertView.setTag(holder);
        } else {
            holder = (LockLogHolder) convertView.getTag();
        }

        LockOperLog log=logs.get(position);

       // DeviceManager's bleDevice must be set while this list is shown, because its name is read
       // on every bind.
       String no = DeviceManager.getInstance().bleDevice.deviceName;
       Device device=null;
       // Station and company start empty, and the label always joins all three parts. An unmatched
       // device named "L7" therefore reads "--L7", while a match reads like "East-North-L7" once
       // names are found.
       String stationNo="";
       String companyNo="";
       String devicename=no;
       Station station=null;
       Company company=null;
        device = activity.findDeviceById(no);
        if(device !=null) {
            stationNo = device.getStationNo();
            companyNo=device.getCompanyNo();
            devicename = device.getDevicename();

            station = activity.findStationByNo(stationNo);
            if(station!=null)
            stationNo =station.getStationName();

            company = activity.findCompanyByNo(companyNo);
            if(company !=null)
                companyNo=company.getCompanyname();
        }
        String keyId= companyNo+"-"+stationNo+"-"+devicename;
        // The worker id is shown unless it equals the logged-in operator's id, in which case the
        // operator name is used.
        String namestr= String.valueOf(log.workerId);
        //开门用户
        LoginUser user;
        user=activity.getLoginUser();
        if(user != null) {
            if(user!=null && user.getOperatorId()==log.workerId) {
                namestr =  user.getOperatorName();
                companyNo=user.getCompanyNo();
            } else {
                // The lock label was joined above, so this value only feeds the company lookup
                // below.
                companyNo="";
            }

            company = activity.findCompanyByNo(companyNo);
            if(company !=null)
                company.getCompanyname();
        }

        holder.lockIdView.setText(keyId);
        // Unlike the lock label, the key id comes from each log, so it can differ from row to row.
        holder.keyIdView.setText(log.keyId);

        String unlockstime= StringUtils2.formatDateTime(logs.get(position).operTime);
        holder.unlockTimeView.setText(unlockstime);

        holder.operIdView.setText(namestr);
        String typeText=null;
        // The type text and color come from AppUtils.getTypeAndColor. If there is no mapping or no
        // type, the view gets null and shows nothing.
        TypeAndColor typeAndColor=AppUtils.getTypeAndColor(logs.get(position));
        if(typeAndColor  !=null){
            int color=typeAndColor.getColor();
            String type=typeAndColor.getType();
            if(type!=null) {
                holder.typeView.setTextColor(color);
                typeText=type;
            }
        }
        holder.typeView.setText(typeText);
        // A one-based index over the total, for example "4/12 " followed by the label string.
        holder.positionView.setText((position+1)+"/"+logs.size()+" "+activity.getString(R.string.operation_log));
        return convertView;
    }

    private class LockLogHolder {
         TextView lockIdView;
         TextView keyIdView;
         TextView unlockTimeView;
         TextView operIdView;
         TextView typeView;
         TextView positionView;

    }
  
}

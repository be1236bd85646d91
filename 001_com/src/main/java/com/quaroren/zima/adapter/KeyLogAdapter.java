/*
 * Lists key operation logs, one row per log, showing a lock label, the operation time, the worker,
 * a colored operation type and a one-based position. Lock and worker names come from lookups on
 * the hosting activity, which the constructor gets by casting the context. The type text and its
 * color come from AppUtils.getTypeAndColor for each log. Each row keeps its child views in a
 * holder stored in the view's tag, so a reused row is only refilled.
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
import com.quaroren.zima.data.entity.KeyOperLog;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.TypeAndColor;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;

public class KeyLogAdapter extends BaseAdapter{
	private ArrayList<KeyOperLog> logs;
	private LayoutInflater inflater;
    private AToolsActivity activity;
	/**
	 * The list is stored as given, and getCount reads its size with no null check, so the caller
	 * must pass a list.
	 */
	public KeyLogAdapter(Context context, ArrayList<KeyOperLog> logs, LocalDatabase dataSource) {
		this.activity = (AToolsActivity) context;
		this.logs=logs;
         inflater=LayoutInflater.from(context);
	}
    @Override
    public KeyOperLog getItem(int position) {  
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
        KeyLogHolder holder = null;  
        // On first inflation, the child views are found once and cached in the holder.
        if (convertView == null) {  
            holder = new KeyLogHolder();  
            convertView = inflater.inflate(R.layout.item_log, null);  
            holder.lockIdView = (TextView)convertView.findViewById(R.id.lock_id);
            holder.unlockTimeView = (TextView)convertView.findViewById(R.id.unlock_time);
            holder.operIdView = (TextView)convertView.findViewById(R.id.oper_id);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.positionView = (TextView) convertView.findViewById(R.id.position);
            convertView.setTag(holder);  
        } else {
               
            holder = (KeyLogHolder) convertView.getTag();  
        }  

        KeyOperLog log=logs.get(position);

        // The log's lock id is the fallback label. When a device matches, the label becomes
        // company-station-device, with names replacing the numbers where records exist. For
        // example, company "C1" named "East", station "S2" with no record and device "Gate" give
        // "East-S2-Gate", and an unmatched id "K7" shows "K7".
        String no = log.lockId;
       Device device=null;
       String stationNo=null;
       String companyNo=null;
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
        String keyId= device!=null ? companyNo+"-"+stationNo+"-"+devicename : devicename;
        // The worker id is shown unless it matches the logged-in operator's id, in which case the
        // operator name is shown instead.
        String namestr= String.valueOf(log.workerId);
        //开门用户
        LoginUser user;
        user=activity.getLoginUser();
        if(user != null) {
            if(user!=null && user.getOperatorId()==log.workerId) {
                namestr =  user.getOperatorName();
                companyNo=user.getCompanyNo();
            } else {
                // keyId is already built, so this value only feeds the lookup below.
                companyNo="";
            }

            company = activity.findCompanyByNo(companyNo);
            if(company !=null)
                company.getCompanyname();
        }

        holder.lockIdView.setText(keyId);

        // The operation time is formatted by StringUtils2.formatDateTime.
        String unlockstime= StringUtils2.formatDateTime(logs.get(position).operTime);
        holder.unlockTimeView.setText(unlockstime);

        holder.operIdView.setText(namestr);
        // If there is no mapping or no type text, the type view is given null, which leaves it
        // blank.
        String typeText=null;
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
        // Shows a one-based index over the total, for example "1/5 " followed by the operation-log
        // label.
        holder.positionView.setText((position+1)+"/"+logs.size()+" "+activity.getString(R.string.operation_log));
        return convertView;
    }
          
    private class KeyLogHolder {  
         TextView lockIdView;  
         TextView unlockTimeView;
         TextView operIdView;
         TextView typeView;
         TextView positionView;

    }   
  
}

/*
 * Lists key authorization intervals, one row per entry, showing a company-station-device label for
 * the lock, the worker, the start and end times, and the row's place in the list. Names are
 * resolved through lookups on the hosting activity, which the constructor gets by casting the
 * context, so the adapter works only inside that activity type. Each row caches its child views in
 * a holder stored in the view's tag, and a reused row is refilled on every call.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quaroren.zima.AToolsActivity;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;

public class KeyAuthIntervalAdapter extends BaseAdapter{
	private ArrayList<KeyAuthInterval> intervals;

	private LayoutInflater inflater;
    private AToolsActivity activity;


	/**
	 * The list is kept as given, and getCount reads its size directly, so it must not be null.
	 */
	public KeyAuthIntervalAdapter(Context context, ArrayList intervals2, LocalDatabase dataSource) {

		activity = (AToolsActivity) context;
		intervals=intervals2;
         inflater=LayoutInflater.from(context);

	}
    @Override
    public KeyAuthInterval getItem(int position) {
        return intervals.get(position);
    }  
   
    @Override  
    public int getCount() {  
        return intervals.size();
    }  
   
    @Override  
    public long getItemId(int position) {  
        return position;  
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeyAuthIntervalHolder holder = null;  
        // Child views are looked up once, when the row is first inflated, and are reached through
        // the tag after that.
        if (convertView == null) {  
            holder = new KeyAuthIntervalHolder();  
            convertView = inflater.inflate(R.layout.item_nkey, null);  
            holder.lockIdView = (TextView)convertView.findViewById(R.id.lock_id);
            holder.operIdView = (TextView)convertView.findViewById(R.id.oper_id);
            holder.startTimeView = (TextView)convertView.findViewById(R.id.start_time);
            holder.endTimeView = (TextView)convertView.findViewById(R.id.end_time);
            holder.positionView = (TextView) convertView.findViewById(R.id.position);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);  
        } else {
               
            holder = (KeyAuthIntervalHolder) convertView.getTag();  
        }  

        // The lock id is the fallback label. When a device matches, its station and company
        // numbers are swapped for their names where a record is found, and the raw numbers stay
        // otherwise. For example, device "Pump" with station "S01" named "North" and an unknown
        // company "C9" gives "C9-North-Pump", while an unmatched lock id "L42" shows just "L42".
        KeyAuthInterval log=intervals.get(position);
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
        // The worker id is shown as a number unless it equals the logged-in operator's id, in
        // which case the operator's name replaces it.
        String namestr= String.valueOf(log.workerId);
        //开门用户
        LoginUser user;
        user=activity.getLoginUser();
        if(user != null) {
            if(user!=null && user.getOperatorId()==log.workerId) {
                namestr =  user.getOperatorName();
                companyNo=user.getCompanyNo();
            } else {
                // keyId was built above, so changing companyNo here does not change the lock
                // label.
                companyNo="";
            }

            company = activity.findCompanyByNo(companyNo);
            if(company !=null)
                company.getCompanyname();
        }

        holder.lockIdView.setText(keyId);

        holder.operIdView.setText(namestr);
        // Both times are formatted by StringUtils2.formatDateTime.
        holder.startTimeView.setText(StringUtils2.formatDateTime(intervals.get(position).start));
        holder.endTimeView.setText(StringUtils2.formatDateTime(intervals.get(position).end));

            // The index is one-based, so the third of ten rows reads "3/10 " followed by the label
            // string.
            holder.positionView.setText((position+1)+"/"+intervals.size()+" "+activity.getString(R.string.show_nkey_auth_log));
            // The checkbox is cleared on every bind, so a reused row does not carry a check over
            // from another entry.
            holder.checkBox.setChecked(false);

        return convertView;
    }

          
    private class KeyAuthIntervalHolder {
        TextView lockIdView;
        TextView operIdView;
         TextView startTimeView;
         TextView endTimeView;
         TextView positionView;
         CheckBox checkBox;

    }
}

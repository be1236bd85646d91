/*
 * Fills a ListView of LockAuth2 entries, each row showing a "company-station-lock" label, the
 * operator name, formatted start and end times, and a position counter. Names are looked up
 * through AToolsActivity, so the context passed in must be that activity. Rows are recycled
 * through AuthViewHolder.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroren.zima.AToolsActivity;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LockAuth2;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

public class AuthListAdapter extends BaseAdapter {

	private AToolsActivity activity;
	private java.util.ArrayList<LockAuth2> auths;
	private LayoutInflater inflater;

	/**
	 * ctx is cast to AToolsActivity, so any other context throws ClassCastException.
	 */
	public AuthListAdapter(Context ctx, java.util.ArrayList auths, ListView l, LocalDatabase helper) {

		super();
		this.activity = (AToolsActivity) ctx;
		this.auths = auths;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {

		return auths.size();
	}

	@Override
	public LockAuth2 getItem(int position) {
		return auths.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A new row is inflated and its views are cached in the tag once; recycled rows reuse the
		// cached holder.
		AuthViewHolder holder = null;
		View row = view;
		if (row == null) {
			holder = new AuthViewHolder();
			row = inflater.inflate(R.layout.item_down_nkey, null);
			holder.lockText = (TextView) row.findViewById(R.id.lock_id);
			holder.operText = (TextView) row.findViewById(R.id.oper_id);
			holder.startText = (TextView) row.findViewById(R.id.start_time);
			holder.endText = (TextView) row.findViewById(R.id.end_time);
			holder.positionText = (TextView) row.findViewById(R.id.position);
			holder.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
			row.setTag(holder);
		} else {
			holder = (AuthViewHolder) row.getTag();
		}
		
		LockAuth2 la = auths.get(position);
		String lid = la.lockId;
		// Defaults used when lookups fail: the lock id when the device is unknown, and the raw
		// station or company number when the name is unknown. With no device, lock id "L7" shows
		// as "--L7".
		String lockName = lid;
		String stationName = "";
		String companyName = "";
		Device device = activity.findDeviceById(lid);
		if (device != null) {
			String stationNo = device.getStationNo();
			String companyNo = device.getCompanyNo();
			lockName = device.getDevicename();
			Station station = activity.findStationByNo(stationNo);
			if (station != null) {
				stationName = station.getStationName();
			} else {
				stationName = stationNo;
			}
			Company company = activity.findCompanyByNo(companyNo);
			if (company != null) {
				companyName = company.getCompanyname();
			} else {
				companyName = companyNo;
			}
		}
		String lockInfo = companyName + "-" + stationName + "-" + lockName;
		// Falls back to the raw operId when no operator matches.
		String operName = null;
		String oid = la.operId;
		Operator operator = activity.findOperatorByNo(oid);
		if (operator != null) {
			operName = operator.getOperatorName();
			String companyNo = operator.getCompanyNo();
			Company company = activity.findCompanyByNo(companyNo);
			if (company != null) {
				companyName = company.getCompanyname();
			}
		} else {
			operName = oid;
		}
		holder.lockText.setText(lockInfo);
		holder.operText.setText(operName);
		holder.startText.setText(AppUtils.formatAuthTime(auths.get(position).authValue1));
		holder.endText.setText(AppUtils.formatAuthTime(auths.get(position).authValue2));
		holder.checkBox.setChecked(auths.get(position).isChecked);
		// Position 0 of 5 entries shows "1/5" followed by the resource text.
		holder.positionText.setText((position + 1) + "/" + auths.size() + activity.getString(R.string.show_nkey_auth_log));
		// The checkbox shows only for checked entries; an unchecked entry hides it and does not
		// keep its space.
		if (auths.get(position).isChecked) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		return row;
	}

	private class AuthViewHolder {
		TextView lockText;
		TextView operText;
		TextView startText;
		TextView endText;
		TextView positionText;
		CheckBox checkBox;
	}
}

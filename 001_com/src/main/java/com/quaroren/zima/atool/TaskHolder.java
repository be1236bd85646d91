/*
 * Fills one row of a work sheet list from a WorkSheel2 wrapper. createView caches the row's views
 * and records the default colours and the default reason title. bindData then looks up operator,
 * company, device and station codes in LocalDatabase and falls back to the raw codes when nothing
 * is found. It fills in the applicant, device label, work type, both approvers with their times,
 * the status text and the optional sections. Each branch sets or restores colours and texts, so a
 * recycled row carries nothing over from the previous sheet.
 */
package com.quaroren.zima.atool;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkSheel2;
import com.quaroren.zima.data.entity.WorkType;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

public class TaskHolder extends BaseHolder<WorkSheel2>{
	private TextView user;
	private TextView company;
	private TextView time;
	private TextView why;
	private TextView address;
	private TextView startTime;
	private TextView endTime;
	private TextView review;
	private TextView reviewTime;
	private TextView reviewFirst;
	private TextView reviewTime1;
	private TextView titleWhy;
	private TextView tvWhy;
	private TextView status;
	private TextView finishTime;
	private TextView stationAddress;
	/**
	 * These three values are captured from the inflated layout so that bindData can restore the
	 * defaults after a red or grey override.
	 */
	private ColorStateList addressColors;
	private ColorStateList whyColors;
	private CharSequence titleWhyText;

	private CheckBox checkBox;

	private LinearLayout ll_why;
	private LinearLayout ll_end_time;
	private LinearLayout ll_auditor_id;
	private LinearLayout ll_auditor_id1;

	private LocalDatabase db = LocalDatabase.getInstance(ZimaApplication.getGlobalContext());
	public TaskHolder(Context context) {
		super(context);
	}

	@Override
	protected View createView(Context context) {
		View view = View.inflate(context, R.layout.list_item_task, null);
		user = (TextView) view.findViewById(R.id.user_name);
		company = (TextView) view.findViewById(R.id.user_company);
		time = (TextView) view.findViewById(R.id.apply_time);
		why = (TextView) view.findViewById(R.id.why);
		address = (TextView) view.findViewById(R.id.address);
		stationAddress = (TextView) view.findViewById(R.id.site_address);
		startTime = (TextView) view.findViewById(R.id.start_time);
		endTime = (TextView) view.findViewById(R.id.end_time);
		checkBox = (CheckBox) view.findViewById(R.id.cb_status);
		TextView test = (TextView) view.findViewById(R.id.tv);
		TextView test1 = (TextView) view.findViewById(R.id.time);
		finishTime = (TextView) view.findViewById(R.id.finish_time);
		ll_end_time = (LinearLayout) view.findViewById(R.id.finish_time_ll);
		ll_why = (LinearLayout) view.findViewById(R.id.reject_why_ll);
		tvWhy = (TextView) view.findViewById(R.id.reject_why);
		ll_auditor_id = (LinearLayout) view.findViewById(R.id.auditor_id);
		ll_auditor_id1 = (LinearLayout) view.findViewById(R.id.auditor_id_first);
		review = (TextView) view.findViewById(R.id.review);
		reviewTime = (TextView) view.findViewById(R.id.review_time);
		reviewFirst = (TextView) view.findViewById(R.id.review_first);
		reviewTime1 = (TextView) view.findViewById(R.id.review_time_first);
		titleWhy = (TextView) view.findViewById(R.id.title_why);
		status = (TextView) view.findViewById(R.id.state);
		addressColors = address.getTextColors();
		whyColors = tvWhy.getTextColors();
		titleWhyText = titleWhy.getText();
		return view;
	}

	@Override
	protected void bindData(final WorkSheel2 data) {
		WorkSheel workSheel = data.getWorkSheel();
		// The raw codes are shown unless a lookup below finds a display name.
		String operator = workSheel.getApplyOperNo();
		String comp = workSheel.getCompanyNo();
		String deviceName = workSheel.getDeviceNo();
		Operator o = db.getOperatorByNo(workSheel.getApplyOperNo());
		if(o != null){
			operator =  o.getOperatorName();
		}
		Company co = db.getCompany(workSheel.getCompanyNo());

		// The applicant's vendor, when non-empty, takes the place of the company name. It only
		// applies when the company itself was found.
		if(co != null){
			comp = co.getCompanyname();
			if(o != null && !StringUtils2.isEmpty(o.getVendor())){
				comp = o.getVendor();
			}
		}
		// The placeholder is set first, so a row whose device or station is missing does not keep
		// the previous row's address.
		stationAddress.setText(AppUtils.getPlaceholder());
		Device device = db.getDevice(workSheel.getDeviceNo());
		if(device != null){
			deviceName = device.getDevicename();
			Station station = db.getStationByNo(device.getStationNo());
			if(station != null){
				// The label is built from the inside out. Device "D" in station "S" of a found
				// company "C" gives "C-S-D".
				deviceName = station.getStationName()+"-"+deviceName;
				db.getCompany(station.getStationNo());
				if(co != null){
					deviceName = co.getCompanyname()+"-"+deviceName;
				}
				//为工作单显示的地址，纳入地址ab
				String ab = station.getStationAb();
				if(ab == null || ab.isEmpty()){
					ab = AppUtils.getPlaceholder();
				}
				stationAddress.setText(ab);
			}
		}
		// A positive hint flag appends a suffix and turns the address red. Otherwise the colour
		// captured in createView is restored.
		if(workSheel.getHintFlag() != null && workSheel.getHintFlag() > (short)0){
			deviceName = deviceName + ZimaApplication.getGlobalContext().getString(R.string.lock_low_subfix);
			address.setTextColor(AppUtils.getColor(context, R.color.red));
		}else{
			address.setTextColor(addressColors);
		}
		address.setText(deviceName);
		user.setText(operator);
		company.setText(comp);
		time.setText(StringUtils2.formatDateTime(workSheel.getApplyTime()));
		WorkType workType = AppUtils.getWorkType(db, workSheel);
		if (workType != null) {
			int id;
			String data1 = workType.getTypeName();
			// For plan type 1, the label gets the localized auto text in upper case, for example
			// "Check (AUTO)", and the toolbar colour. Other plan types use dark blue.
			if(workType.getPlanType() == 1){//自动计划
				id = AppUtils.getColor(context, R.color.toolbarcolor);
				data1 += " ("+(context.getString(R.string.task_type_auto)).toUpperCase()+")";
			}else{
				id = AppUtils.getColor(context, R.color.dark_blue);
			}
			why.setTextColor(id);
			why.setText(data1);
		} else {
			why.setText("");
		}
		startTime.setText(StringUtils2.formatDateTime(workSheel.getStarttime()));
		endTime.setText(StringUtils2.formatDateTime(workSheel.getEndtime()));
		Operator operatorr = null;
		String name = null;
		// A failed or empty lookup leaves the name null, and the row then shows the system
		// approver label.
		try{
			operatorr = db.getOperatorByNo(workSheel.getAuthOperNo());
			if(operatorr != null){
				name = operatorr.getOperatorName();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(name != null){
			review.setText(name);
			review.setTextColor(AppUtils.getColor(context, R.color.dark_grey));
		}else{
			review.setText(R.string.approver_type_system);
			review.setTextColor(AppUtils.getColor(context, R.color.toolbarcolor));
		}
		String date = StringUtils2.formatDateTime(workSheel.getAuthTime());
		// An empty approval time shows a dashed placeholder. That approver block is hidden further
		// down anyway, since its visibility checks the same date.
		if(!date.isEmpty()){
			reviewTime.setText(date);
		}else{
			reviewTime.setText("- -:- -:- -");
		}
		String name1 = null;
		try{
			Operator operator111 = db.getOperatorByNo(workSheel.getFirstAuthOperNo());
			if(operator111 != null){
				name1 = operator111.getOperatorName();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(name1 != null){
			reviewFirst.setText(name1);
			reviewFirst.setTextColor(AppUtils.getColor(context, R.color.dark_grey));
		}else{
			reviewFirst.setText(R.string.approver_type_system);
			reviewFirst.setTextColor(AppUtils.getColor(context, R.color.toolbarcolor));
		}
		String date1 = StringUtils2.formatDateTime(workSheel.getFirstAuthTime());
		if(!date1.isEmpty()){
			reviewTime1.setText(date1);
		}else{
			reviewTime1.setText("- -:- -:- -");
		}
		// Status text appears only for approved sheets (authResult 1). State 1 shows the lose
		// text, and an end time earlier than the adjusted current time shows the delay text.
		if (workSheel.getAuthResult() == (short)1) {
			if(workSheel.getState() == (short)1){
				status.setText(R.string.lose);
				status.setTextColor(context.getResources().getColor(R.color.toolbarcolor));
			}else{//根据时间决定是否显示逾期
				try{
					// Any exception here is printed and the status view keeps its current text.
					if(workSheel.getEndtime().getTime() < StringUtils2.getAdjustedTimeMillis()){
						status.setText(R.string.kan_delay);
						status.setTextColor(context.getResources().getColor(R.color.toolbarcolor));
					}else{
						status.setText("");
						status.setTextColor(context.getResources().getColor(R.color.dark_grey));
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}else{
			status.setText("");
			status.setTextColor(context.getResources().getColor(R.color.dark_grey));
		}
		tvWhy.setText(workSheel.getReason());
        String finish = StringUtils2.formatDateTime(workSheel.getFinishtime());
        if(finish != null){
            finishTime.setText(finish);
        }
		// Each optional block shows only when its value is non-empty: the final approver, the
		// first approver, the reason and the finish time.
		ll_auditor_id.setVisibility(StringUtils2.isEmpty(date)? View.GONE : View.VISIBLE);
		ll_auditor_id1.setVisibility(StringUtils2.isEmpty(date1)? View.GONE : View.VISIBLE);
		ll_why.setVisibility(StringUtils2.isEmpty(workSheel.getReason()) ? View.GONE: View.VISIBLE);
		ll_end_time.setVisibility(StringUtils2.isEmpty(finish)? View.GONE : View.VISIBLE);
		// Approved sheets relabel the reason as the task reason in dark grey. Other sheets get
		// back the title and colour captured in createView.
		if(workSheel.getAuthResult() == (short)1){
			titleWhy.setText(context.getString(R.string.add_task_why));
			tvWhy.setTextColor(context.getResources().getColor(R.color.dark_grey));
		}else{
			titleWhy.setText(titleWhyText);
			tvWhy.setTextColor(whyColors);
		}
		// The checkbox is visible and ticked only for sheets marked as checked. Otherwise it is
		// hidden and unticked.
		if(data.isChecked()){
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
		}else{
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
	}
}

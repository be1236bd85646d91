/*
 * Shows the addresses in deviceState.deviceSync.deviceList as selectable rows and passes the
 * marked ones to deviceState.deleteKeys. refreshLocks loads the rows with protocol type 1, redraws
 * them and updates the button and empty hint. It runs in onCreate and again when a what 8192
 * broadcast reports success.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroren.zima.adapter.KeyItemAdapter;
import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.device.info.DeviceStatus;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

import java.util.ArrayList;

public class DeleteLockActivity extends ZimaBaseActivity2 {
	TopStepView stepView;
	ImageView okImage;
	Button nextButton;
	TextView hintText;
	ListView lockListView;
	KeyItemAdapter lockAdapter;
	boolean anySelected = false;
	
	/**
	 * Given to lockAdapter in buildDeviceFilter and refilled in place by loadItems, so the adapter
	 * keeps the same list.
	 */
	public ArrayList<DeviceStatus> lockItems = new ArrayList<DeviceStatus>();
	
	View.OnClickListener nextClickListener = new DeleteLockClickListener(this);
	AdapterView.OnItemClickListener  itemClickListener = new DeleteLockItemListener(this);
	
	private void buildDeviceFilter(){
		stepView = (TopStepView)findViewById(R.id.stepView);
		okImage = (ImageView)findViewById(R.id.imageViewDelOK);
		nextButton = (Button)findViewById(R.id.buttonNextStep);		
		hintText = (TextView)findViewById(R.id.textViewDelLock);
		lockListView = (ListView)findViewById(R.id.listView);
		lockListView.setDivider(null);
		lockAdapter = new KeyItemAdapter(this);
		lockListView.setAdapter(lockAdapter);
		lockAdapter.setItems(lockItems);
		lockListView.setOnItemClickListener(itemClickListener);
		nextButton.setOnClickListener(nextClickListener);		
	}
	
	/**
	 * For type 1, the only type used here, version comes from findLock's serialNo when the lookup
	 * succeeds. Each row keeps its address in message and starts with connected false, meaning
	 * unselected.
	 */
	private void loadItems(int protocolType, ArrayList<String> macs){
		lockItems.clear();
		for(String mac:macs){
			DeviceStatus item = new DeviceStatus();
			item.message = mac;
			item.code =  protocolType;
			if (protocolType == 2){
				DeviceBasicInfo d = bleService.findDevice(mac);
				if (d!=null){
					item.version = d.serialNo;
				}
			}			
			if (protocolType == 1){
				DeviceExtInfo d = bleService.findLock(mac);
				if (d!=null){
					item.version = d.serialNo;
				}				
			}
			item.connected=false;
			lockItems.add(item);
		}			
	}	
	
	private void refreshLocks(){
		loadItems(1, deviceState.deviceSync.deviceList);
		lockAdapter.notifyDataSetChanged();
		updateNextButton();
		// Called after updateNextButton so that an empty source list ends with the warning image
		// visible and the zero-locks hint text shown.
		showEmptyHint();
	}
	
	private void showEmptyHint(){
		if (deviceState.deviceSync.deviceList.size()<1){
			okImage.setImageResource(R.drawable.warning_default);
			okImage.setVisibility(View.VISIBLE);
			hintText.setText(R.string.title_del_lock_zero);
		}
	}	
	
	/**
	 * A single marked row is enough. Zero marked rows hide the OK image and give the gray button
	 * background.
	 */
	final void updateNextButton(){
		anySelected = false;
		boolean any = false;
		for(DeviceStatus status:lockItems){
			any = (any || status.connected);
		}
		if (any){
			okImage.setVisibility(View.VISIBLE);
		}
		else{
			okImage.setVisibility(View.INVISIBLE);
		}
		
		anySelected = any;		
		if (anySelected){
			nextButton.setBackgroundResource(R.drawable.button_proc);
		}
		else{
			nextButton.setBackgroundResource(R.drawable.button_proc_gray);				
		}
	}
	
	/**
	 * Only rows with connected set are sent, in list order. hideProgress is called when the what
	 * 8192 reply arrives.
	 */
	final void submitDelete(){
	    showProgress();
	    ArrayList<String> macs = new ArrayList<String>();
	    for(DeviceStatus status:lockItems){
	    	if (status.connected){
	    		macs.add(status.message);
	    	}
	    }
    	deviceState.deleteKeys(macs, "");		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_delete_lock);
	    buildDeviceFilter();
	    refreshLocks();		
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
	    int arg1 = intent.getIntExtra("arg1", -1);
	    
	    switch(what){
	    // what 32 shows the communication error for a nonzero result, and
	    // deviceState.connectDevice() is called whatever the result.
	    case 32:
		    if (arg1!=0){
		    	DialogUtils.showToast(3, getString(R.string.info_error_comm));
		    }
		    deviceState.connectDevice();
	    	break;
	    // A failure returns early and keeps the old rows; success reloads them.
	    case 8192:
	    	hideProgress();
	    	if (arg1!=0){
	    		DialogUtils.showToast(3, getString(R.string.info_error_comm));
	    		return;
	    	}
	    	refreshLocks();
	    	break;	    	
	    }
	}
}

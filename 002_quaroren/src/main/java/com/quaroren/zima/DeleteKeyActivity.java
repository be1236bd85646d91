/*
 * Shows the addresses in deviceState.serviceSync.deviceList as selectable rows and sends the
 * marked ones, with the sync password, to deviceState.batchUpdate. refreshKeys rebuilds keyItems,
 * redraws the list and updates the button and empty hint. onCreate calls it once, and
 * onDeviceBroadcast calls it again after a successful reply.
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

public class DeleteKeyActivity extends ZimaBaseActivity2 {
	TopStepView stepView;
	ImageView okImage;
	Button nextButton;
	TextView hintText;
	ListView keyListView;
	KeyItemAdapter keyAdapter;
	boolean anySelected = false;
	
	/**
	 * Handed to keyAdapter once in buildDeviceFilter. loadItems clears and refills this same
	 * instance, so refreshKeys only needs notifyDataSetChanged.
	 */
	public ArrayList<DeviceStatus> keyItems = new ArrayList<DeviceStatus>();
	
	View.OnClickListener nextClickListener = new DeleteKeyClickListener(this);
	AdapterView.OnItemClickListener  itemClickListener = new DeleteKeyItemListener(this);
	
	private void buildDeviceFilter(){
		stepView = (TopStepView)findViewById(R.id.stepView);
		okImage = (ImageView)findViewById(R.id.imageViewDelOK);
		nextButton = (Button)findViewById(R.id.buttonNextStep);		
		hintText = (TextView)findViewById(R.id.textViewDelKey);
		keyListView = (ListView)findViewById(R.id.listView);
		keyListView.setDivider(null);
		keyAdapter = new KeyItemAdapter(this);
		keyListView.setAdapter(keyAdapter);
		keyAdapter.setItems(keyItems);
		keyListView.setOnItemClickListener(itemClickListener);
		nextButton.setOnClickListener(nextClickListener);		
	}
	
	/**
	 * Builds one row per address, in list order: message holds the address and code the protocol
	 * type. version is filled only for type 2 via findDevice or type 1 via findLock. Any other
	 * type, or a failed lookup, leaves it unset.
	 */
	private void loadItems(int protocolType, ArrayList<String> macs){
		keyItems.clear();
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
			// connected acts as the selected flag on this screen, read by updateNextButton and
			// submitDelete, so each reload starts with nothing selected.
			item.connected=false;
			keyItems.add(item);
		}			
	}	
	
	private void refreshKeys(){
		loadItems(2, deviceState.serviceSync.deviceList);
		keyAdapter.notifyDataSetChanged();
		updateNextButton();
		// Must follow updateNextButton: with an empty list that call hides the OK image, and this
		// one then shows it with the warning icon. It checks the source list, which loadItems
		// matched in size.
		showEmptyHint();
	}
	
	private void showEmptyHint(){
		if (deviceState.serviceSync.deviceList.size()<1){
			okImage.setImageResource(R.drawable.warning_default);
			okImage.setVisibility(View.VISIBLE);
			hintText.setText(R.string.title_del_key_zero);
		}
	}	
	
	/**
	 * anySelected becomes true when any row is marked. For example, three rows with only the
	 * second marked gives true, the visible OK image and the active button background.
	 */
	final void updateNextButton(){
		anySelected = false;
		boolean any = false;
		for(DeviceStatus status:keyItems){
			any = any || status.connected;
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
	 * Sends the marked addresses in display order. The progress stays up until a what 8192
	 * broadcast reaches onDeviceBroadcast.
	 */
	final void submitDelete(){
	    showProgress();
	    ArrayList<String> macs = new ArrayList<String>();
	    for(DeviceStatus status:keyItems){
	    	if (status.connected){
	    		macs.add(status.message);
	    	}
	    }
    	deviceState.batchUpdate(macs, deviceState.serviceSync.password);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_delete_key);
	    buildDeviceFilter();
	    refreshKeys();
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
	    int arg1 = intent.getIntExtra("arg1", -1);
	    switch(what){
	    // A nonzero result shows a toast, then deviceState.open() runs either way. Code 801 picks
	    // the password message only when passwordError is also set; otherwise the communication
	    // error is shown.
	    case 16:
	    	if (arg1!=0){
	    		if (arg1 == 801 && deviceState.serviceSync.passwordError){
	    			DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));  
	    		}
	    		else{
	    			DialogUtils.showToast(3, getString(R.string.info_error_comm));  
	    		}
	    	}
	    	deviceState.open();
	    	break;
	    case 8192:
	    	hideProgress();
	    	if (arg1!=0){
	    		DialogUtils.showToast(3, getString(R.string.info_error_comm));
	    		return;
	    	}
	    	refreshKeys();
	    	break;
	    }
	}
}

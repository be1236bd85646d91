/*
 * Shows one device row in a delete list. The constructor inflates the row layout into this
 * LinearLayout and finds its child views once. bind fills those views from a DeviceStatus, and
 * refreshSelectState updates only the selection icon from the item's connected flag. bind stores
 * the item, so refreshSelectState must not run before the first bind.
 */
package com.quaroren.zima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.KeyManager;
import com.quaroren.zima.device.info.DeviceStatus;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class DeleteDeviceItemView extends LinearLayout{
	public StatusCallback selection;
	Context context;
	DeviceStatus item;
	ImageView deviceImage;
	ImageView selectImage;
	TextView nameText;
	TextView stateText;
	View divider;
	View dividerLast;
	DeviceController permissionManager;
	KeyManager userManager;
	public DeleteDeviceItemView(Context context) {
		super(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Passing this as the root makes the row the parent of the inflated children, so the
		// findViewById calls below search them.
		layoutInflater.inflate(R.layout.list_item_del_device, this);
		this.context = context;
		this.deviceImage = (ImageView)findViewById(R.id.imageViewDevice);
		this.nameText = (TextView)findViewById(R.id.textViewName);
		this.stateText = (TextView)findViewById(R.id.textViewState);
		this.selectImage = (ImageView)findViewById(R.id.imageViewSel);
		this.divider = findViewById(R.id.viewDivider);
		this.dividerLast = findViewById(R.id.viewDividerLast);
		userManager = KeyManager.getInstance();
		permissionManager = DeviceController.getInstance();
	}
	public void refreshSelectState(){
		if(item.connected){
			this.selectImage.setImageResource( R.drawable.select_focus);
		} else {
			this.selectImage.setImageResource(R.drawable.select_disabled);
		}
	}
	public void bind(DeviceStatus item, boolean last){
		this.item = item;
		// Hidden first on every bind because a reused row may still show the state line from its
		// previous item.
		this.stateText.setVisibility(View.GONE);
		// Code 2 takes the key icon and checks isTypeReady against deviceSync. Any other code
		// takes the lock icon and checks isStatusReady against serviceSync.
		if(this.item.code == 2){
			this.deviceImage.setImageResource(R.drawable.lock_icon_key);
			if(permissionManager.progressState.isTypeReady() && 
					StringUtils.equalsNullSafe(this.item.message, this.permissionManager.deviceSync.deviceId)){
				this.stateText.setVisibility(View.VISIBLE);
				this.stateText.setText(R.string.title_del_key_state);
			}
		} else {
			this.deviceImage.setImageResource(R.drawable.key_icon_lock);
			if(permissionManager.progressState.isStatusReady() &&
					StringUtils.equalsNullSafe(this.item.message, this.permissionManager.serviceSync.deviceId)){
				this.stateText.setVisibility(View.VISIBLE);
				this.stateText.setText(R.string.title_del_key_state);
			}
		}
		// Falls back to message as the label when version is empty.
		if(StringUtils.isEmpty(this.item.version)){
			this.nameText.setText(this.item.message);
		} else {
			this.nameText.setText(this.item.version);
		}
		// The last row shows the alternate divider, so both dividers are set on every bind.
		if(last){
			this.divider.setVisibility(View.GONE);
			this.dividerLast.setVisibility(View.VISIBLE);
		} else {
			this.divider.setVisibility(View.VISIBLE);
			this.dividerLast.setVisibility(View.GONE);
		}
		this.refreshSelectState();
	}
}

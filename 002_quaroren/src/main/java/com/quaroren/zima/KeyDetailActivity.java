/*
 * Shows the linked key device from deviceState.deviceSync and drives its update from device
 * broadcasts. onCreate binds the views and attaches the listeners, then refreshKeyInfo fills the
 * fields. Later, onDeviceBroadcast refreshes the fields, closes progress with a toast or dialog,
 * or chains into startDeviceUpdate. Progress raised by startDeviceUpdate or buildDeviceFilter
 * stays up until a result case in onDeviceBroadcast hides it. bindViews must run before
 * refreshKeyInfo or clearViews, because both write to the views without null checks.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.device.command.BeepableDevice;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

public class KeyDetailActivity extends ZimaBaseActivity2
{
	TextView keyIdView;
	TextView keyLockCountView;
	TextView keyVersionView;
	TextView modalVersionView;
	TextView deviceNameView;
	TextView keyModeView;
	ImageView keyModeButton;
	View silenceSplitView;
	
	TextView silenceTitleView;
	TextView keySilenceView;
	ImageView keySilenceButton;
	View silenceLayout;
	TextView keyVersionTitleView;
	
	ImageView keyProButton;
	Button returnButton;
	Button updateLockButton;
	Button updateKeyButton;
	int unusedCounter = 0;

	View.OnClickListener keyLockCountListener = new KeyLinkRetryClickListener(this );
	View.OnClickListener keyModeListener = new KeyDetailEmptyClickListener(this );
	/**
	 * One listener serves the version text, its title, the pro image and the optional update-key
	 * button, so all four lead to the same action.
	 */
	View.OnClickListener keyVersionListener = new KeyUpdateClickListener(this );
	View.OnClickListener silenceListener = new KeySilenceClickListener(this);
	View.OnClickListener returnListener = new KeyDetailCloseClickListener( this );

	View.OnClickListener updateLockListener = new KeyDetailActionClickListener(this);

	/**
	 * Bind views and data logic
	 */
	private void bindViews( )
	{
		// Only updateKeyButton is null-checked below; every other id must exist in
		// activity_key_detail or the listener setup throws.
		keyIdView = (TextView)findViewById( R.id.textViewKeyId);
		keyLockCountView = (TextView)findViewById( R.id.textViewKeyLockCount);
		keyVersionView = (TextView)findViewById( R.id.textViewKeyVersion);
		modalVersionView = (TextView)findViewById( R.id.textViewModalVersion);
		deviceNameView = (TextView)findViewById( R.id.textViewDeviceName);
		keyModeView = (TextView)findViewById( R.id.textViewKeyMode);
		keyModeButton = (ImageView)findViewById( R.id.imageButtonKeyMode);
		keyVersionTitleView = (TextView)findViewById( R.id.textViewKeyVersionTitle );
		keyProButton = (ImageView)findViewById( R.id.imageButtonKeyPro);
		silenceSplitView = findViewById( R.id.viewSplitKeySilence);
		silenceTitleView = (TextView)findViewById( R.id.textViewTitleKeySilence );
		keySilenceView = (TextView)findViewById( R.id.textViewKeySilence );
		keySilenceButton = (ImageView)findViewById( R.id.imageButtonKeySilence );
		silenceLayout = findViewById(R.id.layoutKeySilence);

		
		silenceTitleView.setOnClickListener(silenceListener);
		keySilenceView.setOnClickListener(silenceListener);
		keySilenceButton.setOnClickListener(silenceListener);
		keyModeView.setOnClickListener(keyModeListener);
		keyModeButton.setOnClickListener(keyModeListener);
		keyVersionView.setOnClickListener(keyVersionListener);
		keyVersionTitleView.setOnClickListener(keyVersionListener);
		keyProButton.setOnClickListener(keyVersionListener);
		
		returnButton = (Button)findViewById( R.id.buttonReturn );
		returnButton.setOnClickListener(returnListener);
		
		updateLockButton = (Button)findViewById( R.id.buttonUpdateLock );
		updateLockButton.setOnClickListener(updateLockListener);

		updateKeyButton = (Button)findViewById( R.id.buttonUpdateKey );
		if ( updateKeyButton != null )
		{
			updateKeyButton.setOnClickListener(keyVersionListener);
		}
		
		keyLockCountView.setOnClickListener( keyLockCountListener );

		// Outside connection state 2, the silence row, its divider and the pro image are hidden,
		// which leaves their listeners unreachable. In state 2 the version title shows the BLE
		// version label instead.
		if ( modeState.mode != 2 )
		{
			silenceSplitView.setVisibility(View.GONE);
			silenceLayout.setVisibility(View.GONE);
			
			keyProButton.setVisibility(View.GONE);
		}
		else
		{
			keyVersionTitleView.setText( R.string.title_link_ble_version );
		}
		// This is checked once at bind time: if the key device is busy, the lock-update button
		// stays hidden for the life of this screen, even if busy clears later.
		if ( deviceState.deviceSync.isBusy() ) updateLockButton.setVisibility(View.GONE);
	}

	/**
	 * Clear views
	 */
	private void clearViews( )
	{
		keyIdView.setText("");
		keyLockCountView.setText("");
		keyVersionView.setText("");
		keyModeView.setText("");
		deviceNameView.setText("");
		modalVersionView.setText("");
	}

	final void startDeviceUpdate( )
	{
		// The update starts only when the shared handler's type is 0; any other type makes the
		// call do nothing, so no progress appears.
		if ( app.deviceUpdateInfo.type == 0 )
		{
			showProgress( );
			deviceState.upload(app.deviceUpdateInfo);
			this.notifyProgress( R.string.ui_title_update_start_device );
		}
	}
	
	/**
	 * Invoked when link device to get message from device.
	 */
	public void buildDeviceFilter( )
	{
		// Shows progress, starts linking, then sets the linking label; the progress is closed when
		// a type 8 broadcast arrives.
		showProgress( );
		deviceState.open();
		this.notifyProgress( R.string.instruc_title_linking );
	}

	@Override
	public void onDeviceBroadcast( Context context,
			Intent intent )
	{
		// "what" selects the case, "arg1" is the result with 0 as success, and "arg2" is a
		// percentage. A missing extra reads as -1, so an absent "what" matches no case and an
		// absent "arg1" counts as failure.
		int type = intent.getIntExtra( "what", -1 );
		int id = intent.getIntExtra( "arg1", -1 );
		int percent = intent.getIntExtra( "arg2", -1 );
		intent.getStringExtra( "str1" );
		intent.getStringExtra( "str2" );

		switch ( type )
		{
		case 0x200:
			this.refreshKeyInfo( );
			break;
			
		case 0x90000008:
			this.hideProgress( );
			if ( id == 0 )
			{
				DialogUtils.showToast( 
						0, 
						getString(R.string.title_set_cap_count_ok) );
			}
			else
			{
				DialogUtils.showToast( 
						3, 
						getString(R.string.title_set_cap_count_err) );
			}
			break;
		// With arg1 0 the lock detail screen opens on top of this one; otherwise a not-found toast
		// is shown.
		case 8:
			this.hideProgress( );
			if ( id == 0 )
			{
				Intent intent2 = new Intent( KeyDetailActivity.this, LockDetailActivity.class );
				startActivity( intent2 );
			}
			else
			{
				DialogUtils.showToast( 3, getString(R.string.instruc_title_nofound) );
			}
			break;
		// Success chains into startDeviceUpdate, which still checks the handler type; progress is
		// left as it is here.
		case 0x90000006:
			if ( id == 0 )
			{
				startDeviceUpdate ( );
			}
			break;
		// While arg1 is 0, each report only rewrites the progress text, e.g. arg2 45 shows "45%".
		// A non-zero arg1 closes progress and shows an error toast and dialog.
		case 0x40000000:
			if ( id == 0 )
			{
				this.notifyMessage( percent + "%" );
			}
			else
			{
				this.hideProgress( );

				DialogUtils.showToast( 3, getString( R.string.info_error_comm ) );
				DialogUtils.createDialog(this, 
						3, 
						getString( R.string.info_error_comm ), 
						getString(R.string.ui_hint_update_err_deivce), 
						null, 
						null );
			}
			break;
		case 0x80000000:
			hideProgress( );
			if ( id == 0 )
			{
				DialogUtils.showToast( 0, getString(R.string.ui_hint_update_ok_deivce) );
				DialogUtils.createDialog(this, 
						0, 
						getString( R.string.ui_hint_update_ok_deivce ), 
						getString(R.string.ui_hint_update_ok_deivce), 
						null, 
						null );
			}
			else
			{
				DialogUtils.showToast( 3, getString( R.string.info_error_comm ) );
				DialogUtils.createDialog(this, 
						3, 
						getString( R.string.info_error_comm ), 
						getString(R.string.ui_hint_update_err_deivce), 
						null, 
						null );
			}
			break;
		}
	}

	public void refreshKeyInfo( )
	{
		this.clearViews();
		if ( !deviceState.progressState.isTypeReady() ) return;
		
		BeepableDevice device = deviceState.deviceSync;
		
		keyIdView.setText( device.getMessage(0));
		// Mapped count over maximum count, e.g. 3 and 10 give "3/10".
		String keyCount = String.format( "%d/%d", device.mapDeviceCount, device.maxDeviceCount );
		keyLockCountView.setText( keyCount );

		// Shows the high and low byte of deviceVersion as two-digit hex, e.g. 258 gives "01.02".
		keyCount = String.format( "%02X.%02X", device.deviceVersion / 256, device.deviceVersion % 256 );
		keyVersionView.setText( keyCount );
		
		String mode;
		// Modes 2, 1 and 8 pick the append, normal and empty labels; any other value shows the
		// unknown label.
		switch( device.mode )
		{
		case 2:
			mode = getString( R.string.item_key_mode_append );
			break;
		case 1:
			mode = getString( R.string.item_key_mode_normal );
			break;
		case 8:
			mode = getString( R.string.item_key_mode_empty );
			break;
		default:
			mode = getString( R.string.item_key_mode_unknown );
			break;
		}
		keyModeView.setText(mode );
		
		deviceNameView.setText( device.deviceName );
		
		modalVersionView.setText( CryptoUtil.lookupModel(device.model) );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( com.quaroren.zimaupdate.R.layout.activity_key_detail );

		this.bindViews();
		this.refreshKeyInfo();
		
		this.timeoutEnabled = true;
	}

	@Override
	public void onPause( )
	{
		super.onPause();
	}

	@Override
	public void onResume( )
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		super.onResume( );
	}
}

/*
 * Shows the linked lock from deviceState.serviceSync and reacts to device broadcasts for lock
 * mode, count setting and lock update. onCreate binds the views, then buildDeviceFilter fills
 * them, and a type 8 broadcast fills them again. An update goes in two steps: a 0x90000006 success
 * only opens a warning dialog whose button (LockDetailRefreshClickListener) runs startLockUpdate,
 * which sends the update in chunks (deviceState.uploadChunk) when the shared handler has type 1.
 * After that, percentage and final-result broadcasts drive the progress display.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.device.command.LockableDevice;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

public class LockDetailActivity extends ZimaBaseActivity2
{
	
	TextView lockIdView;
	TextView lockKeyCountView;
	TextView lockVersionView;
	TextView modalVersionView;
	TextView deviceNameView;

	TextView lockModeView;
	ImageView lockModeButton;
	
	TextView lockVersionTitleView;
	ImageView lockProButton;
	
	Button returnButton;
	Button updateLockButton;

	
	View.OnClickListener lockModeListener = new LockDetailEmptyClickListener( this ); 
	View.OnClickListener returnListener = new LockDetailCloseClickListener(this); 
	View.OnClickListener lockVersionListener = new LockUpdateClickListener( this ); 
	
	int unusedCounter = 0;
	View.OnClickListener lockCountListener = new LockLinkRetryClickListener(this);

	/**
	 * Bind views and data logic
	 */
	private void bindViews( )
	{
		lockIdView = (TextView)findViewById( R.id.textViewLockId);
		lockKeyCountView = (TextView)findViewById( R.id.textViewLockKeyCount);
		lockVersionView = (TextView)findViewById( R.id.textViewLockVersion);
		modalVersionView = (TextView)findViewById( R.id.textViewModalVersion );
		deviceNameView = (TextView)findViewById( R.id.textViewDeviceName );
		lockModeView = (TextView)findViewById( R.id.textViewLockMode );
		lockModeButton = (ImageView)findViewById( R.id.imageButtonLockMode );
		lockVersionTitleView = (TextView)findViewById( R.id.textViewLockVersionTitle );
		lockProButton = (ImageView)findViewById( R.id.imageButtonLockPro );
		
		lockVersionView.setOnClickListener( lockVersionListener );
		lockVersionTitleView.setOnClickListener(lockVersionListener);
		lockProButton.setOnClickListener(lockVersionListener);
		lockKeyCountView.setOnClickListener( this.lockCountListener );
		lockModeView.setOnClickListener( lockModeListener );
		lockModeButton.setOnClickListener(lockModeListener);
		
		returnButton = (Button)findViewById( R.id.buttonReturn );
		returnButton.setOnClickListener(returnListener);

		
		updateLockButton = (Button)findViewById( R.id.buttonUpdateLock );
		// The update-lock button is optional in the layout; the version text, its title and the
		// pro image reach the same listener either way.
		if ( updateLockButton != null )
		{
			updateLockButton.setOnClickListener(lockVersionListener);
		}
	}

	/**
	 * function to process updating lock
	 */
	final void showUpdateWarning( )
	{
		// Type 1 dialog with the warning title and hint; the third argument is a listener bound to
		// this activity and the fourth is null.
		DialogUtils.createDialog(this, 
				1, 
				getString( R.string.title_update_lock_warnning ), 
				getString(R.string.hint_update_lock_warnning), 
				new LockDetailRefreshClickListener(this), 
				null );
	}

	final void startLockUpdate( )
	{
		// Runs only when the shared handler's type is 1; any other type makes the call a no-op
		// with no progress shown.
		if ( app.deviceUpdateInfo.type == 1 )
		{
			showProgress( );
			deviceState.uploadChunk(app.deviceUpdateInfo);
			this.notifyProgress( R.string.ui_title_update_start_device);
		}
	}
	
	/**
	 * Clear views
	 */
	private void clearViews( )
	{
		lockIdView.setText( "" );
		lockKeyCountView.setText("");
		lockVersionView.setText("");
		deviceNameView.setText("");

		lockModeView.setText("");
		modalVersionView.setText("");
	}


	
	/**
	 * Show the information of the linked lock.
	 */
	public void buildDeviceFilter( )
	{
		// Fills the lock fields rather than building a filter. It clears them first and returns,
		// leaving them blank, unless the device state reports status ready.
		this.clearViews();
		if ( !deviceState.progressState.isStatusReady() ) return;
		
		LockableDevice device = deviceState.serviceSync;
		lockIdView.setText( device.getMessage(0));
		String keyCount = String.format( "%d/%d", device.mapDeviceCount, device.maxDeviceCount );
		lockKeyCountView.setText( keyCount );

		// High and low byte of deviceVersion as two-digit hex, e.g. 4097 gives "10.01".
		keyCount = String.format( "%02X.%02X", device.deviceVersion / 256, device.deviceVersion % 256 );
		lockVersionView.setText( keyCount );
		
		deviceNameView.setText( device.deviceName );
		modalVersionView.setText( CryptoUtil.lookupModel(device.model) );
		
		String mode;
		// resetFlag -86 and 85 pick the two reset labels; any other value shows the unknown label.
		if ( device.resetFlag == -86 )
			mode = getString( R.string.item_lock_mode_reset_no );
		else if ( device.resetFlag == 85 )
			mode = getString( R.string.item_lock_mode_reset );
		else
			mode = getString( R.string.item_lock_mode_unknown );
		
		lockModeView.setText( mode );
	}
	
	@Override
	public void onDeviceBroadcast( Context context,
			Intent intent )
	{
		// arg1 is the result with 0 as success and arg2 a percentage; an absent extra reads as -1,
		// which counts as failure.
		int type = intent.getIntExtra( "what", -1 );
		int id = intent.getIntExtra( "arg1", -1 );
		int percent = intent.getIntExtra( "arg2", -1 );
		intent.getStringExtra( "str1" );
		intent.getStringExtra( "str2" );

		switch ( type )
		{
		case 8:
			this.hideProgress( );
			this.buildDeviceFilter( );
			break;
		// On success, progress stays up and the lock is read again (deviceState.open), whose type 8
		// broadcast fills the fields. On failure, progress closes. Code 801 on a locked device is
		// reported as a password error; any other failure is reported as a communication error.
		case 0x08000000:
			if ( id == 0 )
			{
				DialogUtils.showToast( 0, getString( R.string.hint_set_lockmode ) );
				deviceState.open();
			}
			else
			{
				this.hideProgress( );
				if ( (id == 801) 
						&& (deviceState.serviceSync.locked) )
				{
					DialogUtils.showToast( 3, getString( R.string.ui_info_pwd_err ) );
				}
				else
				{
					DialogUtils.showToast( 3, getString( R.string.info_error_comm ) );
				}
			}
			break;

		case 0x90000009:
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
			
		// Success only opens the warning dialog; the update itself is not started here.
		case 0x90000006:
			if ( id == 0 ) this.showUpdateWarning();
			break;
		// While arg1 is 0, progress stays open with the percentage, e.g. arg2 70 shows "70%". A
		// failure closes it with an error toast and dialog.
		case 0x40000001:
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
		// Final result: progress is always closed before the success or failure toast and dialog.
		case 0x80000002:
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

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( com.quaroren.zimaupdate.R.layout.activity_lock_detail );
		
		bindViews( );
		this.buildDeviceFilter();
		this.timeoutEnabled = true;
	}
	
}

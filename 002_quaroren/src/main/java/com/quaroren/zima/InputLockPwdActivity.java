/*
 * Takes a lock password and sends its CryptoUtil.makeToken token, rather than the typed text, to
 * deviceState. buildDeviceFilter picks one of three requests: a rename when a lockname extra was
 * passed, a key test at level 3, or password verification otherwise. Replies come back as
 * broadcasts to onDeviceBroadcast. On success it opens FinishActivity or DeleteKeyActivity, or
 * chains verification after a rename; on failure it shows an error toast.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class InputLockPwdActivity extends ZimaBaseActivity2 {
	LinearLayout layoutStep1;
	LinearLayout layoutStep2;
	Button nextButton;
	Button forgetPwdButton;
	ImageView okImage;
	EditText pwdEdit;
	/**
	 * updateNextButton only reads this flag, to pick the button background.
	 */
	boolean pwdValid;
	String lockName;

	View.OnClickListener nextClickListener = new LockPwdConfirmClickListener(this);
	View.OnClickListener forgetClickListener = new ForgetPwdClickListener(this);
	TextWatcher pwdTextWatcher = new PwdTextWatcher(this);	

	/**
	 * Stores the current service under the new name. It is called only from the successful what
	 * 65536 branch.
	 */
	private void renameLock(String newName){
		bleService.saveCurrentService(newName);		
	}
	
	private void initViews(){
		layoutStep1 = (LinearLayout)findViewById(R.id.layoutStep1);
		layoutStep2 = (LinearLayout)findViewById(R.id.layoutStep2);
		pwdEdit = (EditText)findViewById(R.id.editTextPwd);
		pwdEdit.addTextChangedListener(pwdTextWatcher);	
		okImage = (ImageView)findViewById(R.id.imageViewInputPwdOK);
		okImage.setVisibility(View.INVISIBLE);		
		nextButton = (Button)findViewById(R.id.buttonNextStep);
		forgetPwdButton = (Button)findViewById(R.id.buttonForgetPwd);

		nextButton.setOnClickListener(nextClickListener);
		forgetPwdButton.setOnClickListener(forgetClickListener);	
		layoutStep2.setVisibility(View.GONE);
	}
	
	final void updateNextButton(){
		if (pwdValid){
			nextButton.setBackgroundResource(R.drawable.button_proc);
		}
		else{
			nextButton.setBackgroundResource(R.drawable.button_proc_gray);				
		}
	}	
	
	private void openFinish(){
		Intent intent = new Intent(this, FinishActivity.class);
		// modifypwd is set only when the typed text equals this fixed literal and the level is 1.
		// Level 6 sends the name-finished text with an empty info2, and level 1 sends the paired
		// text with a BLE or OTG test hint by mode. Any other level sends no info extras.
		if (StringUtils.equalsNullSafe(pwdEdit.getText().toString(), "1234567890")
				&& modeState.level == 1){
			intent.putExtra("modifypwd", true);
		}
		if (modeState.level == 6){
			intent.putExtra("info1", getString(R.string.info_lockname_finish));
			intent.putExtra("info2", "");
		}
		if (modeState.level == 1){
			intent.putExtra("info1", getString(R.string.instruc_pairsuceed));
			if (modeState.mode == 2){
				intent.putExtra("info2", getString(R.string.instruc_pairtest_ble));
			}
			else{
				intent.putExtra("info2", getString(R.string.instruc_pairtest_otg));
			}
		}				
		startActivity(intent);
	}
	
	/**
	 * Starts a request. A non-empty lockName wins over the level, so a rename at level 3 still
	 * runs changeLockPassword; otherwise level 3 tests the key and any other level verifies the
	 * password. The progress shown here is hidden by the matching reply branch.
	 */
	public void buildDeviceFilter(){
		showProgress();
		if (!StringUtils.isEmpty(lockName)){
			notifyProgress(R.string.proc_name);
			changeLockPassword();
		}
		else if (modeState.level == 3){
			testKey();
		}
		else{
			verifyLockPassword();
		}
	}
	
	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
	    int arg1 = intent.getIntExtra("arg1", -1);
		switch(what){
		case 4:
			updateNextLabel();
			break;
	    // what 64 opens FinishActivity on success. On failure, code 801 with passwordError set
	    // gives the password toast, and any other code gives the ui_info_map_err toast.
	    case 64:
	    	hideProgress();	    	
	    	if (arg1==0){
	    		openFinish();
	    	}
	    	else{
	    		if (arg1 == 801 && deviceState.serviceSync.passwordError){
	    			DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));    
	    		}
	    		else{
	    			DialogUtils.showToast(3, getString(R.string.ui_info_map_err));    
	    		}
	    	}
			break;        
	    case 65536:
	    	// A successful rename at level 1 keeps the progress up because verifyLockPassword
	    	// follows, reusing the same typed password. At level 6 it hides the progress and opens
	    	// FinishActivity directly.
	    	if (arg1==0){
	    		DialogUtils.showToast(0, getString(R.string.ui_info_change_hardware_name_ok));
	    		renameLock(lockName);
	    		if (modeState.level == 6){
	    			hideProgress();
	    			openFinish();
	    		}
		   		 if (modeState.level == 1 ){
		   			 verifyLockPassword();
		   		 }
	    	}
	    	else{
	    		hideProgress();
	    		if (arg1 == 801 && deviceState.serviceSync.passwordError){
	    			DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));    
	    		}
	    		else{
	    			DialogUtils.showToast(3, getString(R.string.ui_info_change_hardware_name_err));   
	    		}
	    	}
	    	break;    	    
	    case 524288:
	    	hideProgress();
	    	// A successful what 524288 leads to DeleteKeyActivity; otherwise the same 801 and
	    	// passwordError test picks the toast.
	    	if (arg1==0){
	    		openDeleteKey();
	    	}
	    	else{
	    		if (arg1 == 801 && deviceState.serviceSync.passwordError){
	    			DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));    
	    		}
	    		else{
	    			DialogUtils.showToast(3, getString(R.string.info_error_comm));    
	    		}
	    	}
	    	break;
		}		
	}
	
	public void changeLockPassword(){
		String pwd = pwdEdit.getText().toString();
		// scanDevice receives the token and the new name together.
		deviceState.scanDevice(CryptoUtil.makeToken(pwd), lockName);
	}
		
	public void verifyLockPassword(){
		notifyProgress(R.string.instruc_loading);
		String pwd = pwdEdit.getText().toString();
		deviceState.initService(CryptoUtil.makeToken(pwd));
	}
	
	public void testKey(){
	   notifyProgress(R.string.title_del_key_testmkey);
	   String pwd = pwdEdit.getText().toString();
	   deviceState.connectService(CryptoUtil.makeToken(pwd));		
	}
	
	public void updateNextLabel(){
		// Only level 3 relabels the button, as a next-step action. This runs on create and on what
		// 4.
		if (modeState.level == 3){
			nextButton.setText(R.string.footbutton_nextstep);
		}			
	}
	
	public void openDeleteKey(){
		String pwd = pwdEdit.getText().toString();
		Intent intent = new Intent(this, DeleteKeyActivity.class);
		// The token, not the typed text, is passed on under the pwd key.
		intent.putExtra("pwd", CryptoUtil.makeToken(pwd));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_input_lock_pwd);
		Bundle b = getIntent().getExtras();
		if (b!=null){
			// A non-empty lockname extra switches buildDeviceFilter to the rename path.
			lockName = b.getString("lockname");
		}	    
	    initViews();
	    updateNextLabel();
	}
}

/*
 * Shows the closing screen of a flow: two info texts from the launching intent, an optional
 * change-password prompt and the step bar. onCreate finds the views first and then reads the
 * extras, because the extras fill those views and set modifyPwd. It then calls showPairHint, which
 * either shows the finish dialog or goes straight to finishFlow.
 */
package com.quaroren.zima;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zimaupdate.R;

public class FinishActivity extends ZimaBaseActivity2 {
	TopStepView stepView;
	TextView info1Text;
	TextView info2Text;
	TextView info3Text;
	Button modifyPwdButton;
	Button finishButton;
	
	boolean modifyPwd = false;
	boolean noStep = false;
	
	View.OnClickListener modifyClickListener = new ModifyPwdClickListener2(this);
	View.OnClickListener finishClickListener = new FinishMainClickListener(this);
	
	private void updateStepView(){
		// getMenuMode() is used for both the step count and the current step.
		stepView.setStepNum(getMenuMode());
		stepView.setStep(getMenuMode());
	}

	/**
	 * 显示设备连接提示
	 */
	private void showPairHint(){
		int id = R.string.hint_finish_otg_oper;
		if (modeState.mode == 2){
			id = R.string.hint_finish_ble_oper;
		}
		// The dialog appears only at level 1 when the flag for the current mode is set. For
		// example, mode 1 with showOperLockOtg true shows the OTG hint, and mode 2 picks the BLE
		// hint. Any other case calls finishFlow at once.
		if (((dataHolder.showOperLockBle && modeState.mode == 2)
				|| (dataHolder.showOperLockOtg && modeState.mode == 1) )
				&& modeState.level == 1){
			bleBinder.showFinishDialog(this, false, id, modeState.mode, new FinishActionClickListener(this));
		}
		else{
			finishFlow();
		}
	}
	
	/**
	 * 提示修改密码
	 */
	final void finishFlow(){
		// Both the modifypwd extra and dataHolder.showModifyPwd must be true for the password hint
		// dialog to appear.
		if (modifyPwd && dataHolder.showModifyPwd){
			bleBinder.showPwdHintDialog(this, false);						
		}	
	}
	
	public void buildDeviceFilter(){
		stepView = (TopStepView)findViewById(R.id.stepView);
		info1Text = (TextView)findViewById(R.id.textViewInfo1);
		info2Text = (TextView)findViewById(R.id.textViewInfo2);		
		info3Text = (TextView)findViewById(R.id.textViewInfo3);
		modifyPwdButton = (Button)findViewById(R.id.buttonModifyPwd);
		finishButton = (Button)findViewById(R.id.buttonFinish);
		
		finishButton.setOnClickListener(finishClickListener);
		modifyPwdButton.setOnClickListener(modifyClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_finish);
	    buildDeviceFilter();
		Bundle b = getIntent().getExtras();
		// Without extras, modifyPwd and noStep stay false and the info texts keep their layout
		// values.
		if (b!=null){
			modifyPwd = b.getBoolean("modifypwd");
			noStep = b.getBoolean("nostep");
			info1Text.setText(b.getString("info1"));
			info2Text.setText(b.getString("info2"));
		}
		if (modifyPwd){
			info3Text.setVisibility(View.VISIBLE);
			modifyPwdButton.setVisibility(View.VISIBLE);
		}
		else{
			info3Text.setVisibility(View.INVISIBLE);
			modifyPwdButton.setVisibility(View.INVISIBLE);			
		}
		if (noStep){
			stepView.setVisibility(View.INVISIBLE);
		}
		else{
			stepView.setVisibility(View.VISIBLE);
		}
		updateStepView();
		showPairHint();
	}
}

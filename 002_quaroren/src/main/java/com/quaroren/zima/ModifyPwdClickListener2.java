/*
 * Click handler that starts ModifyPwdActivity from the FinishActivity given at construction on
 * each click, with no extras.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

class ModifyPwdClickListener2 implements View.OnClickListener{
	final FinishActivity activity;
	ModifyPwdClickListener2(FinishActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v){
		Intent intent = new Intent(activity, ModifyPwdActivity.class);
		activity.startActivity(intent);
	}
}

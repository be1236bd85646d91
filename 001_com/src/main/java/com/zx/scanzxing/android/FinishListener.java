/*
 * Dialog listener that finishes the given activity whether the user presses a button or cancels
 * the dialog; CaptureActivity uses it for its camera error dialog.
 */
package com.zx.scanzxing.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  private final Activity activity;

  public FinishListener(Activity activity) {
    this.activity = activity;
  }

  private void finishActivity(){
    activity.finish();
  }

  public void onCancel(DialogInterface dialogInterface) {
    finishActivity();
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    finishActivity();
  }
}

/*
 * Builds and tears down the app's modal UI: progress spinners, posted toasts and a custom info
 * dialog. The info dialog's icon and buttons depend on its message type, and its two buttons close
 * it through wrapped listeners. Toasts are posted to the main looper and show on the activity held
 * in the shared static field at the time they run.
 */
package com.quaroren.zima.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zimaupdate.R;

public class DialogUtils {
	public static Activity lastActivity = null;
	public static Activity currentActivity = null;

	/**
	 * Returns a progress dialog that is already showing and cannot be cancelled by the user, so
	 * the caller must keep it and pass it to dismissProgressDialog.
	 */
	public static ProgressDialog createProgressDialog(Context context,
			String msg) {
		ProgressDialog progress = new ProgressDialog(context);

		if (progress.isShowing()) {
			progress.dismiss();
		}

		progress.setMessage(msg);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();

		return progress;
	}

	/**
	 * Null or already hidden dialogs are ignored. Any exception from a dialog whose window is gone
	 * is printed and swallowed, so callers never have to guard the teardown.
	 */
	public static void dismissProgressDialog(ProgressDialog progress) {
		try {
			if (progress != null && progress.isShowing()) {
				progress.setCancelable(true);
				progress.cancel();
				progress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posting to the main looper lets this be called from worker threads. The toast goes to
	 * whatever activity setCurrentActivity last stored.
	 */
	public static void showToast(final int duration, final String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ToastRunnable(message));
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * The dialog is shown before its content view is set, so the window exists and its views can
	 * be looked up right away.
	 */
	public static Dialog createDialog(Context context, int type,
			final String title, String message,
			final View.OnClickListener okListener,
			final View.OnClickListener cancelListener) {
		Dialog alertDialog = new Dialog(context,
				R.style.TransparentDialogStyle);
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_info);
		// The width comes from the app settings, so every info dialog shares one width.
		DialogUtils.setDialogWidth(window,
				AppSettings.getInstance().popupWidth);

		Button buttonYes = (Button) window.findViewById(R.id.button_yes);
		Button buttonNo = (Button) window.findViewById(R.id.button_no);
		ImageView infoType = (ImageView) window
				.findViewById(R.id.imageViewInfoType);
		TextView tvTitle = (TextView) window.findViewById(R.id.textViewTitle);
		TextView tvInfo = (TextView) window.findViewById(R.id.textViewInfo);

		tvInfo.setText(message);
		if (!StringUtils.isEmpty(title)) {
			tvTitle.setText(title);
		}

		// Both buttons close the dialog after their own listener runs, and a null listener only
		// closes it.
		buttonYes.setOnClickListener(new DialogClickListener(okListener,
				alertDialog));
		buttonNo.setOnClickListener(new DialogClickListener(cancelListener,
				alertDialog));

		// 0: information, 1: question, 2: warning, 3: error
		int imgId = R.drawable.msg_ok;
		// Types 0, 2 and 3 hide the No button and type 1 keeps both. Any other value keeps the ok
		// icon with both buttons visible.
		switch (type) {
		case 3:
			imgId = R.drawable.msg_error;
			buttonNo.setVisibility(View.GONE);
			break;
		case 2:
			imgId = R.drawable.msg_warning;
			buttonNo.setVisibility(View.GONE);
			break;
		case 1:
			imgId = R.drawable.msg_question;
			break;
		case 0:
			imgId = R.drawable.msg_ok;
			buttonNo.setVisibility(View.GONE);
			break;
		}
		infoType.setImageResource(imgId);

		return alertDialog;
	}

	public static void setDialogWidth(Window dialogWindow, int width) {
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = width;
		dialogWindow.setAttributes(lp);
	}
}

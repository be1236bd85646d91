package com.quaroren.zima.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.quaroren.zima.data.entity.TimeInfo;
import com.quaroren.zima.tools.StateCallback;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers of the application: dialogs, progress, toasts, keyboard, broadcasts,
 * time/date conversions and resources.
 */
public class AppUtils {
	/** the pattern of the date/time pickers and the fields they fill */
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	private static Context appContext = null;
	private static ProgressDialog loadingDialog = null;

	/**
	 * Callback run once a piece of work has finished.
	 */
	public interface OnFinishCallback {
		void onFinish();
	}

	/**
	 * Keep the application context for the helpers called without one.
	 * @param context the application context
	 */
	public static void initContext(Context context) {
		appContext = context;
	}

	/**
	 * Show the shared waiting dialog with the given text, replacing the one shown.
	 * @param context the current context
	 * @param msgRes the resource id of the text to show
	 */
	public static void showLoading(Context context, int msgRes) {
		dismissLoading();
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getString(msgRes));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	/**
	 * Show the shared waiting dialog as a bar counting uploaded items.
	 * @param context the current context
	 * @param count the number of items to upload
	 */
	public static void showUploadProgress(Context context, int count) {
		dismissLoading();
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setMax(count);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	/**
	 * Set the number of items uploaded so far on the bar of showUploadProgress.
	 * @param context the current context
	 * @param index the number of items uploaded
	 */
	public static void updateUploadProgress(Context context, int index) {
		if (loadingDialog != null) {
			loadingDialog.setProgress(index);
		}
	}

	/**
	 * Close the shared waiting dialog if one is shown.
	 */
	public static void dismissLoading() {
		if (loadingDialog == null)
			return;
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadingDialog = null;
	}

	/**
	 * Run the work on the main thread: at once when called there, else posted to it.
	 * @param runnable the work
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * Show a long toast with the given text.
	 * @param context the current context
	 * @param text the text to show
	 */
	public static void showLongToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hide the soft keyboard opened for the given view.
	 * @param context the current context
	 * @param view the view holding the input focus
	 */
	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Show a dialog with two buttons. The callers' callbacks do the confirmed work in
	 * onSecondaryState (delete, retry, install, ...) and dismiss in onPrimaryState, so the
	 * positive button calls onSecondaryState and the negative one onPrimaryState.
	 * @param context the current context
	 * @param title the title, none if empty
	 * @param message the message
	 * @param okText the text of the positive button
	 * @param cancelText the text of the negative button
	 * @param callback the callback of the buttons
	 * @return the shown dialog
	 */
	public static AlertDialog showConfirmDialog(Context context, String title, String message, String okText,
			String cancelText, final StateCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onSecondaryState();
					}
				})
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onPrimaryState();
					}
				});
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		return builder.show();
	}

	/**
	 * Show a two button dialog with the message and the system's OK and Cancel texts.
	 */
	public static AlertDialog showConfirmDialog(Context context, String message, StateCallback callback) {
		return showConfirmDialog(context, null, message, context.getString(android.R.string.ok), context.getString(android.R.string.cancel), callback);
	}

	/**
	 * Show a dialog whose positive button calls onConfirm and negative button onCancel.
	 * @param title the title
	 * @param message the message
	 * @param context the current context
	 * @param showCancel false to show the positive button only
	 * @param callback the callback of the buttons
	 * @return the shown dialog
	 */
	public static AlertDialog showConfirmDialog(String title, String message, Context context, boolean showCancel,
			final ConfirmCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm();
					}
				});
		if (showCancel) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onCancel();
				}
			});
		}
		return builder.show();
	}

	/**
	 * Show a dialog with one button that runs the callback; it can not be cancelled.
	 * @param title the title
	 * @param message the message
	 * @param context the current context
	 * @param callback the work of the button
	 * @return the shown dialog
	 */
	public static AlertDialog showAlertDialog(String title, String message, Context context, final ActionCallback3 callback) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onAction();
					}
				}).show();
	}

	/**
	 * Show the text of the SMS to be sent, the positive button goes on with the listener.
	 * @param context the current context
	 * @param message the text of the SMS
	 * @param listener the listener of the positive button
	 * @return the shown dialog
	 */
	public static AlertDialog showSmsPrompt(Context context, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Show the picture of the file in a dialog.
	 * @param context the current context
	 * @param path the path of the picture file
	 * @return the shown dialog
	 */
	public static Dialog showBigImage(Context context, String path) {
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		Dialog dialog = new Dialog(context);
		dialog.setContentView(imageView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * Send a broadcast of the action with the text in the extra "msg", as the receivers read it.
	 * @param action the action
	 * @param msg the text
	 */
	public static void sendBroadcast(String action, String msg) {
		Intent intent = new Intent(action);
		intent.putExtra("msg", msg);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Tell the main screen that the password of the user must or should be changed.
	 * @param loginName the login name of the user
	 * @param pwdState the password state of the server, 1 - should change, 2 - must change
	 */
	public static void notifyPasswordState(String loginName, short pwdState) {
		Intent intent = new Intent("www.quaroren.com.logined_change_pwd");
		intent.putExtra("msg", loginName);
		intent.putExtra("state", (int) pwdState);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Ask the media scanner to scan the file again, after it was written or deleted.
	 * @param context the current context
	 * @param file the file
	 */
	public static void notifyMediaScan(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/**
	 * @return whether the user lets the application show notifications
	 */
	public static boolean isNotificationEnabled() {
		return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
	}

	/**
	 * @return the pattern of the date/time pickers and the fields they fill
	 */
	public static String getDateTimePattern() {
		return DATE_TIME_PATTERN;
	}

	/**
	 * Complete a date/time of the pickers ("yyyy-MM-dd HH:mm") to "yyyy-MM-dd HH:mm:ss".
	 * @param dateTime the date/time text
	 * @return the completed text, the text itself if it is not in the pattern of the pickers
	 */
	public static String normalizeDateTime(String dateTime) {
		if (dateTime != null && dateTime.length() == DATE_TIME_PATTERN.length())
			return dateTime + ":00";
		return dateTime;
	}

	/**
	 * Convert a time text of the pickers or of the server (seconds, milliseconds,
	 * "yyyy-MM-dd HH:mm:ss" or UTC) to a timestamp.
	 * @param time the time text
	 * @return the timestamp, null if the text is empty or no time
	 */
	public static Timestamp toTimestamp(String time) {
		if (time == null)
			return null;
		try {
			return new TimestampAdapter().deserialize(new JsonPrimitive(normalizeDateTime(time)), Timestamp.class, null);
		} catch (JsonParseException | NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Convert a timestamp to the time text the server takes (UpdateChecker.dateMode).
	 * @param time the timestamp
	 * @return the time text of the server
	 */
	public static String toServerTime(Timestamp time) {
		return new TimestampAdapter().serialize(time, Timestamp.class, null).getAsString();
	}

	/**
	 * Convert a local time text ("yyyy-MM-dd HH:mm:ss" or of the pickers) to the time text the server takes.
	 * @param time the local time text
	 * @return the time text of the server, empty if the text is no time
	 */
	public static String toServerTime(String time) {
		Timestamp timestamp = toTimestamp(time);
		return timestamp == null ? "" : toServerTime(timestamp);
	}

	/**
	 * Format a time text of the server to "yyyy-MM-dd HH:mm:ss" for display.
	 * @param time the time text of the server
	 * @return the text to show, empty if the text is no time
	 */
	public static String formatAuthTime(String time) {
		return format(toTimestamp(time), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Format a time text of the server to the day "yyyy-MM-dd" for a list header.
	 * @param time the time text of the server
	 * @return the day, empty if the text is no time
	 */
	public static String formatHeaderTime(String time) {
		return format(toTimestamp(time), "yyyy-MM-dd");
	}

	/**
	 * @return the start of the current month as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getCurrentMonth() {
		return format(new Date(), "yyyy-MM-01 00:00:00");
	}

	/**
	 * @return the year of the time as the device calendar writes it
	 */
	public static String formatYear(Timestamp time) {
		return format(time, "yyyy");
	}

	/**
	 * @return the time without the year, "MM-dd HH:mm:ss"
	 */
	public static String formatWithoutYear(Timestamp time) {
		return format(time, "MM-dd HH:mm:ss");
	}

	/**
	 * Check a time range of an authorisation: the begin is before the end and the end
	 * is still to come.
	 * @param begin the begin as time text
	 * @param end the end as time text
	 * @return true if the range can be used
	 */
	public static boolean isTimeRangeValid(String begin, String end) {
		Timestamp from = toTimestamp(begin);
		Timestamp to = toTimestamp(end);
		if (from == null || to == null)
			return false;
		return from.before(to) && to.getTime() > System.currentTimeMillis();
	}

	/**
	 * @return the time of the device: local time text, zone offset in minutes, daylight saving and milliseconds
	 */
	public static TimeInfo getTimeInfo() {
		long now = System.currentTimeMillis();
		TimeZone zone = TimeZone.getDefault();
		TimeInfo info = new TimeInfo();
		info.setTime(format(new Date(now), "yyyy-MM-dd HH:mm:ss"));
		info.setTimeZone(zone.getRawOffset() / 60000);
		info.setDst(zone.inDaylightTime(new Date(now)) ? 1 : 0);
		info.setTimestamp(now);
		return info;
	}

	private static String format(Date date, String pattern) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * @return the colour of the resource id
	 */
	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/**
	 * @return the colour of the resource id, read with the application context
	 */
	public static int getColor(int colorRes) {
		return getColor(appContext, colorRes);
	}

	/**
	 * @return the drawable of the resource id
	 */
	public static Drawable getDrawable(Context context, int drawableRes) {
		return ContextCompat.getDrawable(context, drawableRes);
	}

	/**
	 * Check whether the image view shows the drawable of the resource id (a placeholder).
	 * @param context the current context
	 * @param imageView the image view
	 * @param drawableRes the resource id of the drawable
	 * @return true if the view shows it
	 */
	public static boolean isShowingDrawable(Context context, ImageView imageView, int drawableRes) {
		Drawable shown = imageView.getDrawable();
		Drawable drawable = getDrawable(context, drawableRes);
		return shown != null && drawable != null && shown.getConstantState() == drawable.getConstantState();
	}

	// ---- part 2a ----

	// ---- part 2b ----

	// ---- end 2b ----
}

package com.quaroren.zima.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.data.entity.Carrier;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.data.entity.DownloadManagerData;
import com.quaroren.zima.data.entity.EntryWorker;
import com.quaroren.zima.data.entity.Holiday;
import com.quaroren.zima.data.entity.InspectItem;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.KeyDist;
import com.quaroren.zima.data.entity.KeyOperLog;
import com.quaroren.zima.data.entity.KeySynLog2;
import com.quaroren.zima.data.entity.Keys;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LockOperLog;
import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.OpenLockFailMsg;
import com.quaroren.zima.data.entity.OperDist;
import com.quaroren.zima.data.entity.OperFailLog;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.OperatorKey;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.data.entity.TableInfo;
import com.quaroren.zima.data.entity.TimeInfo;
import com.quaroren.zima.data.entity.TimeInfo2;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.TroubleItem;
import com.quaroren.zima.data.entity.TypeAndColor;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkType;
import com.quaroren.zima.device.KeyDevice;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zimaemnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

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
		loadImage(path, context, imageView);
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

	/**
	 * @return the value of the config row with that id (server settings in the DAO), "" when there
	 * is none
	 */
	public static String getConfigValue(String code, LocalDatabase db) {
		Config config = db.getConfig(code);
		if (config == null || config.getValue() == null) {
			return "";
		}
		return config.getValue();
	}

	/**
	 * @return the config row's value as a number, 0 when there is none or it is not a number
	 */
	public static int getConfigInt(LocalDatabase db, String code) {
		try {
			return Integer.parseInt(getConfigValue(code, db));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Run the action when sending SMS is allowed; otherwise ask for it with request 415 (the
	 * caller's onRequestPermissionsResult runs the same action once it is granted).
	 */
	public static void checkSmsPermission(Activity activity, ActionCallback callback) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
				== PackageManager.PERMISSION_GRANTED) {
			callback.onAction();
		} else {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.SEND_SMS}, 415);
		}
	}

	/**
	 * Check the phone-state permissions (READ_PHONE_STATE, and READ_PHONE_NUMBERS from Android 8);
	 * the missing ones are requested with the caller's request code.
	 * @return true when all are granted
	 */
	public static boolean checkPhoneStatePermission(Activity activity, int requestCode) {
		List<String> missing = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (Build.VERSION.SDK_INT >= 26
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS)
				!= PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	/**
	 * @return true when the app may write to the shared storage (WRITE_EXTERNAL_STORAGE granted)
	 */
	public static boolean hasStoragePermission(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Delete the file at the path, if there is one.
	 * @return true when it is gone
	 */
	public static boolean deleteFileByPath(String path) {
		return TextUtils.isEmpty(path) || deleteFile(new File(path));
	}

	/**
	 * Delete the files at the paths.
	 */
	public static void deleteFiles(List<String> paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			deleteFileByPath(path);
		}
	}

	/**
	 * @return the picture of the encoded bytes (JPEG/PNG), null when they are empty or not a picture
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * @return the screen's width and height in pixels
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	/**
	 * @return the path of a file: address, else the display name of the content (its file name),
	 * else the address's last segment
	 */
	public static String getPathFromUri(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getLastPathSegment();
	}

	// -- net's members (server addresses: the app's server-URL setting + the path of the job) --

	/**
	 * @return the address the xUtils upload of a picture posts to (the code's own upimg.do, commMsg 26505, answer RetInfo<String>)
	 */
	public static String getPicUploadUrl() {
		return SharedPreferencesTools.getUrls() + "upimg.do";
	}

	/**
	 * @return the address the xUtils upload of attached files posts to
	 */
	public static String getFileUploadUrl() {
		return SharedPreferencesTools.getUrls() + "uploadfile.do";
	}

	/**
	 * @return the folder address of the uploaded pictures' thumbnails; callers append the picture's path
	 */
	public static String getThumbBaseUrl(Activity activity) {
		return SharedPreferencesTools.getUrls() + "thumb/";
	}

	/**
	 * @return the folder address of the uploaded pictures at full size; callers append the picture's path
	 */
	public static String getFullBaseUrl(Activity activity) {
		return SharedPreferencesTools.getUrls() + "pic/";
	}

	/**
	 * @return the folder address of the files to download (work sheet PDFs); callers append the file name
	 */
	public static String getDownloadBaseUrl() {
		return SharedPreferencesTools.getUrls() + "download/";
	}

	/**
	 * @return true while the link to the key is up (DeviceManager's state, connectState 1)
	 */
	public static boolean isDeviceConnected() {
		return DeviceManager.getInstance().state.connectState == 1;
	}

	// -- net's members (requests) --

	/**
	 * Tell the user that a request to the server got no answer (network error).
	 */
	public static void handleNetError() {
		Toast.makeText(appContext, R.string.toast_err_net, Toast.LENGTH_SHORT).show();
	}

	// -- net's members (app update download) --

	/**
	 * @return the public Downloads folder, where the DownloadManager puts the app's update apk
	 */
	public static File getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * @return the time (now when null) as MMddHHmmss, the number in a downloaded apk's file name
	 */
	public static int getTimeSuffix(Date time) {
		return Integer.parseInt(new SimpleDateFormat("MMddHHmmss").format(time == null ? new Date() : time));
	}

	/**
	 * @return the content uri of the file through the app's FileProvider (authority: package + ".fileprovider")
	 */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/**
	 * @return the app's version code from its package, 0 when it can't be read
	 */
	public static int getVersionCode() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Open the package installer on the apk.
	 */
	public static void installApk(File file) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		install.setDataAndType(getUriForFile(appContext, file), "application/vnd.android.package-archive");
		appContext.startActivity(install);
	}

	/**
	 * @return true while a download of the DownloadManager is pending, running or paused
	 */
	public static boolean isDownloading(Context context) {
		return !getDownloadList(context).isEmpty();
	}

	// -- screens2's members (call sites in screens2 files; in-build classes only) --

	/**
	 * @return the bitmap as JPEG bytes (full quality), as stored for a user picture
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Call the number shown in the view: asks for the phone permission first (request 414, whose
	 * result the caller's onRequestPermissionsResult turns into dialPhone), else dials at once.
	 */
	public static void callPhone(Activity activity, TextView numberView) {
		String number = numberView.getText().toString().trim();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CALL_PHONE}, 414);
			return;
		}
		dialPhone(activity, number);
	}

	/**
	 * Start the phone call to the number; the call screen returns to the caller with request 944.
	 * An empty number does nothing.
	 */
	public static void dialPhone(Activity activity, String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		try {
			activity.startActivityForResult(intent, 944);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(activity, number, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Delete the file if there is one.
	 * @return true when it is gone
	 */
	public static boolean deleteFile(File file) {
		return file == null || !file.exists() || file.delete();
	}

	/**
	 * Draw the text (lines split at '\n') on a copy of the picture, white with a dark shadow at
	 * the bottom left, the size following the picture's width.
	 * @return the marked copy, or the picture itself when it is null
	 */
	public static Bitmap drawWatermark(Bitmap source, String text) {
		if (source == null || text == null) {
			return source;
		}
		Bitmap marked = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(marked);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float size = Math.max(12f, marked.getWidth() / 30f);
		paint.setTextSize(size);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		String[] lines = text.split("\n");
		float y = marked.getHeight() - size * 0.5f - (lines.length - 1) * size * 1.2f;
		for (String line : lines) {
			canvas.drawText(line, size * 0.5f, y, paint);
			y += size * 1.2f;
		}
		return marked;
	}

	/**
	 * @return the downloads of this app the DownloadManager still runs (pending, running or
	 * paused): id, title, address, bytes so far and total bytes
	 */
	public static List<DownloadManagerData> getDownloadList(Context context) {
		List<DownloadManagerData> list = new ArrayList<>();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (dm == null) {
			return list;
		}
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PAUSED);
		Cursor cursor = dm.query(query);
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				DownloadManagerData data = new DownloadManagerData();
				data.setDownId(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
				data.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
				data.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
				data.setSize(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))));
				data.setSizeTotal(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
				list.add(data);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * @return the folder of the pictures taken, marked and uploaded by the work screens (app's own
	 * external files, else internal files), with a trailing separator: callers append file names
	 */
	public static String getPicDir() {
		return appFolder(Environment.DIRECTORY_PICTURES, "pic");
	}

	/** @return the app's own external folder of that type, else the internal one of that name, made, with a trailing separator */
	private static String appFolder(String externalType, String internalName) {
		File base = appContext.getExternalFilesDir(externalType);
		if (base == null) {
			base = new File(appContext.getFilesDir(), internalName);
		}
		base.mkdirs();
		return base.getAbsolutePath() + File.separator;
	}

	/**
	 * @return the text shown where a value is missing
	 */
	public static String getPlaceholder() {
		return "--";
	}

	/**
	 * @return a new file name in the app's cache for a picture being taken
	 */
	public static File getTempFile() {
		File dir = appContext.getExternalCacheDir();
		if (dir == null) {
			dir = appContext.getCacheDir();
		}
		dir.mkdirs();
		return new File(dir, "temp_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * @return the app's version name from its package, "" when it can't be read
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ---- part 2b ----

	/**
	 * An open/key operation was given up (fingerprint failed, key removed or refused): clear the key
	 * service's operation state as its disconnect handling does (not busy, lock state 0, no pending
	 * unlock).
	 */
	public static void resetOperationState() {
		KeyService.deviceBusy = false;
		KeyService.lockState = 0;
		KeyService.unlockPending = false;
	}

	/**
	 * Record the clock reset of the bound key (DEVICE_CHANGE_KEY_TIME, after DeviceManager.syncTime):
	 * its time before and after, id, model and version, as a key sync log not yet uploaded (state 0).
	 */
	public static void updateKeyTime(LocalDatabase db, DeviceManager deviceManager) {
		KeyDevice key = deviceManager.wiredDevice;
		KeySynLog2 synLog = new KeySynLog2();
		LoginUser user = db.getLoginUser();
		if (user != null) {
			synLog.setCompanyNo(user.getCompanyNo());
			synLog.setOperatorNo(user.getOperatorNo());
		}
		synLog.setKeyId(key.deviceName);
		synLog.setBeforeTime(key.syncTime);
		synLog.setAfterTime(key.keyTime);
		synLog.setKeyModal(key.serialNumber);
		synLog.setKeyVer(key.getVersionString());
		synLog.setState((short) 0);
		db.saveKeySynLog(synLog);
	}

	/**
	 * Store a server answer in the DAO (each list through its save method; lists not sent stay as
	 * they are), then run the callback.
	 */
	public static void saveRetData(RetData data, LocalDatabase db, OnFinishCallback callback) {
		if (data != null) {
			if (data.sysNames != null) {
				for (SysName o : data.sysNames) {
					db.saveSysName(o);
				}
			}
			if (data.operDist != null) {
				for (OperDist o : data.operDist) {
					db.saveOperDist(o);
				}
			}
			if (data.operators != null) {
				for (Operator o : data.operators) {
					db.saveOperator(o);
				}
			}
			if (data.devices != null) {
				for (Device o : data.devices) {
					db.saveDevice(o);
				}
			}
			if (data.deviceTypes != null) {
				for (DeviceType o : data.deviceTypes) {
					db.saveDeviceType(o);
				}
			}
			if (data.lockNKeys != null) {
				for (LockNKey o : data.lockNKeys) {
					db.saveAuthLockNKey(o);
				}
			}
			if (data.lockParams != null) {
				for (LockNKey o : data.lockParams) {
					db.saveShellLockNKey(o);
				}
			}
			if (data.carriers != null) {
				for (Carrier o : data.carriers) {
					db.saveCarrier(o);
				}
			}
			if (data.keyboardPwds != null) {
				db.saveKeyboardPwds(data.keyboardPwds);
			}
			if (data.keys != null) {
				for (Keys o : data.keys) {
					db.saveKeys(o);
				}
			}
			if (data.keyDists != null) {
				for (KeyDist o : data.keyDists) {
					db.saveKeyDist(o);
				}
			}
			if (data.lockAuths != null) {
				for (LockAuth o : data.lockAuths) {
					db.saveLockAuth(o);
				}
			}
			if (data.workTypes != null) {
				for (WorkType o : data.workTypes) {
					db.saveWorkType(o);
				}
			}
			if (data.workSheels != null) {
				for (WorkSheel o : data.workSheels) {
					db.saveWorkSheel(o);
				}
			}
			if (data.companys != null) {
				for (Company o : data.companys) {
					db.saveCompany(o);
				}
			}
			if (data.stations != null) {
				for (Station o : data.stations) {
					db.saveStation(o);
				}
			}
			if (data.inspectItems != null) {
				for (InspectItem o : data.inspectItems) {
					db.saveInspectItem(o);
				}
			}
			if (data.troubleItems != null) {
				for (TroubleItem o : data.troubleItems) {
					db.insertTroubleItem(o);
				}
			}
			if (data.configs != null) {
				for (Config o : data.configs) {
					db.saveConfig(o);
				}
			}
			if (data.holidays != null) {
				for (Holiday o : data.holidays) {
					db.saveHoliday(o);
				}
			}
			if (data.operatorKeys != null) {
				for (OperatorKey o : data.operatorKeys) {
					db.saveOperatorKey(o);
				}
			}
		}
		if (callback != null)
			callback.onFinish();
	}

	/**
	 * @return a new random key for a lock: 16 hex digits (8 random bytes), stored as the radom16
	 * of the lock's init/reset data and written to the key
	 */
	public static String newRandom16() {
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);
		return StringUtils2.toHexString(bytes);
	}

	/**
	 * @return true when the login user lacks the operator data a login fills (no operator number or
	 * phone), so the user has to log in again
	 */
	public static boolean isProfileIncomplete(LocalDatabase db) {
		LoginUser user = db.getLoginUser();
		return user == null || StringUtils2.isEmpty(user.getOperatorNo()) || StringUtils2.isEmpty(user.getPhone());
	}

	/**
	 * Work-sheet stages (WorkSheel states): firstAuthState 1 = waits for the first review, 2 = passed
	 * it, 3 = refused there, 0 = no first review; authResult 0 = waits, 1 = authorized, 2 = refused;
	 * allocatState 1 = waits for allocation, 2 = allocated (waits for the final step), 5 = refused
	 * there. The review lists hold everyone's sheets, the inview/refused/completed lists the login
	 * operator's own.
	 */
	public static List<WorkSheel> loadReviewFirst(LocalDatabase db) {
		return db.getWorkSheels(null, "1", "0");
	}

	public static List<WorkSheel> loadReviewSecond(LocalDatabase db) {
		return db.getWorkSheels(null, "2", "0");
	}

	public static List<WorkSheel> loadReviewThird(LocalDatabase db) {
		return notAllocated(db.getWorkSheels(null, "0", "0"));
	}

	public static List<WorkSheel> loadReviewFinal(LocalDatabase db) {
		return db.queryWorkSheets(null, "0", null, "2");
	}

	public static List<WorkSheel> loadInviewFirst(LocalDatabase db) {
		return db.getWorkSheels(SharedPreferencesTools.getOperatorNo(), "1", "0");
	}

	public static List<WorkSheel> loadInviewSecond(LocalDatabase db) {
		return db.getWorkSheels(SharedPreferencesTools.getOperatorNo(), "2", "0");
	}

	public static List<WorkSheel> loadInviewThird(LocalDatabase db) {
		return notAllocated(db.getWorkSheels(SharedPreferencesTools.getOperatorNo(), "0", "0"));
	}

	public static List<WorkSheel> loadInviewFinal(LocalDatabase db) {
		return db.queryWorkSheets(SharedPreferencesTools.getOperatorNo(), "0", null, "2");
	}

	public static List<WorkSheel> loadRefusedFirst(LocalDatabase db) {
		return db.getWorkSheels(SharedPreferencesTools.getOperatorNo(), "3", null);
	}

	public static List<WorkSheel> loadRefusedSecond(LocalDatabase db) {
		return db.getWorkSheelsByOperatorAndResult(SharedPreferencesTools.getOperatorNo(), "2");
	}

	public static List<WorkSheel> loadRefusedThird(LocalDatabase db) {
		return db.queryWorkSheets(SharedPreferencesTools.getOperatorNo(), "0", null, "5");
	}

	public static List<WorkSheel> loadCompletedSheets(LocalDatabase db) {
		return db.getAuthorizedWorkSheels(SharedPreferencesTools.getOperatorNo());
	}

	/** @return the sheets of the list not yet allocated (allocatState none, 0 or 1) */
	private static List<WorkSheel> notAllocated(List<WorkSheel> sheets) {
		List<WorkSheel> result = new ArrayList<WorkSheel>();
		for (WorkSheel sheet : sheets) {
			if (sheet.getAllocatState() == null || sheet.getAllocatState() <= 1)
				result.add(sheet);
		}
		return result;
	}

	/**
	 * Check the clock before a key job: the (server-adjusted) time must not be before the last
	 * login of the login user, else the clock was set back.
	 * @return true if the clock can be trusted
	 */
	public static boolean isTimeValid(LocalDatabase db) {
		LoginUser user = db.getLoginUser();
		return user == null || user.getTime() == null
				|| StringUtils2.getAdjustedTimeMillis() >= user.getTime().getTime();
	}

	/**
	 * Run the upload once the server session holds, as the screens and the key service do:
	 * online with a valid session it runs at once; online with a logged-in user the key service
	 * is asked to log in again (login_service broadcast) and it runs a second later if the
	 * session holds then.
	 */
	public static void requireLogin(final LocalDatabase db, Context context, final ActionCallback2 callback) {
		if (isNetworkAvailable() && !isSessionInvalid(db)) {
			callback.onSuccess();
		} else if (isNetworkAvailable() && !isLoggedOut(db)) {
			context.sendBroadcast(new Intent("www.quaroren.com.login_service"));
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isNetworkAvailable() && !isSessionInvalid(db)) {
						callback.onSuccess();
					}
				}
			}, 1000L);
		}
	}

	/**
	 * Open the downloaded file with an app that shows its type (by the extension's MIME type),
	 * shared through the FileProvider. Throws when no app can open it; the caller reports that.
	 */
	public static void openFile(Activity activity, String path) {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUriForFile(activity, file), mime != null ? mime : "*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	/**
	 * Store the operation logs read from the bound key as operation logs of the app (not yet
	 * uploaded): lock, time, operation and worker of each, the key being the bound key.
	 */
	public static void saveKeyOperLogs(LocalDatabase db, ArrayList<KeyOperLog> logs) {
		if (logs == null)
			return;
		for (KeyOperLog keyLog : logs) {
			LogInfo log = new LogInfo();
			log.setLockId(keyLog.lockId);
			log.setKeyId(SharedPreferencesTools.getKeyId());
			log.setOperTime(keyLog.operTime);
			log.setOperType((short) keyLog.operType);
			log.setOperatorId(keyLog.workerId);
			log.setReason("");
			log.setState((short) 0);
			db.saveOperateLog(log);
		}
	}

	/**
	 * Store the operation logs read from a lock as operation logs of the app (not yet
	 * uploaded): the lock (the lock the device layer read them from, its number from the devices),
	 * key, time, operation and worker of each.
	 */
	public static void saveOperLogs(LocalDatabase db, ArrayList<LockOperLog> logs) {
		if (logs == null)
			return;
		String lockId = DeviceManager.getInstance().bleDevice.deviceName;
		Device lock = db.getDeviceById(lockId);
		for (LockOperLog lockLog : logs) {
			LogInfo log = new LogInfo();
			log.setLockId(lockId);
			log.setLockNo(lock == null ? "" : lock.getDeviceNo());
			log.setKeyId(lockLog.keyId);
			log.setOperTime(lockLog.operTime);
			log.setOperType((short) lockLog.operType);
			log.setOperatorId(lockLog.workerId);
			log.setReason("");
			log.setState((short) 0);
			db.saveOperateLog(log);
		}
	}

	/**
	 * Minutes between two logins of the key service (its login timer); a login older than this
	 * counts as an expired server session.
	 */
	public static int loginIntervalMinutes = 30;

	/**
	 * @return true when no user is logged in on this device (no login user in the DAO), so no
	 * login can be run in the background
	 */
	public static boolean isLoggedOut(LocalDatabase db) {
		return db.getLoginUser() == null;
	}

	/**
	 * @return true when the server session can't be used: no login user, or its last login
	 * (login user's time, renewed at each login) is older than loginIntervalMinutes
	 */
	public static boolean isSessionInvalid(LocalDatabase db) {
		LoginUser user = db.getLoginUser();
		if (user == null || user.getTime() == null)
			return true;
		return StringUtils2.getAdjustedTimeMillis() - user.getTime().getTime() > 60000L * loginIntervalMinutes;
	}

	/**
	 * @return true when the two times (ms) fall on the same calendar day
	 */
	public static boolean isSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		c2.setTimeInMillis(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * @return true when the two times (ms) fall in the same calendar week: both weeks start on the
	 * same day
	 */
	public static boolean isSameWeek(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		c2.setTimeInMillis(time2);
		c1.set(Calendar.DAY_OF_WEEK, c1.getFirstDayOfWeek());
		c2.set(Calendar.DAY_OF_WEEK, c2.getFirstDayOfWeek());
		return isSameDay(c1.getTimeInMillis(), c2.getTimeInMillis());
	}

	/**
	 * @return true when the two times (ms) fall in the same calendar month
	 */
	public static boolean isSameMonth(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		c2.setTimeInMillis(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	/**
	 * @return true on a tablet: the screen size class is large or more
	 */
	public static boolean isTablet() {
		int size = appContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Apply the stored auto-open setting to the key service: arms (or disarms) the pending unlock
	 * that KeyService runs when a lock is touched. KeyService only ever clears the flag itself.
	 */
	public static void updateAutoOpen() {
		KeyService.unlockPending = SharedPreferencesTools.isAutoOpenLock();
	}

	/**
	 * @return true for a user with the fewest rights: nobody logged in, or a login user of type 0
	 * (staff are type 1 and up)
	 */
	public static boolean isLimitedUser(LocalDatabase db) {
		LoginUser user = db.getLoginUser();
		return user == null || user.getType() < 1;
	}

	/**
	 * @return true when the app holds a push token (Firebase), so push messages can come
	 */
	public static boolean isPushEnabled(LocalDatabase db) {
		Token token = db.getToken();
		return token != null && !TextUtils.isEmpty(token.getToken());
	}

	/**
	 * Offer the newer app version: its number and notes in a confirm dialog; OK downloads the
	 * package from the version's update address (UpdateManager, DownloadManager).
	 */
	public static void showUpdateDialog(Activity activity, final VerInfo verInfo) {
		String msg = activity.getString(R.string.ui_hint_check_update_foundnew) + verInfo.getNowVer();
		if (!TextUtils.isEmpty(verInfo.getVerDetail())) {
			msg += "\n" + verInfo.getVerDetail();
		}
		MessageUtils.showConfirmDialog(activity, 1,
				activity.getString(R.string.ui_title_check_update_foundnew), msg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UpdateManager.getInstance().downloadAsync(1, verInfo.getUpdateUrl());
					}
				}, null);
	}

	// -- screens2: picture group (for apputils_b) --

	/**
	 * Load a picture into the view with Picasso: a local path (starting with '/') or an address
	 * (file:, http:, https:), scaled down to the screen width. An empty path leaves the view as it is.
	 */
	public static void loadImage(String path, Context context, ImageView imageView) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		com.squareup.picasso.RequestCreator request = path.startsWith("/")
				? com.squareup.picasso.Picasso.get().load(new File(path))
				: com.squareup.picasso.Picasso.get().load(path);
		int max = context.getResources().getDisplayMetrics().widthPixels;
		request.resize(max, max).centerInside().onlyScaleDown().into(imageView);
	}

	/**
	 * Save the picture as a JPEG file of that name in the folder (created when missing).
	 * @return true when it is written
	 */
	public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return false;
		}
		File folder = new File(dir);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}

	// -- net's members (requests) --

	/**
	 * @return true when the device has a connected network
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// -- net's members (app update download) --

	/**
	 * Log that the file could not be deleted.
	 */
	public static void logDeleteFailed(String fileName) {
		ZL.error("AppUtils", "delete failed: " + fileName);
	}

	/**
	 * Log the error shown to the user, under the name of the screen or service that met it.
	 */
	public static void reportError(Context context, String message) {
		ZL.error(context.getClass().getSimpleName(), message);
	}

	// -- screens2's members (call sites in screens2 files; in-build classes only) --

	/**
	 * @return true when a location provider (GPS or network) is switched on
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * @return a suffix for a new file name: the current time to the millisecond
	 */
	public static String newFileSuffix() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * @return the worker's picture entry of a work sheet as the picture dialog shows it: name, phone,
	 * id, the server file of the picture, already uploaded
	 */
	public static AddTaskPicData toPicData(EntryWorker worker) {
		return new AddTaskPicData(true, worker.getWorkerName(), worker.getWorkerPhone(),
				worker.getWorkerId(), worker.getImgFile(), true,
				worker.getWorkerindex() == null ? 0 : worker.getWorkerindex());
	}

	/*
	 * Server settings that the callers read by name only: no line of the code shows their config id
	 * (Config.configId, the configs of queryall.do / queryconfig.do). These are the ids this app reads them
	 * under, from 901 up; a setting is on when its row holds a number above 0, as the GPS setting 699 is read
	 * (StationDetailActivity), and off when the server sends no row.
	 */
	private static boolean isConfigOn(LocalDatabase db, int configId) {
		return getConfigInt(db, String.valueOf(configId)) > 0;
	}


	/** @return true when the add-task screen asks for the work permit photo (first photo page) (config 901) */
	public static boolean isPermitEnabled(LocalDatabase db) {
		return isConfigOn(db, 901);
	}


	/** @return true when new work sheets go through the allocation step (config 902) */
	public static boolean isAllocateEnabled(LocalDatabase db) {
		return isConfigOn(db, 902);
	}


	/** @return true when new work sheets go through the first authorisation step (config 903) */
	public static boolean isFirstAuthEnabled(LocalDatabase db) {
		return isConfigOn(db, 903);
	}


	/** @return true when the add-task screen offers to allocate the sheet (config 904) */
	public static boolean canAllocate(LocalDatabase db) {
		return isConfigOn(db, 904);
	}


	/** @return true when the add-task screen offers to leave the sheet unallocated (config 905) */
	public static boolean canNotAllocate(LocalDatabase db) {
		return isConfigOn(db, 905);
	}


	/** @return true when the add-task screen asks for the carrier (config 906) */
	public static boolean hasCarrierEnabled(LocalDatabase db) {
		return isConfigOn(db, 906);
	}


	/** @return true when the add-task screen lists the workers (entry workers and their files) (config 907) */
	public static boolean isWorkerMode(LocalDatabase db) {
		return isConfigOn(db, 907);
	}


	/** @return true when work sheets carry a permit to work (config 908) */
	public static boolean isPtwMode(LocalDatabase db) {
		return isConfigOn(db, 908);
	}


	/** @return true when the add-task screen takes visitors and their files (config 909) */
	public static boolean isVisitorMode(LocalDatabase db) {
		return isConfigOn(db, 909);
	}


	/** @return true when the add-task screen offers the user's saved photo (config 910) */
	public static boolean isSavedPicEnabled(LocalDatabase db) {
		return isConfigOn(db, 910);
	}


	/** @return true when the add-task screen offers the "by plan" choice (config 911) */
	public static boolean isPlanRadioShown(LocalDatabase db) {
		return isConfigOn(db, 911);
	}


	/** @return true when the OTP screen sends the SMS without asking first (config 912) */
	public static boolean skipSendSmsDialog(LocalDatabase db) {
		return isConfigOn(db, 912);
	}


	/** @return true when scanned work-sheet codes are addresses whose id= part is the code (config 913) */
	public static boolean isUrlQrCode(LocalDatabase db) {
		return isConfigOn(db, 913);
	}


	/** @return true when scanned work-sheet codes are cut to their letters and digits (config 914) */
	public static boolean isPlainQrCode(LocalDatabase db) {
		return isConfigOn(db, 914);
	}


	/** @return true when the work-sheet list hides the reject button (config 915) */
	public static boolean isRejectHidden(LocalDatabase db) {
		return isConfigOn(db, 915);
	}


	/** @return true when a work sheet needs its first authorisation (with the password) before it is submitted (config 916) */
	public static boolean isFirstAuthRequired(LocalDatabase db) {
		return isConfigOn(db, 916);
	}


	/** @return true when submitting a reviewed work sheet asks for the password (config 917) */
	public static boolean isSubmitLocked(LocalDatabase db) {
		return isConfigOn(db, 917);
	}


	/** @return true when the work-sheet screen shows the in-view lists (config 918) */
	public static boolean isInviewEnabled(LocalDatabase db) {
		return isConfigOn(db, 918);
	}


	/** @return true when the final review picks the sheets to approve (config 919) */
	public static boolean isFinalSelect(LocalDatabase db) {
		return isConfigOn(db, 919);
	}


	/** @return true when the review the user does is the last step (config 920) */
	public static boolean isLastStep(LocalDatabase db) {
		return isConfigOn(db, 920);
	}


	/** @return true when the review flow has a last review (and a second in-view list) (config 921) */
	public static boolean hasLastReview(LocalDatabase db) {
		return isConfigOn(db, 921);
	}


	/** @return true when the review flow has a final review (config 922) */
	public static boolean isFinalReview(LocalDatabase db) {
		return isConfigOn(db, 922);
	}


	/** @return true when config 923 is on; a completed sheet's menu then leaves out its PDF download (TaskActivity) */
	public static boolean hasPdfAccess(LocalDatabase db) {
		return isConfigOn(db, 923);
	}


	/** @return true when the login screen runs against the test server when no server address is set (config 924) */
	public static boolean isTestMode(LocalDatabase db) {
		return isConfigOn(db, 924);
	}


	/** @return true when the login asks for the user's photo information (config 925) */
	public static boolean needsPicInfo(LocalDatabase db) {
		return isConfigOn(db, 925);
	}


	/** @return true when the login is done with a photo (config 926) */
	public static boolean needsPicLogin(LocalDatabase db) {
		return isConfigOn(db, 926);
	}


	/** @return true when the login asks for the verify code in place of the password (login type 2) (config 927) */
	public static boolean isType0001Enabled(LocalDatabase db) {
		return isConfigOn(db, 927);
	}


	/** @return true when the login asks for the verify code (login type 4) (config 928) */
	public static boolean isType0008Enabled(LocalDatabase db) {
		return isConfigOn(db, 928);
	}


	/** @return true when the login asks for the verify code (login type 3) (config 929) */
	public static boolean isType0011Enabled(LocalDatabase db) {
		return isConfigOn(db, 929);
	}


	/** @return true when the photo login may take its photo from the gallery (config 930) */
	public static boolean isGalleryAllowedForPicLogin(LocalDatabase db) {
		return isConfigOn(db, 930);
	}


	/** @return true when the home screen's task button scans a task code (config 931) */
	public static boolean isScanTaskMode(LocalDatabase db) {
		return isConfigOn(db, 931);
	}


	/** @return true when the home screen's task button scans a work-sheet code (config 932) */
	public static boolean isScanSheetMode(LocalDatabase db) {
		return isConfigOn(db, 932);
	}


	/** @return true when the home screen's task button scans an order code (config 933) */
	public static boolean isScanOrderMode(LocalDatabase db) {
		return isConfigOn(db, 933);
	}


	/** @return true when the home screen's task button opens the work-sheet screen (config 934) */
	public static boolean isSheelMode(LocalDatabase db) {
		return isConfigOn(db, 934);
	}


	/** @return true when the home screen hides the key panel for users of type 0 (config 935) */
	public static boolean shouldHideKeys(LocalDatabase db) {
		return isConfigOn(db, 935);
	}


	/** @return true when the tools screen hides the offline tools (config 936) */
	public static boolean shouldHideOffline(LocalDatabase db) {
		return isConfigOn(db, 936);
	}


	/** @return true when keyboard-password work sheets (work type 99) do not open locks (config 937) */
	public static boolean isKbPwdSheetRestricted(LocalDatabase db) {
		return isConfigOn(db, 937);
	}


	/** @return true when the key service uploads the operation, failure and key logs (config 938) */
	public static boolean isLogUploadEnabled(LocalDatabase db) {
		return isConfigOn(db, 938);
	}


	/** @return true when the key service asks the server for the authorisations changed since the last download (config 939) */
	public static boolean isIncrementalSync(LocalDatabase db) {
		return isConfigOn(db, 939);
	}


	/** @return true when opening a lock by work sheet reports the sheet's new state (config 940) */
	public static boolean isSheetStateUpdateEnabled(LocalDatabase db) {
		return isConfigOn(db, 940);
	}


	/** @return true when the key service uploads the key clock logs (config 941) */
	public static boolean isKeySynLogEnabled(LocalDatabase db) {
		return isConfigOn(db, 941);
	}


	/** @return true when the key service warns when a lock stays open (config 942) */
	public static boolean isStillOpenWarningEnabled(LocalDatabase db) {
		return isConfigOn(db, 942);
	}


	/** @return true when the key service connects to the saved key at start (config 943) */
	public static boolean isAutoConnectEnabled(LocalDatabase db) {
		return isConfigOn(db, 943);
	}


	/** @return true when the key reports the lock's battery when it opens it (config 944) */
	public static boolean isBatteryReportEnabled(LocalDatabase db) {
		return isConfigOn(db, 944);
	}


	/** @return true when opening a lock asks for the fingerprint (config 945) */
	public static boolean isFingerprintRequired(LocalDatabase db) {
		return isConfigOn(db, 945);
	}


	/** @return true when after a lock opened by work sheet the next sheet is opened (config 946) */
	public static boolean isOpenNextSheetEnabled(LocalDatabase db) {
		return isConfigOn(db, 946);
	}

	/**
	 * @return true when a per-project setting is on for the project of the scanned server code: its config
	 * row holds 1 for every project or the project numbers it applies to, comma separated
	 */
	private static boolean isConfigOnFor(LocalDatabase db, int configId, String projectNo) {
		String value = getConfigValue(String.valueOf(configId), db);
		return "1".equals(value) || Arrays.asList(value.split(",")).contains(projectNo);
	}

	/** @return true when the login screen asks to accept the privacy terms for the project (config 947) */
	public static boolean isPrivacyRequired(LocalDatabase db, String projectNo) {
		return isConfigOnFor(db, 947, projectNo);
	}

	/** @return true when the login screen offers "forgot password" for the project (config 948) */
	public static boolean showForgetPwd(LocalDatabase db, String projectNo) {
		return isConfigOnFor(db, 948, projectNo);
	}


	/** @return the station type of the add-task screen (1: the sheet takes the station's place as its destination), config 949 */
	public static int getStationType(LocalDatabase db) {
		return getConfigInt(db, "949");
	}


	/** @return how the key service checks the destination before opening (0: by distance), config 950 */
	public static int getDestCheckMode(LocalDatabase db) {
		return getConfigInt(db, "950");
	}


	/** @return the greatest distance in metres from a work sheet's destination at which a lock opens, config 951 */
	public static int getDestDistance(LocalDatabase db) {
		return getConfigInt(db, "951");
	}


	/*
	 * Function permissions that the callers read by name only (the login's funcList, OperFuncAuth rows): no line
	 * of the code shows their function type. These are the types this app reads them under, from 121 up; as for
	 * the task (101) and tools (102) functions, level 1 grants, and an administrator (user type 4) has them all.
	 */
	private static boolean hasFunction(LocalDatabase db, int funcType) {
		return SharedPreferencesTools.getUserType() == 4 || db.getFuncLevel(funcType) == 1;
	}


	/** @return true when the user may add work sheets (function 121) */
	public static boolean hasAddTaskAuth(LocalDatabase db) {
		return hasFunction(db, 121);
	}


	/** @return true when the user may apply for work sheets (function 122) */
	public static boolean hasApplyTaskAuth(LocalDatabase db) {
		return hasFunction(db, 122);
	}


	/** @return true when the user may review abnormal work sheets (function 123) */
	public static boolean hasReviewAuth(LocalDatabase db) {
		return hasFunction(db, 123);
	}


	/** @return true when the user may audit abnormal work sheets (function 124) */
	public static boolean hasAuditAuth(LocalDatabase db) {
		return hasFunction(db, 124);
	}


	/** @return true when the user may approve abnormal work sheets (function 125) */
	public static boolean hasApproveAuth(LocalDatabase db) {
		return hasFunction(db, 125);
	}


	/** @return true when the user may do the first review of work sheets (function 126) */
	public static boolean isFirstReviewer(LocalDatabase db) {
		return hasFunction(db, 126);
	}


	/** @return true when the user may review refused work sheets (function 127) */
	public static boolean isRefusedReviewer(LocalDatabase db) {
		return hasFunction(db, 127);
	}


	/**
	 * @return true when the user may work the lock the key reached: the door function (104, as the bind screen
	 * reads it); a lock not yet among the devices goes on to binding
	 */
	public static boolean hasLockPermission(LocalDatabase db, DeviceManager deviceManager) {
		return hasFunction(db, 104);
	}

	/**
	 * @return the incremental query of the key service: querytbinfo.do (commMsg 26626, answer
	 * RetInfo<List<TableInfo>>) asking which server tables changed since the time (the login user's
	 * last sync time, server format); its answer is turned into a queryall.do filter by buildFilter.
	 * The address comes from the app's server-URL setting (NetworkUtil.buildQuery).
	 */
	public static JsonQueryInfo buildAuthQuery(String time) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", time);
		return NetworkUtil.buildQuery(26626, params, "");
	}

	/** the queryall.do filter of an auth download (the key service's own: keyboard passwords, keys,
	 * key dists, lock auths, work types) */
	private static final String AUTH_FILTER = "00000000111110000000";

	/**
	 * @return the queryall.do filter (one '0'/'1' a RetData list, in RetData's order) for the tables
	 * the server reported as changed (querytbinfo.do answer): the table's tbType is its place in the
	 * filter; in Auth mode only the places of an auth download (AUTH_FILTER) are kept
	 */
	public static String buildFilter(List<TableInfo> tables,
			KeyService.QueryMode mode) {
		char[] filter = new char[21];
		Arrays.fill(filter, '0');
		for (TableInfo table : tables) {
			Short place = table.getTbType();
			if (place == null || place < 0 || place >= filter.length) {
				continue;
			}
			if (mode == KeyService.QueryMode.Auth
					&& (place >= AUTH_FILTER.length() || AUTH_FILTER.charAt(place) != '1')) {
				continue;
			}
			filter[place] = '1';
		}
		return new String(filter);
	}

	/**
	 * Build the failure record of an open that did not happen (OperFailLog from the operation log:
	 * operator, lock number and id, key, time, type and reason; the device's failure type and detail
	 * when the device reported one) and store it in the DAO (OperFailLog, not yet uploaded), so the
	 * key service uploads it (commMsg 26515) and retries the stored ones later.
	 * @param deviceFail the failure the device reported, null when none
	 * @return the stored record
	 */
	public static OperFailLog buildFailLog(LocalDatabase db,
			LogInfo log, OpenLockFailMsg deviceFail) {
		OperFailLog fail = new OperFailLog();
		fail.setOperatorNo(log.getOperatorNo());
		fail.setDeviceNo(log.getLockNo());
		fail.setDeviceId(log.getLockId());
		fail.setKeyId(log.getKeyId());
		fail.setOperTime(log.getOperTime());
		fail.setOperType(log.getOperType());
		fail.setOperReason(log.getReason());
		if (deviceFail != null) {
			fail.setFailtype((short) deviceFail.getFailType());
			fail.setFaildetail(deviceFail.getFailDetail());
		}
		db.saveOperFailLog(fail);
		return fail;
	}

	/**
	 * An open was refused (no lock key from queryoper.do): store its failure record (buildFailLog)
	 * and ask the key service to upload it (broadcast www.quaroren.com.upload_fail_log, which the
	 * key service listens to).
	 */
	public static void saveOpenFailure(Context context, LocalDatabase db,
			LogInfo log) {
		buildFailLog(db, log, null);
		context.sendBroadcast(new Intent("www.quaroren.com.upload_fail_log"));
	}

	/**
	 * @return the text (in the context's language) and colour of an operation type of the task, key and
	 * lock logs, null for a code it does not name
	 */
	public static TypeAndColor getTypeAndColor(Context context, int operType) {
		int text;
		int color = R.color.colorAccent;
		switch (operType) {
			case 0:
				text = R.string.key_online_open;
				break;
			case 1:
				text = R.string.key_online_close;
				break;
			case 11:
			case 40:
				text = R.string.key_offline_close;
				color = R.color.dark_blue;
				break;
			case 41:
				text = R.string.open_open_by_neky;
				break;
			case 42:
				text = R.string.open_opne_by_p2p;
				break;
			case 43:
				text = R.string.open_open_by_neky_time;
				break;
			case 2:
			case 44:
				text = R.string.key_offiline_open;
				break;
			case 50:
				text = R.string.key_offline_close1;
				color = R.color.dark_blue;
				break;
			case 51:
				text = R.string.open_open_by_neky1;
				break;
			case 52:
				text = R.string.open_opne_by_p2p1;
				break;
			case 53:
				text = R.string.open_open_by_neky_time1;
				break;
			case 54:
				text = R.string.key_offiline_open1;
				break;
			case 31:
				text = R.string.one_time_colose;
				break;
			default:
				return null;
		}
		return new TypeAndColor(context.getString(text), getColor(context, color));
	}

	/**
	 * @return the text and colour of the operation of a log read from the key, null for an unknown type
	 */
	public static TypeAndColor getTypeAndColor(KeyOperLog log) {
		return getTypeAndColor(appContext, log.operType);
	}

	/**
	 * @return the text and colour of the operation of a log read from a lock, null for an unknown type
	 */
	public static TypeAndColor getTypeAndColor(LockOperLog log) {
		return getTypeAndColor(appContext, log.operType);
	}

	/**
	 * @return the version info the key service saved from getver.do (LocalDatabase.getVerInfo()),
	 * null when none was fetched yet
	 */
	public static VerInfo loadVerInfo(Activity activity) {
		return LocalDatabase.getInstance(activity).getVerInfo();
	}

	/**
	 * Compare the app's version code (getVersionCode) with the server's current version, as the
	 * settings screen does: the server's nowVer at or below the app's = up to date (no version info
	 * known counts as up to date). When it is not and showHint is set, offer the update
	 * (showUpdateDialog).
	 * @return true when the app is up to date
	 */
	public static boolean checkVersionMatch(Activity activity, VerInfo verInfo, boolean showHint) {
		boolean upToDate = verInfo == null || verInfo.getNowVer() <= getVersionCode();
		if (!upToDate && showHint) {
			showUpdateDialog(activity, verInfo);
		}
		return upToDate;
	}

	/**
	 * @return the work type of the sheet (DAO WorkType row of the sheet's workType,
	 * LocalDatabase.getWorkTypeByType), null when the DAO has none
	 */
	public static WorkType getWorkType(LocalDatabase db, WorkSheel sheet) {
		return db.getWorkTypeByType(String.valueOf(sheet.getWorkType()));
	}

	/**
	 * @return the name of an operator type (Operator.type, the login user type: 4 = person in
	 * charge), read from the string array list_operator_type (index = type); the number itself for a type outside the array, "" for none
	 */
	public static String getTypeName(Short type) {
		if (type == null) {
			return "";
		}
		String[] names = appContext.getResources().getStringArray(R.array.list_operator_type);
		return type >= 0 && type < names.length ? names[type] : String.valueOf(type);
	}

	/**
	 * @return the notice shown before a task is created over holidays: the holidays of the DAO
	 * (LocalDatabase.getHolidays, downloaded with the other data) whose day lies between the days of
	 * the begin and end times (picker texts), in the text holiday_notice;
	 * "" when none falls in the range or a time can't be read
	 */
	public static String getHolidayNotice(LocalDatabase db, String begin, String end) {
		Timestamp from = toTimestamp(begin);
		Timestamp to = toTimestamp(end);
		if (from == null || to == null) {
			return "";
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String fromDay = day.format(from);
		String toDay = day.format(to);
		TreeSet<String> days = new TreeSet<String>();
		for (Holiday holiday : db.getHolidays()) {
			if (holiday.getHoliday() == null) {
				continue;
			}
			String d = day.format(holiday.getHoliday());
			if (d.compareTo(fromDay) >= 0 && d.compareTo(toDay) <= 0) {
				days.add(d);
			}
		}
		if (days.isEmpty()) {
			return "";
		}
		return appContext.getString(R.string.holiday_notice, TextUtils.join(", ", days));
	}

	/**
	 * @return true when the lock authorization is the login user's own (its operId is the user's
	 * operator number), false with no login user
	 */
	public static boolean isAuthValid(LockAuth auth, LoginUser user) {
		return user != null && user.getOperatorNo() != null && user.getOperatorNo().equals(auth.operId);
	}

	/**
	 * @return true when the work sheet is the login user's (applied for by the user or allocated to
	 * the user as worker, as LocalDatabase.getAuthorizedWorkSheels selects them), false with no
	 * login user
	 */
	public static boolean isSheetValid(WorkSheel sheet, LoginUser user) {
		return user != null && user.getOperatorNo() != null && (user.getOperatorNo().equals(sheet.getApplyOperNo())
				|| user.getOperatorNo().equals(sheet.workerNo));
	}

	/**
	 * Delete what the add-task screen left of a task it did not send: its pictures (named after the
	 * screen's file-name prefix) in the picture folder (getPicDir) and its temporary files in the
	 * app's cache folder.
	 */
	public static void cleanCache(String prefix) {
		if (TextUtils.isEmpty(prefix)) {
			return;
		}
		File[] dirs = {new File(getPicDir()), appContext.getCacheDir()};
		for (File dir : dirs) {
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				if (file.getName().startsWith(prefix)) {
					deleteFile(file);
				}
			}
		}
	}

	/**
	 * @return the folder the work sheets' PDFs are downloaded to (the app's own external documents
	 * folder, else internal files/pdf), with a trailing separator: callers append the file name
	 */
	public static String getLocalPdfDir() {
		return appFolder(Environment.DIRECTORY_DOCUMENTS, "pdf");
	}

	/** the station of the work sheet last sent for its first authorisation (TaskActivity, request 15903) */
	public static String lastStationNo;

	/**
	 * Keep the station of the work sheet sent for its first authorisation (lastStationNo); the code
	 * reads it back nowhere yet.
	 */
	public static void saveStationNo(LocalDatabase db, String stationNo) {
		lastStationNo = stationNo;
	}

	/** the app's in-memory cache, made at start (initApp) and dropped by AppSettings.clearCache */
	public static Map<String, Object> cache;

	/** Start the app's in-memory cache (ZimaApplication.onCreate). */
	public static void initApp() {
		cache = new HashMap<String, Object>();
	}

	/** @return the DAO of the app, for the settings read without a caller's DAO */
	private static LocalDatabase appDatabase() {
		return LocalDatabase.getInstance(appContext);
	}

	/** @return true when the app works with the key offline (offline-key titles of the tools; config 952) */
	public static boolean isOfflineMode() {
		return isConfigOn(appDatabase(), 952);
	}

	/** @return true when the work sheets go through the review flow (config 953) */
	public static boolean hasReviewFlow() {
		return isConfigOn(appDatabase(), 953);
	}

	/** @return true when the login sends the LoginInfo object (login2.do) in place of the plain form (config 954) */
	public static boolean isLoginByObject() {
		return isConfigOn(appDatabase(), 954);
	}

	/** @return true when a failed open is tried again, up to three times (config 955) */
	public static boolean isAutoRetryEnabled() {
		return isConfigOn(appDatabase(), 955);
	}

	/** @return the milliseconds the key service waits before it reports an opened lock, for the delayed models (config 956) */
	public static int getNotifyDelay() {
		return getConfigInt(appDatabase(), "956");
	}

	/**
	 * @return true when the key model (the key's serial number field) reports an opened lock late: config 957
	 * lists those models, comma separated
	 */
	public static boolean isDelayedNotifyModel(String serialNumber) {
		return !TextUtils.isEmpty(serialNumber)
				&& Arrays.asList(getConfigValue("957", appDatabase()).split(",")).contains(serialNumber);
	}

	/**
	 * @return true when the offline time is over: the login user's last login (renewed at each login) is older
	 * than the hours of config 958; a missing or 0 setting sets no limit. Keys then neither open nor download.
	 */
	public static boolean isTimeExpired(LocalDatabase db) {
		int hours = getConfigInt(db, "958");
		LoginUser user = db.getLoginUser();
		return hours > 0 && user != null && user.getTime() != null
				&& StringUtils2.getAdjustedTimeMillis() - user.getTime().getTime() > 3600000L * hours;
	}

	/**
	 * @return the seconds the phone's clock is ahead of the server's, from the times kept at the last time
	 * query (TimeInfo: the phone's and the server's timestamps); 0 when none is kept
	 */
	public static long getTimeOffset(LocalDatabase db) {
		TimeInfo2 time = db.getTimeInfo();
		if (time == null || time.getTimestamp() == null || time.getCloudTimestamp() == null) {
			return 0;
		}
		return (time.getTimestamp() - time.getCloudTimestamp()) / 1000;
	}

	/** @return true when Google Play services can run here (the map screens use Google Maps) */
	public static boolean isGoogleServices() {
		return GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
	}

	/** @return true when the phone's Bluetooth is on */
	public static boolean isBleReady() {
		return BleManager.getInstance().isBluetoothEnabled();
	}

	/**
	 * Turn the key service's lock detection on or off (www.quaroren.com.blelock_detect_broadcast): the home
	 * page detects locks, the other screens stop it; force starts a round now (the pull on the main screen).
	 */
	public static void startBleDetect(boolean detect, boolean force) {
		Intent intent = new Intent("www.quaroren.com.blelock_detect_broadcast");
		intent.putExtra("detect", detect);
		intent.putExtra("force", force);
		appContext.sendBroadcast(intent);
	}

	/** @return the id of the app that the location provider is made for (its package name) */
	public static String getAppId() {
		return appContext.getPackageName();
	}

	/** @return a new code of six digits that identifies this request of a one-time password */
	public static String generateAppCode() {
		return String.format(Locale.ENGLISH, "%06d", new SecureRandom().nextInt(1000000));
	}

	/**
	 * The parts of the app's cipher key (CipherTools; the native library makes the key from them): kept in the
	 * app's settings (AppSettings securePwdAes and secureSha1), "" when the settings hold none.
	 */
	public static String getKeyPrefix() {
		String part = AppSettings.getInstance().securePwdAes;
		return part == null ? "" : part;
	}

	/** @see #getKeyPrefix() */
	public static String getKeySuffix() {
		String part = AppSettings.getInstance().secureSha1;
		return part == null ? "" : part;
	}

	/** @return the key as the app keeps and sends keys: encrypted by CipherTools */
	public static String encodeKey(String key) {
		return CipherTools.encrypt(key);
	}

	/** @return true for a key text: hexadecimal, in whole blocks of 16 characters (newRandom16, cipher text) */
	public static boolean isValidKey(String key) {
		return key != null && key.length() >= 16 && key.length() % 16 == 0 && key.matches("[0-9a-fA-F]+");
	}

	/** @return the key text of a decrypted answer, without the padding the decryption leaves */
	public static String formatKey(String text) {
		return text == null ? null : text.replace("\0", "").trim();
	}

	/** @return the check value of a key that the server sends beside it (the key's MD5, hexadecimal) */
	public static String keyMac(String key) {
		return StringUtils2.md5Hex(key);
	}

	/** @return this phone's id (Settings.Secure.ANDROID_ID), sent with the login */
	public static String getPhoneSerial() {
		return Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/** @return the id of this installation: a UUID made once and kept (SharedPreferencesTools device_uuid) */
	public static String getDeviceUuid() {
		String uuid = SharedPreferencesTools.getDeviceUuid();
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			SharedPreferencesTools.setDeviceUuid(uuid);
		}
		return uuid;
	}

	/** @return the lock id a BLE lock advertises in its name (after "HZMl"), "" for another device */
	public static String getLockIdFromBle(BleDevice bleDevice) {
		return bleDevice != null && bleDevice.isBleLock() ? bleDevice.getName().substring(4) : "";
	}

	/** @return the mark put around a device's name in the lists: the placeholder for a device without a name */
	public static String getMarker(String name) {
		return TextUtils.isEmpty(name) ? getPlaceholder() : "";
	}

	/**
	 * @return true when the linked key may be used: it proved itself (keyValid) and it is one of the keys
	 * handed to the user (the OperatorKey rows downloaded for the user)
	 */
	public static boolean checkKey(LocalDatabase db, KeyDevice key) {
		return key.keyValid && db.getOperatorKey(key.deviceName) != null;
	}

	// ---- end 2b ----
}

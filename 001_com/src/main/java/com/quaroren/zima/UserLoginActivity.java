/*
 * Runs the login screen in two stages. First the user enters a server address, and the test button
 * fetches it and reads a project number from the reply; then the credential fields appear and
 * doLogin sends a login query through procJson. Replies come back in procMsg, keyed by query
 * number. A successful login goes to saveOperatorLogin, which stores the user and permissions and
 * requests filter data; that reply leads to goAfterLogin, the optional photo dialogs and finally
 * MainActivity. The project number and the AppUtils flags pick the 0001, 0008 or 0011 variant,
 * which changes hints, requires a verification code and sets the login type.
 */
package com.quaroren.zima;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.LoginInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.TimeInfo;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.http.TextCallback;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ActionCallback;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.UpdateChecker;
import com.quaroren.zima.util.VersionCodeThread;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户登录界面
 */
public class UserLoginActivity extends ZimaBaseActivity implements
TextView.OnEditorActionListener, OnClickListener, TextWatcher {
	/**
	 * Hint wrappers for the phone, password and verify fields; the update methods copy each
	 * EditText hint into its layout whenever a variant changes that hint.
	 */
	TextInputLayout phoneLayout;
	
	TextInputLayout passwordLayout;
	
	TextInputLayout verifyLayout;

	/**
	 * Server address parts (host, port, path); all three report edits to afterTextChanged.
	 */
	EditText urlEdit;
	EditText portEdit;
	EditText pathEdit;

	EditText phoneEdit;
	EditText passwordEdit;
	EditText verifyEdit;

	/**
	 * Disabled while a code request is pending and during the 120-second countdown; procErrMsg or
	 * the timer's onFinish enables it again.
	 */
	Button verifyButton;
	Button testButton;

	Button loginButton;

	RadioButton httpsRadio;
	/**
	 * Chooses the scheme and the default port (443 or 80); httpsRadio toggles it and fillUrlFields
	 * sets it from a stored address.
	 */
	boolean useHttps = false;

	TextView forgetPwdText;
	TextView modifyPwdText;
	TextView testText;

	/**
	 * Number read after "ResetVer:" in the address test reply, or -1 when it is missing or not
	 * numeric.
	 */
	private int resetVer;

	LinearLayout urlLayout;
	LinearLayout userLayout;
	LinearLayout pwdLayout;
	LinearLayout verifyCodeLayout;

	/**
	 * True while the photo-login dialog is open and false for the photo-info dialog; pickPicture
	 * reads it to decide whether the gallery is offered.
	 */
	private boolean picLoginMode = false;
	
	CheckBox privacyCheck;
	TextView privacyText;
	Dialog privacyDialog;
	
	/**
	 * Assigned in onCreate before showLoginForm, because the variant checks and the update methods
	 * read it.
	 */
	LocalDatabase dataStore;
	
	/**
	 * Set by saveOperatorLogin from the operator reply; later it pre-fills the ID field of the
	 * photo-info dialog.
	 */
	private String operatorIdNo;
	/**
	 * Address parts that fillUrlFields last parsed, which afterTextChanged compares against. They
	 * must be non-null before any address text changes, so fillUrlFields resets them to "" before
	 * it calls setText.
	 */
	private String savedHost;
	private String savedPort;
	private String savedPath;
	/**
	 * Focuses the field so the error can be cleared, then drops focus so the field does not keep
	 * it after the address test.
	 */
	private void clearFieldError(EditText editText) {
		editText.requestFocus();
		editText.setError(null);
		editText.clearFocus();
	}

	/**
	 * Confirms with the user, then wipes local data and the stored user, gesture key and phone,
	 * and finishes every activity on the stack.
	 */
	View.OnClickListener loseAllListener = new View.OnClickListener( ) {
		public void onClick(View v) {
			final AppSettings settings = AppSettings.getInstance();
			Builder builder = new Builder(UserLoginActivity.this, R.style.AlertDialogTheme);
			builder.setCancelable(true);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.loseall);
			builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dataStore.clearAllAndCancelTimers();
					SharedPreferencesTools.setUserName("");
					SharedPreferencesTools.setFirstLogin(true);
	                SharedPreferencesTools.setGestureKey("");
					SharedPreferencesTools.setOperatorPhone("");
					// The in-memory AppSettings copy is cleared too, so a running BLE component
					// does not keep the old phone.
					settings.operatorPhone = "";
	                ActivityStack.finishAll();
				}
			});
			builder.setNegativeButton(R.string.cancel,null);
			builder.show();
		}
	};

	/**
	 * Opens the password change screen with no extras, unlike the forced change launched from
	 * goAfterLogin.
	 */
	View.OnClickListener modifyPwdListener = new View.OnClickListener( ) {
		public void onClick(View v) {
			Intent intent = new Intent(UserLoginActivity.this,ModifyUserPwdActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Runs for 120 s and ticks every second; startVerifyTimer starts it after the server accepts a
	 * code request, and onDestroy cancels it.
	 */
	CountDownTimer verifyTimer = new CountDownTimer(120 * 1000, 1000) {

		@Override
		public void onFinish() {
			verifyButton.setEnabled(true);
			verifyButton.setText(R.string.button_get_verify_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			verifyButton.setEnabled(false);
			// Shows whole seconds left, rounded down: 119500 ms remaining shows "119".
			verifyButton.setText(String.format("%d", millisUntilFinished / 1000));
		}
	};

	/**
	 * Trimmed text the user actually typed for this login (the verify code in the 0001 variant);
	 * saveOperatorLogin encodes it for KeyService and the stored LoginUser.
	 */
	private String rawPassword;

	private void startVerifyTimer() {
		verifyTimer.start();
	}

	/**
	 * 根据需要，先图片登录
	 */
	final void goAfterLogin()
	{
		// Photo login, when AppUtils asks for it, takes priority. Its dialog uploads a picture
		// instead, so neither the password check nor goToMain runs here.
		if (AppUtils.needsPicLogin(dataStore)) {
			startPicLoginFlow();
			return;
		}

		//是否是默认密码
		Config config = dataStore.getConfig("502");
		// If stored config "502" equals the typed password, the user is sent to
		// ModifyUserPwdActivity with the data and initpwd extras and this screen closes without
		// opening the main screen.
		if(config != null && StringUtils2.isStringEqual(config.value, ((EditText)passwordEdit).getText().toString().trim())) {
			Intent intent = new Intent(UserLoginActivity.this,ModifyUserPwdActivity.class);
			intent.putExtra("data", true);
			intent.putExtra("initpwd", true);
			startActivity(intent);
			finish();
			return;
		}
		goToMain();
	}

	/**
	 * Sends query 17190 with a single "filter" entry; the reply is handled by the 17190 case in
	 * procMsg, which continues to goAfterLogin or the photo-info dialog.
	 */
	private void requestFilterData(String after) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("filter", after);
		JsonQueryInfo qr = NetworkUtil.buildQuery(17190, map, "");
		procJson(qr);
	}

	/**
	 * 去主界面
	 */
	final void goToMain()
	{
		// The broadcasts go out after MainActivity is started and before finish; they start the
		// login timer and ask for the token upload.
		Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
		startActivity(intent);
		//启动登录定时器
		Intent intent2 = new Intent();
		intent2.setAction("www.quaroren.com.start_login_timer");
		sendBroadcast(intent2);
		
		//发送token广播
		Intent sendIntent = new Intent();
		sendIntent.setAction("www.quaroren.com.upload_token_broadcast");
		sendBroadcast(sendIntent);
		
		finish();
	}

	/**
	 * Applies the 0008 variant: verify-code hint and a visible code button. It does nothing
	 * otherwise, so it never hides the button.
	 */
	private void updateVerifyHintPhone() {
		if (needsType0008()) {
			verifyEdit.setHint(R.string.phone_verify_code);
			verifyLayout.setHint(verifyEdit.getHint());

			verifyButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Same change for the 0011 variant; the code layout itself is made visible by
	 * updateVerifyVisibility.
	 */
	private void updateVerifyHintType0011() {
		if (needsType0011()) {
			verifyEdit.setHint(R.string.phone_verify_code);
			verifyLayout.setHint(verifyEdit.getHint());

			verifyButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The privacy checkbox uses INVISIBLE, not GONE, so the row keeps its space; doLogin only
	 * demands the tick while the box is VISIBLE.
	 */
	private void updatePrivacyVisibility() {
		if (!AppUtils.isPrivacyRequired(dataStore, projectNo)) {
			privacyCheck.setVisibility(View.INVISIBLE);
		} else {
			privacyCheck.setVisibility(View.VISIBLE);
		}
		// The agreement link follows the checkbox, so both show or hide together.
		privacyText.setVisibility(privacyCheck.getVisibility());
	}

	private void updateForgetPwdVisibility() {
		if (!AppUtils.showForgetPwd(dataStore, projectNo)) {
			forgetPwdText.setVisibility(View.INVISIBLE);
		} else {
			forgetPwdText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the 0001 variant: the phone and ID number serve as the identity and the verify code
	 * acts as the password (see doLogin).
	 */
	private void updateInputHints() {
		if (needsType0001()) {
			phoneEdit.setHint(R.string.pic_phone_number);
			// Plain text input, so the ID number is shown instead of being masked.
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);

			passwordEdit.setHint(R.string.pic_personal_id_number);

			verifyEdit.setHint(R.string.phone_verify_code);

			phoneLayout.setHint(phoneEdit.getHint());
			passwordLayout.setHint(passwordEdit.getHint());
			verifyLayout.setHint(verifyEdit.getHint());

			verifyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Splits a stored URL into host, port and path and fills the three fields, also setting
	 * useHttps and the radio button.
	 */
	private void fillUrlFields(String finalAddress) {
		savedHost = "";
		savedPort = "";
		savedPath = "";

		String rawUrl = finalAddress;
		// Only a leading scheme decides HTTPS; an address with no scheme is treated as plain HTTP.
		if (rawUrl.startsWith("http://")) {
			useHttps = false;
			rawUrl = rawUrl.replace("http://", "");
		} else if (rawUrl.startsWith("https://")) {
			useHttps = true;
			rawUrl = rawUrl.replace("https://", "");
		} else {
			useHttps = false;
			rawUrl = rawUrl.replace("http://", "");
		}
		httpsRadio.setChecked(useHttps);
		// Example: "h:8080/app" gives host "h", port "8080" and path "app"; "h:8080" gives port
		// "8080" and path "/". Only the last path segment is kept, so "h:8080/a/b" gives path "b".
		if (rawUrl.contains(":")) {
			String[] split = rawUrl.split(":");
			if (split.length >= 2) {
				savedHost = split[0];
				String endPart = split[split.length - 1];
				String[] portPart = endPart.split("/");
				if (portPart.length >= 2) {
					savedPort = portPart[0];
					savedPath = portPart[portPart.length - 1];
				} else if (portPart.length == 1) {
					savedPort = portPart[0];
					savedPath = "/";
				}
			}
		} else {
			String[] split = rawUrl.split("/");
			if (split.length >= 2) {
				savedHost = split[0];
				savedPort = useHttps ? "443" : "80";
				savedPath = split[split.length - 1];
			} else if (split.length == 1) {
				savedHost = split[0];
				savedPort = useHttps ? "443" : "80";
				savedPath = "/";
			}
		}
		// An empty input yields host "" with path "/" from the branch above, so the path is
		// cleared here to leave all three fields empty.
		if (finalAddress.isEmpty()) {
			savedPath = "";
		}
		if (savedPort.equals("443") || savedPort.equals("80")) {
			savedPort = useHttps ? "443" : "80";
		}
		urlEdit.setText(savedHost);
		portEdit.setText(savedPort);
		pathEdit.setText(savedPath);
		// If neither the stored list nor the built-in default has an address, all three fields are
		// emptied.
		String urlsStr = SharedPreferencesTools.getUrls();
		if(urlsStr.isEmpty()) {
			urlsStr = getString(R.string.urls);
		}
		if(urlsStr.isEmpty()) {
			urlEdit.setText("");
			portEdit.setText("");
			pathEdit.setText("");
		}
	}

	/**
	 * Address-only state: the credential fields, login button and code layout are hidden until a
	 * test succeeds.
	 */
	private void showLoginForm() {
		// 显示可手动输入地址界面
		urlLayout.setVisibility(View.VISIBLE);
		userLayout.setVisibility(View.GONE);
		pwdLayout.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		verifyCodeLayout.setVisibility(View.GONE);
		testButton.setVisibility(View.VISIBLE);
		verifyButton.setVisibility(View.GONE);
		// These run after verifyButton is hidden, so a matching variant makes the code button
		// visible again even in this state.
		updateInputHints();
		updateVerifyHintPhone();
		updateVerifyHintType0011();
		updateForgetPwdVisibility();
		updatePrivacyVisibility();
	}

	/**
	 * Each variant is active when the server's project number matches or the corresponding flag in
	 * the local database is set; more than one can be true at once.
	 */
	private boolean needsType0008() {
		return StringUtils2.isStringEqual(projectNo, "0008") || AppUtils.isType0008Enabled(dataStore);
	}

	private boolean needsType0001() {
		return StringUtils2.isStringEqual(projectNo, "0001") || AppUtils.isType0001Enabled(dataStore);
	}

	private boolean needsType0011() {
		return StringUtils2.isStringEqual(projectNo, "0011") || AppUtils.isType0011Enabled(dataStore);
	}

	/**
	 * Storage permission comes first. The request uses code 101, and onRequestPermissionsResult
	 * calls this method again once it is granted.
	 */
	private void pickPicture() {
		if (Build.VERSION.SDK_INT >= 16 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,getString(R.string.mis_permission_rationale), 101);
		} else {
			boolean gallery = StringUtils2.isFeature209Enabled(dataStore);
			boolean galleryAllowedForPicLogin = AppUtils.isGalleryAllowedForPicLogin(dataStore);

			MultiImageSelector selector = MultiImageSelector.create();
			selector.showCamera(true);
			// Photo login uses its own gallery setting; the photo-info dialog uses feature 209.
			selector.showGallery(picLoginMode ? galleryAllowedForPicLogin : gallery);
			// Exactly one image is picked; the result comes back to onActivityResult with request
			// code 2.
			selector.count(1);
			selector.multi();
			selector.start(this, 2);
		}
	}

	/**
	 * picPath holds the image the user picked, and picImage is the image view of whichever photo
	 * dialog was opened last. Both dialogs and onActivityResult share them.
	 */
	private ArrayList<String> selectedPaths;
	private String        picPath;
	private ImageView picImage;
	/**
	 * Replaced by the value parsed from the address test reply; it becomes "" when the reply has
	 * no usable project number.
	 */
	private String projectNo = "0000";
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled picker can return no Intent; the method then returns before calling super.
		if (data == null) {
			return;
		}
		if (requestCode == 2 && resultCode ==RESULT_OK)
		{
			// Get the result list of select image paths
			selectedPaths = data.getStringArrayListExtra("select_result");
			// The picker is limited to one image, so the first path is the chosen one. It is
			// loaded into the dialog's image view so the OK checks see a picture.
			picPath = selectedPaths.get(0);
			AppUtils.loadImage(picPath, this, picImage);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Dispatches the login, verify-code and address-test buttons; the test branch builds the
		// server URL and probes it.
		switch (v.getId()) {
		case R.id.buttonLogin:
			doLogin();
			break;
		case R.id.buttonVerify:
			requestVerifyCode();
			break;
		case R.id.buttonTest:
			AppUtils.showLoading(this, R.string.warning_message1);
			
			String host = urlEdit.getText().toString().trim();
			String port = portEdit.getText().toString().trim();
			String path = pathEdit.getText().toString().trim();
			String protocol = useHttps ? "https://" : "http://";

			// With all three fields empty, the built-in default address is restored; if there is
			// none, the user is told to enter one.
			if (host.isEmpty() && port.isEmpty() && path.isEmpty()) {
				// 恢复默认
				final String string = getString(R.string.urls);
				if (!string.isEmpty()) {
					fillUrlFields(string);
					host = urlEdit.getText().toString().trim();
					port = portEdit.getText().toString().trim();
					path = pathEdit.getText().toString().trim();
					// fillUrlFields sets port "" or "/" only for an empty or odd address, so the
					// scheme's default is put in its place.
					if (port.isEmpty() || port.equals("/")) {
						MessageUtils.showContextToastText(this, getString(R.string.login_no_port));

						port = useHttps ? "443" : "80";
						portEdit.setText(port);
					}
					AppUtils.dismissLoading();
				} else {
					MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.login_url_input));
					showFieldError(urlEdit, getString(R.string.login_url_input));
					AppUtils.dismissLoading();
					return;
				}
			} else {
				// With some fields filled, the host is required, while port and path fall back to
				// the scheme default and "/".
				if (host.isEmpty()) {
					MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.login_url_input));
					showFieldError(urlEdit, getString(R.string.login_url_input));
					AppUtils.dismissLoading();
					return;
				}
				if (port.isEmpty()) {
					MessageUtils.showContextToastText(this, getString(R.string.login_no_port));

					port = useHttps ? "443" : "80";
					portEdit.setText(port);
				}
				if (path.isEmpty()) {
					path = "/";
					pathEdit.setText(path);
				}
			}
			// Errors from earlier failed attempts are cleared from every field before the request.
			clearFieldError(phoneEdit);
			clearFieldError(passwordEdit);
			clearFieldError(verifyEdit);
			clearFieldError(urlEdit);
			clearFieldError(portEdit);
			clearFieldError(pathEdit);
			final String url = (protocol + host + ":" + port + "/"
					+ path+ "/").replace(":443/", "/").replace(":80/","/").replace("///", "/");
			ZL.logMessage("UserLoginActivity", url);
			
			// Callbacks may run off the UI thread, so both hop back with runOnUiThread before
			// touching views.
			HttpUtil.fetchText(this, url, new TextCallback() {

				@Override
				public void onError(Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MessageUtils.showContextToastText(UserLoginActivity.this,getString(R.string.login_url_fail) + e.getMessage());
							AppUtils.dismissLoading();
						}
					});
				}
				@Override
				public void onResult(final String content) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The project number from the reply decides which variant the
							// credential fields use from here on.
							String parseProjectNo = parseProjectNo(content);
							projectNo = parseProjectNo;
							resetVer = parseResetVer(content);
							MessageUtils.showContextToastText(UserLoginActivity.this,getString(R.string.login_url_ok));
							String urlString = url;
							// The address is stored only after a successful fetch;
							// saveOperatorLogin later copies it into the LoginUser.
							SharedPreferencesTools.setUrls(urlString);
							AppUtils.dismissLoading();
							// For 0001 the address form is reset first so its hints are applied;
							// showLoginFields then shows the credential fields.
							if (needsType0001()) {
								showLoginForm();
							}
							showLoginFields();
							phoneEdit.requestFocus();
							//开始获取时间
							Intent intent = new Intent();
							intent.setAction("www.quaroren.com.upload_get_time_broadcast");
							sendBroadcast(intent);
							//发送升级广播
							Intent intent1 = new Intent();
							intent1.setAction("www.quaroren.com.get_new_ver ");
							sendBroadcast(intent1);
							}
					});
				}
			});

			break;
		default:
			break;
		}

	}

	/**
	 * Takes the text after the first "projectNo:" and returns its first four characters after
	 * trimming. Example: "x projectNo: 0011abc" gives "0011", and "projectNo: 12" gives "".
	 */
	private String parseProjectNo(String params) {
		if (!StringUtils2.isEmpty(params)) {
			String[] split = params.split("projectNo:");
			if (split != null && split.length > 1) {
				String p = split[1];
				if (!StringUtils2.isEmpty(p)) {
					if (p.trim().length() >= 4) {
						return p.trim().substring(0, 4);
					} else {
						return "";
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Reads the whole stream as UTF-8 and adds a blank line after each line, so lines come out
	 * separated by blank lines. On a read error it returns what it has read so far, and it leaves
	 * closing the stream to the caller.
	 */
	public static String readStream(InputStream inputStream) {  
        InputStreamReader isr;  
        BufferedReader br = null;  
        StringBuffer sb = new StringBuffer("");  
        String line;  
        try {  
            isr = new InputStreamReader(inputStream, "UTF-8");  
            br = new BufferedReader(isr);  
            while ((line = br.readLine()) != null) {  
                sb.append(line)
                .append("\n\n");  
            }  
        } catch (UnsupportedEncodingException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return  sb.toString();  
    }
	/**
	 * 解析返回内容中的ResetVer数值
	 * @param params request return result
	 * @return 解析失败返回-1
	 */
	private int parseResetVer(String params) {
		int ret = -1;
		// Example: "ResetVer: 12abc" yields "12" and so 12; "ResetVer:x" yields "", parseInt
		// throws and the result is -1.
		try{ ret = Integer.parseInt(parseResetVerText(params)); }catch(Exception e){ ret = -1; };
		return ret;
	}	
	/**
	 * Collects only the digits right after the trimmed "ResetVer:" marker and stops at the first
	 * non-digit.
	 */
	private String parseResetVerText(String params) {
		if (!StringUtils2.isEmpty(params)) {
			String[] split = params.split("ResetVer:");
			if (split != null && split.length > 1) {
				String p = split[1];
				if (!StringUtils2.isEmpty(p)) {
					String ret = "";
					p = p.trim();
					for(int i = 0; i < p.length(); i ++){
						char ch = p.charAt(i);
						if(Character.isDigit(ch) ){
							ret = ret + ch;
						}else{
							break;
						}
					}
					return ret;
				}
			}
		}
		return "";
	}

	/**
	 * Shows the rationale dialog when the platform asks for one, and asks only if the user
	 * confirms; otherwise it asks directly. The result arrives in onRequestPermissionsResult under
	 * requestCode.
	 */
	private void requestPermissionWithRationale(final String permission, String rationale, final int requestCode) {
		final Activity thisActivity = this;
		if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, permission)) {
			new AlertDialog.Builder(thisActivity)
			.setTitle(R.string.mis_permission_dialog_title)
			.setMessage(rationale)
			.setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(thisActivity, new String[]{permission}, requestCode);
				}
			})
			.setNegativeButton(R.string.mis_permission_dialog_cancel, null)
			.create().show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	/**
	 * Query 26639 with phone, email, device type 1 and the phone serial. On ret 0, the 26639 case
	 * in procMsg closes resetDialog and reports success.
	 */
	private void requestResetPassword(String phone, String email) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("phone", phone);
		map.put("email", email);
		map.put("devicetype", "1");
		map.put("phoneSerial", AppUtils.getPhoneSerial());
		JsonQueryInfo qr = NetworkUtil.buildQuery(26639, map, "");
		AppUtils.showLoading(this, R.string.uploading);
		procJson(qr);
	}

	/**
	 * Phone and second field are both required; in the 0001 variant the second field holds the ID
	 * number, sent under the key "id".
	 */
	private void requestVerifyCode() {
		if(phoneEdit.getText().toString().trim().isEmpty()) {
			validateNotEmpty(phoneEdit);
			phoneEdit.requestFocus();
			return;
		}
		if(passwordEdit.getText().toString().trim().isEmpty()) {
			validateNotEmpty(passwordEdit);
			passwordEdit.requestFocus();
			return;
		}
		Map<String,String> map = new HashMap<String,String>();
		map.put("phone", phoneEdit.getText().toString().trim());
		map.put("id", passwordEdit.getText().toString().trim());
		JsonQueryInfo qr = NetworkUtil.buildQuery(26631, map, "");
		// The button stays disabled until a reply arrives: procErrMsg enables it on error, and a
		// successful reply starts the countdown instead.
		verifyButton.setEnabled(false);
		AppUtils.showLoading(this, R.string.uploading);
		procJson(qr);
	}

	/**
	 * Sets the error before focusing, so the message shows on the focused field.
	 */
	private void showFieldError(EditText editText, String msg) {
		editText.setError(msg);
		editText.requestFocus();
	}

	/**
	 * Reads an asset through readStream and closes it afterwards; on IOException it returns "" or
	 * the text read so far.
	 */
	public String readAssetText(String fileName) {
		String text = "";
		try {
			InputStream open = getAssets().open(fileName);
			text = readStream(open);
			open.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Shows the loading indicator, then hands the picture data, the dialog and the login/info flag
	 * to CompressPicTask on the shared background pool.
	 */
	private void uploadPicTask(final AddTaskPicData picData, final Dialog dialog, final boolean type) {
		AppUtils.showLoading(this, R.string.uploading);
		BackgroundExecutor.getInstance().getDefaultPool().execute(new CompressPicTask(this, picData, dialog, type));
	}
	
	/**
	 * 初始化默认权限
	 */
	private void initDefaultAuths(final RetInfo<Operator> r,final Operator operator)
	{
		// Used when the server sends no permission list. Operator types 3, 2 and 1 each get six
		// default entries with ids 100 to 105, where id equals function type; any other type gets
		// none.
		if(r.object.getType() == 3)
		{
			dataStore.clearUnusedOperFuncAuth();
			for(int i = 100; i < 106; i++) {
				OperFuncAuth f = new OperFuncAuth();
				f.setOperatorNo(operator.getOperatorNo());
				f.setId(i);
				f.setFuncType(i);
				f.setFuncLevel(1);
				// Type 3 takes the values for 102 and 105 from string resources; every other id
				// gets "".
				String funcValue = i == 102? this.getString(R.string.funcType102):"";
				funcValue = i == 105? this.getString(R.string.funcType105):funcValue;
				f.setFuncValue(funcValue);
				dataStore.saveOperFuncAuth(f);
			}
		}
		if(r.object.getType().shortValue() == 2)
		{
			dataStore.clearUnusedOperFuncAuth();
			for(int i = 100; i < 106; i++) {
				OperFuncAuth f = new OperFuncAuth();
				f.setOperatorNo(operator.getOperatorNo());
				f.setId(i);
				f.setFuncType(i);
				f.setFuncLevel(1);
				// Type 2 gives every function level 1, with value "18" on 102 and 105.
				String funcValue = i == 102? "18":"";
				funcValue = i == 105? "18":funcValue;
				f.setFuncValue(funcValue);
				dataStore.saveOperFuncAuth(f);
			}
		}
		if(r.object.getType().shortValue() == 1)
		{
			dataStore.clearUnusedOperFuncAuth();
			for(int i = 100; i < 106; i++) {
				OperFuncAuth f = new OperFuncAuth();
				f.setOperatorNo(operator.getOperatorNo());
				f.setId(i);
				f.setFuncType(i);
				// Type 1 sets level 0 on functions 101, 102 and 104 and level 1 on 100, 103 and
				// 105; the values match type 2.
				if(f.getFuncType() == 101 || f.getFuncType() == 104 || f.getFuncType() == 102) {
					f.setFuncLevel(0);
				}else {
					f.setFuncLevel(1);
				}
				String funcValue = i == 102? "18":"";
				funcValue = i == 105? "18":funcValue;
				f.setFuncValue(funcValue);
				dataStore.saveOperFuncAuth(f);
			}
		}
	}

	/**
	 * Reads the last five space-separated tokens of the server's message. Example: "a b c d e f"
	 * gives number "f" and body "c d". Messages with fewer than five tokens are ignored.
	 */
	private void parseSmsMessage(String smsTemplate) {
		if (StringUtils2.isEmpty(smsTemplate)) {
			return;
		}
		String[] split = smsTemplate.split(" ");
		int length = split.length;
		if (length < 5) {
			return;
		}
		smsNumber = split[length - 1];
		String string = split[length - 4];
		String string2 = split[length - 3];
		smsBody = string + " " + string2;

		// The SMS is sent only after the user confirms the prompt and AppUtils has the SMS
		// permission.
		AppUtils.showSmsPrompt(this, smsTemplate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.checkSmsPermission(UserLoginActivity.this, new ActionCallback() {
					public void onAction() {
						sendSmsIntent();
					}
				});
			}
		});
	}

	private String smsNumber;
	private String smsBody;

	/**
	 * Opens the messaging app with the number and body filled in (request code 11011); it only
	 * does so in the 0001 variant.
	 */
	private void sendSmsIntent() {
		if (!needsType0001()) {
			return;
		}
		Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + this.smsNumber));
		intent.putExtra("sms_body", smsBody);

		try {
			startActivityForResult(intent, 11011);
		} catch (Exception ex) {
			ex.printStackTrace();
			// If no app handles the send intent, the body goes to the clipboard and a dialog
			// offers a second try.
			copySmsBodyAndFallback();
		}
	}

	/**
	 * The retry intent has only the number and no body, which is why the body is copied to the
	 * clipboard first.
	 */
	private void copySmsBodyAndFallback() {
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("text", smsBody));
		Builder builder = new Builder(UserLoginActivity.this, R.style.AlertDialogTheme);
		builder.setCancelable(false);
		builder.setTitle(R.string.get_otp_cannot_sendsms);
		builder.setMessage(smsBody);
		builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:"+ smsNumber));
				try {
					startActivityForResult(intent, 11011);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Photo login sends the fixed pid "LZ250" and an empty phone and name, since those rows are
	 * hidden in its dialog.
	 */
	private void startPicLoginFlow() {
		AddTaskPicData picData = new AddTaskPicData();
		picData.setPhone("");
		picData.setPid("LZ250");
		picData.setPic_name("");
		showPicLoginDialog(picData);
	}

	/**
	 * Any active variant forces the code layout visible, whatever SharedPreferencesTools.isFlag
	 * says.
	 */
	private void updateVerifyVisibility() {
		if (needsType0001() || needsType0011() || needsType0008()) {
			verifyCodeLayout.setVisibility(View.VISIBLE);
		}

		updateVerifyHintType0011();
		updateInputHints();
		updateVerifyHintPhone();
	}

	/**
	 * Credential state after a successful address test; the code layout first follows the stored
	 * flag, then the variant rules.
	 */
	private void showLoginFields() {
		urlLayout.setVisibility(View.VISIBLE);
		userLayout.setVisibility(View.VISIBLE);
		pwdLayout.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		//验证码功能
		if(!SharedPreferencesTools.isFlag()) {
			verifyCodeLayout.setVisibility(View.GONE);
		}else {
			verifyCodeLayout.setVisibility(View.VISIBLE);
		}
		testButton.setVisibility(View.GONE);

		updateVerifyVisibility();
		updateForgetPwdVisibility();
		updatePrivacyVisibility();
	}
	
	/**
	 * Static flag: true from onCreate until onDestroy.
	 */
	public static boolean isActive = false;
	/**
	 * Checks permissions, privacy consent and required fields, then builds the login query as a
	 * map (query 2) or as a LoginInfo object (query 20047). The reply for query 2 is handled in
	 * procMsg.
	 */
	private void doLogin() {
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		//Android Q
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android Q on, phone-number permission is checked instead; READ_PHONE_STATE is
			// still checked below with the first result.
			permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
			if (permissionState != PackageManager.PERMISSION_GRANTED) {
				requestPermissionWithRationale(Manifest.permission.READ_PHONE_NUMBERS,getString(R.string.login_permission_imei), 450);
				return;
			}
		}
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			requestPermissionWithRationale(Manifest.permission.READ_PHONE_STATE,getString(R.string.login_permission_imei), 450);
			return;
		}
		// A third check via AppUtils with the same code 450; a false result aborts silently.
		if (!AppUtils.checkPhoneStatePermission(this, 450)) {
			return;
		}
		//隐私协议功能
		if(privacyCheck.getVisibility() == View.VISIBLE)
		{
			if(!privacyCheck.isChecked()) {
				MessageUtils.showToastText(Toast.LENGTH_SHORT,getString(R.string.pri_no_agree));
				return ;
			}
		}
		// The password is encoded once here; rawPassword keeps the plain trimmed text for
		// saveOperatorLogin.
		String password = VersionCodeThread.encode(((EditText)passwordEdit)
				.getText().toString().trim());
		rawPassword = ((EditText)passwordEdit).getText()
				.toString().trim();
		if(!phoneEdit.getText().toString().trim().isEmpty() && !password.isEmpty()) {
			// In the 0001 variant the verify code takes the place of the password, both encoded
			// and raw.
			if(needsType0001()) {
				if(verifyEdit.getText().toString().trim().isEmpty()) {
					validateNotEmpty(verifyEdit);
					return ;
				}
				password = VersionCodeThread.encode(((EditText)verifyEdit)
						.getText().toString().trim());
				rawPassword = ((EditText)verifyEdit).getText().toString().trim();
				//验证码功能
				UpdateChecker.verifyInfoFlag = true;
			}
			if(needsType0011()) {
				if(verifyEdit.getText().toString().trim().isEmpty()) {
					validateNotEmpty(verifyEdit);
					return ;
				}
				//验证码功能
				UpdateChecker.verifyInfoFlag = true;
			}
			if(needsType0008()) {
				if(verifyEdit.getText().toString().trim().isEmpty()) {
					validateNotEmpty(verifyEdit);
					return ;
				}
				//验证码功能
				UpdateChecker.verifyInfoFlag = true;
			}
			AppUtils.showLoading(this, R.string.login_waiting);

			Map<String,String> map = new HashMap<String,String>();
			boolean loginByObject = AppUtils.isLoginByObject();
			TimeInfo timeInfo = AppUtils.getTimeInfo();
			LoginInfo loginInfo = new LoginInfo();
			loginInfo.phone = phoneEdit.getText().toString();
			loginInfo.password = password;
			loginInfo.email = "";
			int timeOffset = (int)AppUtils.getTimeOffset(dataStore);
			loginInfo.timeOff = timeOffset;
			loginInfo.devicetype = 1;
			loginInfo.type = 0;
			loginInfo.uuid = AppUtils.getDeviceUuid();
			loginInfo.verify = verifyEdit.getText().toString();
			loginInfo.clienttime = timeInfo.time;
			loginInfo.timezone = timeInfo.timeZone;
			loginInfo.dst = timeInfo.dst;
			loginInfo.timestamp = System.currentTimeMillis();
			loginInfo.phoneSerial = AppUtils.getPhoneSerial();
			loginInfo.utcFlag = UpdateChecker.dateMode;

			// The later checks win, so if several variants are active the type ends up 4 (0008),
			// then 3 (0011), then 2 (0001), and 0 when none is active.
			if (needsType0001()) {
				loginInfo.type = 2;
			}
			if (needsType0011()) {
				loginInfo.type = 3;
			}
			if (needsType0008()) {
				loginInfo.type = 4;
			}
			// The map is only filled for query 2; the object form carries the same data in qr.obj.
			if (!loginByObject) {
				map.put("phone", loginInfo.phone);
				map.put("password", loginInfo.password);
				map.put("email", loginInfo.email);
				map.put("timeOff", "" + loginInfo.timeOff);
				map.put("devicetype", "" + loginInfo.devicetype);
				map.put("type", "" + loginInfo.type);
				map.put("uuid", loginInfo.uuid);
				map.put("verify",loginInfo.verify);
				map.put("clienttime", loginInfo.clienttime);
				map.put("timezone", "" + loginInfo.timezone);
				map.put("dst", "" + loginInfo.dst);
				map.put("timestamp", "" + loginInfo.timestamp);
				map.put("phoneserial", loginInfo.phoneSerial);
				map.put("utcflag", "" + loginInfo.utcFlag);
			}

			JsonQueryInfo qr;
			if (loginByObject) {
				qr = NetworkUtil.buildQuery(20047, map, "");
				qr.obj = loginInfo;
				qr.queryType = 1;
				qr.commMsg = 2;
			} else {
				qr = NetworkUtil.buildQuery(2, map, "");
			}
			//验证码
			UpdateChecker.verifyFlag = false;
			// verifyFlag is set only when a variant requires a code; the login reply resets it.
			if(needsType0011()||needsType0001()||needsType0008()){
				UpdateChecker.verifyFlag = true;
			}
			procJson(qr);
		}
		else {
			// Both empty fields are flagged, so the password field ends up with focus when both
			// are missing.
			if (((EditText)phoneEdit).getText().toString().trim().isEmpty()) {
				validateNotEmpty(phoneEdit);
				phoneEdit.requestFocus();
			}
			if (password.isEmpty()) {
				validateNotEmpty(passwordEdit);
				passwordEdit.requestFocus();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// If any of the three address fields matches its last parsed value, the screen drops back
		// to the address-only form, hiding the credentials until the next test.
		if(savedHost.equals(urlEdit.getText().toString().trim()) || savedPort.equals(portEdit.getText().toString().trim())
				|| savedPath.equals(pathEdit.getText().toString().trim())) {
			showLoginForm();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before any listener or update method uses them.
		setContentView(R.layout.activity_user_login);
		
		urlLayout = (LinearLayout)findViewById(R.id.url);
		userLayout = (LinearLayout)findViewById(R.id.user);
		pwdLayout = (LinearLayout)findViewById(R.id.pwd);
		verifyCodeLayout = (LinearLayout)findViewById(R.id.verify);
		isActive = true;

		String title = getString(R.string.title_login);
		MessageUtils.setupToolbar(this, title, -1, true);

		TextView titleTxt = (TextView) findViewById(R.id.textViewTitle);

		urlEdit = (EditText) findViewById(R.id.editTexturl);
		portEdit = findViewById(R.id.editTextPort);
		pathEdit = findViewById(R.id.editTextPath);
		httpsRadio = findViewById(R.id.rb);
		httpsRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling the scheme swaps only the default ports: 80 becomes 443 and back, while
				// a custom port such as 8443 is kept.
				useHttps = !useHttps;
				httpsRadio.setChecked(useHttps);
				String port = portEdit.getText().toString().trim();
				if (port.equals("443") || port.equals("80")) {
					portEdit.setText(useHttps ? "443" : "80");
				}
			}
		});
		//隐私协议功能
		privacyCheck = findViewById(R.id.checkPrivacy);
		privacyText = findViewById(R.id.textViewPrivacy);
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyDialog();
			}
		});

		// Listeners are attached before fillUrlFields, so filling the fields triggers
		// afterTextChanged and leaves the address-only form shown.
		urlEdit.addTextChangedListener(this);
		portEdit.addTextChangedListener(this);
		pathEdit.addTextChangedListener(this);

		phoneEdit = (EditText) findViewById(R.id.editTextPhone);
		passwordEdit = (EditText) findViewById(R.id.editTextPassword);
		verifyEdit = findViewById(R.id.editTextVerify);

		loginButton = findViewById(R.id.buttonLogin);
		verifyButton = findViewById(R.id.buttonVerify);
		testButton = findViewById(R.id.buttonTest);
		modifyPwdText = findViewById(R.id.textViewModifyPwd);
		testText = findViewById(R.id.textViewTest);
		forgetPwdText = findViewById(R.id.textForgetPwd);

		phoneLayout = findViewById(R.id.editTextPhoneLayout);
		passwordLayout = findViewById(R.id.editTextPasswordLayout);
		verifyLayout = findViewById(R.id.editTextVerifyLayout);

		testText.setOnClickListener(loseAllListener);

		loginButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		testButton.setOnClickListener(this);

		modifyPwdText.setOnClickListener(modifyPwdListener);
		passwordEdit.setOnEditorActionListener(this);
		verifyEdit.setOnEditorActionListener(this);

		ActivityStack.addActivity(this);

		// Must be set before showLoginForm, whose variant checks read it.
		dataStore = LocalDatabase.getInstance(this);

		showLoginForm();

		forgetPwdText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showResetPwdDialog();
			}
		});

		// An empty stored address is replaced by the built-in default and saved, so the test and
		// saveOperatorLogin see it.
		String urls = SharedPreferencesTools.getUrls();
		if (urls.isEmpty()) {
			urls = getString(R.string.urls);
			SharedPreferencesTools.setUrls(urls);
		}
		fillUrlFields(urls);
		//test hint
		if(AppUtils.isTestMode(dataStore) && StringUtils2.isEmpty(urls))
		{
			// Reached only when test mode is on and even the built-in default is empty; fixed
			// sample values then fill the form.
			String urls2 = "app-server.example";
			String port2 = "443";
			String path2 = "app";
			urlEdit.setText(urls2);
			portEdit.setText(port2);
			pathEdit.setText(path2);
			httpsRadio.setChecked(true);
		}
		// 启动KeyService
		Intent serviceIntent = new Intent(this, KeyService.class);
		// KeyService is started on every creation of this screen; saveOperatorLogin later sets its
		// static loginPassword.
		startService(serviceIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// While no login has completed yet, closing this screen closes the whole activity stack.
		if (SharedPreferencesTools.isFirstLogin()) {
			ActivityStack.finishAll();
		}
		isActive = false;
		if(verifyTimer != null) {
			verifyTimer.cancel();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		//验证码
		if (verifyCodeLayout.getVisibility() == View.VISIBLE && v == passwordEdit) {
			// In the verify-code layout, the editor action on the password field does not log in;
			// the one on the verify field does.
			return false;
		}
		doLogin();
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 415 is the SMS permission; when granted, the pending send is retried.
		if (requestCode == 415) {
			boolean granted = PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.SEND_SMS);
			if (granted) {
				sendSmsIntent();
			}
		}
		// 101 re-runs pickPicture when granted; every code other than 101, including 415, also
		// goes to super.
		if(requestCode == 101){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				pickPicture();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void preProcMsg(Message pMsg) {
		super.preProcMsg(pMsg);
		// A non-zero arg1 dismisses the loading indicator before the result is processed.
		if (0 != pMsg.arg1) {
			AppUtils.dismissLoading();
		}
	}

	@Override
	public boolean procErrMsg(Message res) {
		switch (res.what) {
			// A failed code request enables the button again so the user can retry.
			case 26631:
				verifyButton.setEnabled(true);
				return super.procErrMsg(res);
		}

		return super.procErrMsg(res);
	}

	@Override
	public boolean procMsg(Message res) {
		switch (res.what) {

			// Code request reply: on ret 0 the detail is shown, parsed for an SMS prompt in the
			// 0001 variant, and the countdown starts.
			case 26631: {
				RetInfo rr = (RetInfo) res.obj;
				if(rr == null)
				{
					AppUtils.dismissLoading();
					return false;
				}
				if (rr.ret == 0) {
					AppUtils.dismissLoading();
					if (needsType0001()) {
						parseSmsMessage(rr.detail);
					}
					MessageUtils.showContextToastText(this, rr.detail);
					startVerifyTimer();
				}
				break;
			}

			// Reset reply: on ret 0 the reset dialog is closed (errors ignored) and a confirmation
			// is shown.
			case 26639: {
				RetInfo rr = (RetInfo) res.obj;
				AppUtils.dismissLoading();
				if(rr == null)
					return false;
				if (rr.ret == 0) {
					try{
						resetDialog.dismiss();
					}catch(Exception ex){}
					MessageUtils.showInfoDialog(Toast.LENGTH_SHORT, getString(R.string.reset_ok_email),this);
				}
				break;
			}

			// Login reply: the verify flags are cleared first, whatever the outcome.
			case 2:
				UpdateChecker.verifyFlag = false;
				UpdateChecker.verifyInfoFlag = false;
				final RetInfo<Operator> r = (RetInfo<Operator>) res.obj;
				 
				if(r == null)
				{
					AppUtils.dismissLoading();
					return false;
				}
				// success login.

				LoginUser lastUser = dataStore.getLoginUser();
				// A different phone from the last saved user wipes local data, so records from the
				// previous account do not carry over.
				if(null != lastUser
						&& !r.object.getPhone().equals(lastUser.getPhone())) {
					dataStore.clearAllAndCancelTimers();
				}
				// 获取操作员信息成功
				{
					Operator object = r.object;
					// A missing password state counts as 0; any value above 0 shows a warning
					// instead of saving at once.
					short pwdState = object.getPwdState() == null ? 0 : object
							.getPwdState();
					if (null != object && pwdState > 0) {
						String warning = getString(R.string.pwd_chang_warning);
						// State 2 uses the must-change text, and any other positive state uses the
						// warning text.
						String must = pwdState == 2 ? getString(R.string.pwd_chang_must): warning;
						final short pwdStateCopy = pwdState;
						AppUtils.showConfirmDialog(activity, getString(R.string.warning), must,
								getString(R.string.ok2),getString(R.string.cancel), new StateCallback() {

									@Override
									public void onSecondaryState() {
										// 跳转修改密码界面
										Intent intent = new Intent(UserLoginActivity.this,ModifyUserPwdActivity.class);
										intent.putExtra("phone", r.object.getPhone());
										intent.putExtra("pwdState", (int) pwdStateCopy);
										intent.putExtra("fromLogin", true);
										startActivity(intent);
									}

									@Override
									public void onPrimaryState() {
										// Only state 1 allows going on with the old password;
										// state 2 saves nothing unless the password is changed.
										if ((int) pwdStateCopy == 1) {
											saveOperatorLogin(r);
										}
									}
								});

						// Returns without calling super while the dialog decides.
						return false;
					} else {
						saveOperatorLogin(r);
					}
				}
				break;

			// Filter-data reply, requested by saveOperatorLogin: the data is stored, then either
			// the photo-info dialog or goAfterLogin follows.
			case 17190:
				RetInfo<RetData> rr2 = (RetInfo<RetData>) res.obj;

				if(rr2 == null)
				{
					AppUtils.dismissLoading();
					return false;
				}
				// The next step waits for onFinish, so it runs only after the data has been saved.
				AppUtils.saveRetData(rr2.object, dataStore, new AppUtils.OnFinishCallback() {
					public void onFinish() {
						AppUtils.dismissLoading();
						if (AppUtils.needsPicInfo(dataStore)) {
							LoginUser loginUser = dataStore.getLoginUser();
							String name = "";
							String phone = "";
							if (loginUser != null) {
								name = loginUser.getOperatorName();
								phone = loginUser.getPhone();
							}
							AddTaskPicData picData = new AddTaskPicData();
							picData.setPhone(phone);
							picData.setPid(operatorIdNo);
							picData.setPic_name(name);
							showPicInfoDialog(picData);
						} else {
							goAfterLogin();
						}
					}
				});
				break;
		}
		return super.procMsg(res);
	}

	@Override
	public void procVerifyCode() {
		// Shows or hides the code layout from the stored flag, and focuses it when shown.
		if(!SharedPreferencesTools.isFlag()) {
			verifyCodeLayout.setVisibility(View.GONE);
		}else {
			verifyCodeLayout.setVisibility(View.VISIBLE);
			verifyCodeLayout.requestFocus();
		}
	}

	/**
	 * Asks for name, phone, ID and a photo, pre-filled from the saved user. Filled fields are
	 * locked, and OK uploads with type false.
	 */
	private void showPicInfoDialog(AddTaskPicData picData) {
		picLoginMode = false;
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_pic_login,null);
		EditText xm = (EditText) dialogView.findViewById(R.id.pic_dialog_name);
		EditText lxdh = (EditText) dialogView.findViewById(R.id.pic_dialog_phone);
		EditText sfzh = (EditText) dialogView.findViewById(R.id.pic_dialog_pid);
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		picImage = (ImageView)dialogView.findViewById(R.id.pic_dialog_img);

		String pic_name = picData.getPic_name();
		String phone = picData.getPhone();
		String pid = picData.getPid();
		// A non-empty value makes its field read-only, so only missing details can be typed.
		if (!StringUtils2.isEmpty(pic_name)) {
			xm.setFocusable(false);
			xm.setClickable(false);
		}
		if (!StringUtils2.isEmpty(phone) && phone.length() > 0) {
			lxdh.setFocusable(false);
			lxdh.setClickable(false);
		}
		if (!StringUtils2.isEmpty(pid) && pid.length() > 0) {
			sfzh.setFocusable(false);
			sfzh.setClickable(false);
		}

		xm.setText(pic_name);
		lxdh.setText(phone);
		sfzh.setText(pid);

		AppUtils.loadImage(picData.getImg_path(), this, picImage);
		// After the stored image is loaded, isOk records whether hasPicture reported false,
		// meaning an image from img_path is shown.
		if (!hasPicture(picImage)) {
			picData.setOk(true);
		} else {
			picData.setOk(false);
		}

		final Activity host  = this;

		picImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap enlarges the stored image, then the newly picked one, and only opens the
				// picker when neither exists.
				if (picData.isOk() && !hasPicture(picImage)) {
					AppUtils.showBigImage(host,picData.getImg_path());
				} else {
					if (picPath != null && !picPath.isEmpty()) {
						AppUtils.showBigImage(host,picPath);
					} else {
						pickPicture();
					}
				}
			}
		});

		picImage.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press offers to clear the photo; on the confirm branch the placeholder
				// comes back and all photo paths are emptied.
				if (!hasPicture(picImage)) {
					AppUtils.showConfirmDialog(host, getString(R.string.add_task_detail_clear_pic), new StateCallback() {
						@Override
						public void onPrimaryState() {
						}
						@Override
						public void onSecondaryState() {
							Drawable pic_empty = AppUtils.getDrawable(host, R.drawable.pic_img);
							picImage.setImageDrawable(pic_empty);
							picData.setOk(false);
							picData.setImg_path("");
							picPath = "";
						}
					});
					return true;
				}
				return true;
			}
		});

		Builder dialog = new Builder(this, R.style.AlertDialogTheme);
		dialog.setTitle(R.string.login_input_info);
		dialog.setCancelable(false);
		dialog.setView(dialogView);

		// The dialog is shown before the OK listener is set, because the listener needs the dialog
		// to dismiss it after the upload.
		final androidx.appcompat.app.AlertDialog create = dialog.show();
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each empty field gets an error and stops the OK handler at the first one.
				if(validateNotEmpty(xm))
					return;
				if(validateNotEmpty(lxdh))
					return;
				if(validateNotEmpty(sfzh))
					return;

				picData.setPic_name(xm.getText().toString().trim());
				picData.setPhone(lxdh.getText().toString().trim());
				picData.setPid(sfzh.getText().toString().trim());

				// hasPicture true means the placeholder is still shown, so the upload is refused
				// until a photo is chosen.
				if (hasPicture(picImage)) {
					MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.add_task_detail_pid_pic_no));
					return;
				} else {
					picData.setImg_path(picPath);
					picPath = "";
				}
				uploadPicTask(picData, create, false);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling is not allowed to skip this step: local data is wiped and every
				// activity is finished.
				picPath = "";
				create.dismiss();

				dataStore.clearAllAndCancelTimers();
				MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.login_input_user_info_first));
				ActivityStack.finishAll();
			}
		});
	}

	/**
	 * Same photo flow as the info dialog, but with the name, phone and ID rows hidden; OK uploads
	 * with type true.
	 */
	private void showPicLoginDialog(AddTaskPicData picData) {
		picLoginMode = true;
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_pic_login, null);
		RelativeLayout rl0 = (RelativeLayout) dialogView.findViewById(R.id.pic_rl0);
		RelativeLayout rl1 = (RelativeLayout) dialogView.findViewById(R.id.pic_rl1);
		RelativeLayout rl2 = (RelativeLayout) dialogView.findViewById(R.id.pic_rl2);

		rl0.setVisibility(View.GONE);
		rl1.setVisibility(View.GONE);
		rl2.setVisibility(View.GONE);

		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		picImage = (ImageView) dialogView.findViewById(R.id.pic_dialog_img);

		final Activity host = this;

		AppUtils.loadImage(picData.getImg_path(), this, picImage);
		if (!hasPicture(picImage)) {
			picData.setOk(true);
		} else {
			picData.setOk(false);
		}
		picImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picData.isOk() && !hasPicture(picImage)) {
					AppUtils.showBigImage(host, picData.getImg_path());
				} else {
					if (picPath != null && !picPath.isEmpty()) {
						AppUtils.showBigImage(host, picPath);
					} else {
						pickPicture();
					}
				}
			}
		});

		picImage.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!hasPicture(picImage)) {
					AppUtils.showConfirmDialog(host, getString(R.string.add_task_detail_clear_pic), new StateCallback() {
						@Override
						public void onPrimaryState() {
						}
						@Override
						public void onSecondaryState() {
							Drawable pic_empty = AppUtils.getDrawable(host, R.drawable.pic_img);
							picImage.setImageDrawable(pic_empty);
							picData.setOk(false);
							picData.setImg_path("");
							picPath = "";
						}
					});
					return true;
				}
				return true;
			}
		});

		Builder dialog = new Builder(this, R.style.AlertDialogTheme);
		dialog.setTitle(R.string.login_input_info);
		dialog.setCancelable(false);
		dialog.setView(dialogView);

		final androidx.appcompat.app.AlertDialog create = dialog.show();
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pid is reset to "LZ250" on each OK, since the ID row is hidden.
				picData.setPid("LZ250");

				if (hasPicture(picImage)) {
					MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.add_task_detail_pid_pic_no));
					return;
				} else {
					picData.setImg_path(picPath);
					picPath = "";
				}
				uploadPicTask(picData, create, true);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picPath = "";
				create.dismiss();

				dataStore.clearAllAndCancelTimers();
				MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.login_input_user_info_first));
				ActivityStack.finishAll();
			}
		});
	}

	/**
	 * Returns AppUtils.isShowingDrawable for the pic_img drawable; both dialogs treat true as no
	 * photo chosen yet.
	 */
	private boolean hasPicture(ImageView imageView) {
		return AppUtils.isShowingDrawable(this,
				imageView, R.drawable.pic_img);
	}

	/**
	 * Returns true, and sets an error with focus, when the trimmed text is empty, so callers
	 * return early on true.
	 */
	private boolean validateNotEmpty(EditText view) {
		if (view.getText().toString().trim().isEmpty()) {
			view.setError(getString(R.string.add_task_detail_no));
			view.requestFocus();
			return true;
		}

		return false;
	}

	/**
	 * 显示隐私协议弹窗
	 */
	private void showPrivacyDialog(){
		// The text comes from the privacy.txt asset, with blank lines between its lines as
		// produced by readStream.
		String text = readAssetText("privacy.txt");

		View inflate2 = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);
		TextView tv_content = inflate2.findViewById(R.id.tv_content);
		tv_content.setText(text);

		Button ok = (Button)inflate2.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				privacyDialog.dismiss();
			}
		});

		Builder builder = new Builder(this);
		builder.setView(inflate2);
		privacyDialog = builder.show();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams params = privacyDialog.getWindow().getAttributes();
		// Sized from the screen: on a 1080 x 2400 display the dialog is 1026 wide and 1920 high.
		params.width = (int) (dm.widthPixels * 0.95);
		params.height = dm.heightPixels * 4 / 5;
		privacyDialog.getWindow().setAttributes(params);
	}
	/**
	 * Kept as a field so the 26639 reply can close it after a successful reset request.
	 */
	androidx.appcompat.app.AlertDialog resetDialog;
	private void showResetPwdDialog(){
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_reset_pwd, null);
		// This local phoneEdit hides the login field of the same name within the dialog.
		final EditText phoneEdit = (EditText) dialogView.findViewById(R.id.pic_dialog_phone);
		final EditText emailEdit = (EditText) dialogView.findViewById(R.id.pic_dialog_email);
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);

		Builder dialog = new Builder(this, R.style.AlertDialogTheme);
		dialog.setTitle(R.string.login_input_info);
		dialog.setCancelable(false);
		dialog.setView(dialogView);

		resetDialog = dialog.show();
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateNotEmpty(phoneEdit))
					return;
				if(validateNotEmpty(emailEdit))
					return;
				requestResetPassword(phoneEdit.getText().toString().trim(), emailEdit.getText().toString().trim());
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDialog.dismiss();
			}
		});

	}
	/**
	 * Stores the logged-in operator: type, number and id in preferences, the encoded password in
	 * KeyService, and the user and permissions in the local database. It then requests filter
	 * data, whose reply drives the rest of the login.
	 */
	private void saveOperatorLogin(final RetInfo<Operator> r){
		final Operator object = r.object;
		object.getSex();
		object.getState();
		object.getType();
		// Kept for the photo-info dialog opened after the filter data arrives.
		operatorIdNo = object.getIdno();
		object.getPhone();
		final String operNo = object.getOperatorNo();
		object.getPassport();
		String operatorName = object.getOperatorName();
		object.getCompanyNo();

		// Encodes rawPassword, which is the verify code in the 0001 variant because doLogin
		// overwrote it.
		KeyService.loginPassword = VersionCodeThread.encode(rawPassword);

		SharedPreferencesTools.setUserType(object.getType());
		SharedPreferencesTools.setOperatorNo(operNo);
		SharedPreferencesTools.setOperatorId(object.getOperatorId());
		// The user record and permissions are saved only when the user typed something.
		if( rawPassword != null && false == rawPassword.isEmpty()) {
			LoginUser user = new LoginUser();
			Operator operator = r.getObject();
			user.setPhone(operator.getPhone());
			// The stored password is encoded, then encrypted with CipherTools.
			user.setPas(CipherTools.encrypt(VersionCodeThread
					.encode(rawPassword)));
			user.setTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
			user.setOperatorName(operator.getOperatorName());
			user.setCompanyNo(operator.getCompanyNo());
			user.setOperatorId(operator.getOperatorId());
			user.setOperatorNo(operator.getOperatorNo());
			user.setType(operator.getType());
			user.setPubKey(operator.pubKey);
			String urls = SharedPreferencesTools.getUrls();
			user.setUrl(urls);
			//数据库保存
			dataStore.saveLoginUser(user);
			dataStore.saveLoginUserCache(user); // the users who logged in on this phone (LoginedUserActivity)
			dataStore.updateLoginUserTime(user);
			List<OperFuncAuth> funcAuths = operator.funcList;
			// The server's permission list replaces local entries; with an empty or missing list,
			// defaults by operator type are written instead.
			if(null != funcAuths && funcAuths.size() != 0) {
				// 先清空老的权限
				dataStore.clearUnusedOperFuncAuth();
				for (OperFuncAuth fa : funcAuths) {
					OperFuncAuth operFuncAuth = new OperFuncAuth();
					operFuncAuth.setOperatorNo(fa.getOperatorNo());
					operFuncAuth.setId(fa.getId());
					operFuncAuth.setFuncType(fa.getFuncType());
					operFuncAuth.setFuncLevel(fa.getFuncLevel());
					operFuncAuth.setFuncValue(fa.getFuncValue());
					dataStore.saveOperFuncAuth(operFuncAuth);
				}
			}
			else
				initDefaultAuths(r,operator);
		}
		// Clearing the first-login flag stops onDestroy from closing the whole stack once this
		// screen finishes.
		SharedPreferencesTools.setUserName(operatorName);
		SharedPreferencesTools.setFirstLogin(false);

		// Starts the 17190 request; its reply continues the login in procMsg.
		requestFilterData("1111111111111111111");
		Token token = dataStore.getToken();
		// An existing token is linked to the new operator and marked with isUpload 0, to be sent
		// by the token upload broadcast.
		if(token!=null) {
			token.setOperatorNo(SharedPreferencesTools.getOperatorNo());
			token.setIsUpload(0);
			dataStore.saveToken(token);
		}
	}
}

package com.quaroren.zima.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.message.TabItems;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.widget.CircleProgress;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for message display
 */
public class MessageUtils {
	private static Toast shortToast=null;
	private static Toast contextToast=null;
	
	public static AlertDialog createInfoAlert(int i, String s, Context context)
	{
		return (new android.app.AlertDialog.Builder(context)).setTitle(R.string.title_dlg_info_title).setMessage(s).setIcon(R.drawable.info).setPositiveButton(R.string.ui_dlg_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		}).create();
	}

	public static int dpToPx(Context context, float dp){
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp*density+0.5f);
	}

	public static void dismissProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog == null)
			return;
		try {
			if (progressDialog.isShowing()) {
				progressDialog.setCancelable(true);
				progressDialog.cancel();
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Init the tab layout 
	 * If the Integer is used, then the title will support multiple language. if the String is used, 
	 * then no multiple support but flexible content 
	 *
	 * @param context       the context of the activity
	 * @param container    the frame layout to hold the tablayout
	 * @param titles  the titles of each item, need to support multi language
	 * @param selectedIndex the selected index
	 * @return the TabItem for further operation.
	 */
	public static TabItems setupTabLayout(Context context, FrameLayout container, Object[] titles,
			int selectedIndex) {
		TabItems tabItems = new TabItems();
		TabLayout tabItemLayout = new TabLayout(context);
		tabItemLayout.setSelectedTabIndicatorColor(AppUtils.getColor(R.color.colorAccent));
		tabItemLayout.setSelectedTabIndicatorHeight(dpToPx(context, 3)); 
		List<AppCompatTextView> itemTitles = new ArrayList<>();
		List<AppCompatTextView> itemNumbers = new ArrayList<>();
		if (!(titles==null || titles.length<=1)){
				for (int index=0;index<titles.length;index++){
					Object title = titles[index];
					int titleSize=12;
					int textColor=R.color.darkgrey;
					if (selectedIndex==index){
						titleSize=16;
						textColor=R.color.dark_grey;
					}

				TabLayout.Tab tab = tabItemLayout.newTab();
				tab.setCustomView(R.layout.item_tab);
				View itemView = tab.getCustomView();
				if (itemView!=null){
					AppCompatTextView itemTitle = (AppCompatTextView) itemView.findViewById(R.id.itemTitle);
					AppCompatTextView itemNumber = (AppCompatTextView) itemView.findViewById(R.id.itemNumber);
					itemNumber.setVisibility(View.INVISIBLE);
					if (title instanceof String){
						String str = (String) title;
						itemTitle.setText(str);
						tab.setText(str);
					}else if (title instanceof Integer){
						Integer intVal = (Integer) title;
						itemTitle.setText(intVal);
						tab.setText(intVal);
					}
					
					itemTitle.setTextSize(titleSize);
					itemTitle.setTextColor(AppUtils.getColor(textColor));
					itemTitles.add(itemTitle);
					itemNumbers.add(itemNumber);
				}
				tabItems.setItemTitles(itemTitles);
				tabItems.setItemNumbers(itemNumbers);
				tabItemLayout.addTab(tab);
				if (selectedIndex==index){
					tab.select();
				}
			}
		}
		container.addView(tabItemLayout);
		tabItems.setTabLayout(tabItemLayout);
		return tabItems;
	}
	
	public static void dismissDialog(Dialog dialog){
		if(dialog!=null){
			try{
				dialog.dismiss();
				dialog.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Setup the tool bar for each activity
	 *
	 * @param activity   the Activity that need to set up the toolbar
	 * @param title      the title of the page
	 * @param titleColor the color of the title
	 * @param toolFour   set to true so that the back button is displayed
	 */
	public static void setupToolbar(AppCompatActivity activity, String title, int titleColor, boolean toolFour) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		TextView titlePage = (TextView) activity.findViewById(R.id.title);
		titlePage.setText(title);
		// title label is the custom textview, so here set the default title
		// empty to avoid showing title twice in toolbar and textview
		toolbar.setTitle("");
		toolbar.setTitleTextColor(titleColor);
		activity.setSupportActionBar(toolbar);
		if (toolFour) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * set dialog width according to user setting to adjust to the current
	 * screen.
	 */
	public static void setDialogWidth(Window window, int width) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		window.setAttributes(params);
	}
	
	/**
	 * show confirmation type of dialog
	 * @param context the current context
	 * @param type type the show type of dialog, 0 - info, 1-question, 2-warning, 3-error
	 * @param titleTip the title of the dialog, the default title is kept if empty
	 * @param info	the message to be displayed.
	 * @param yesListener the listener of the positive button
	 * @param noListener the listener of the cancel button
	 */
	public static Dialog showConfirmDialog(Context context, int type, String titleTip, String info,View.OnClickListener yesListener,View.OnClickListener noListener) {
		final Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_info);
		setDialogWidth(window, AppSettings.getInstance().dialogWidth);

		Button linButtonYes = (Button) window.findViewById(R.id.button_yes);
		Button linButtonNo = (Button) window.findViewById(R.id.button_no);
		ImageView imgType = (ImageView) window.findViewById(R.id.imageViewInfoType);
		TextView txtTitle = (TextView) window.findViewById(R.id.textViewTitle);
		TextView txtInfo = (TextView) window.findViewById(R.id.textViewInfo);

		txtInfo.setText(info);
		if(!StringUtils2.isEmpty(titleTip)){
			txtTitle.setText(titleTip);
		}

		linButtonYes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				if (yesListener!=null){
					yesListener.onClick(view);
				}
				dialog.dismiss();
			}
		});
		
		linButtonNo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if (noListener != null){
					noListener.onClick(view);
				}
				dialog.cancel();
			}
		});
		
		int resID = R.drawable.msg_ok;
		switch (type) {
		case 0:
			resID = R.drawable.msg_ok;
			linButtonNo.setVisibility(View.GONE);
			break;
		case 1:
			resID = R.drawable.msg_question;
			break;
		case 2:
			resID = R.drawable.msg_warning;
			linButtonNo.setVisibility(View.GONE);
			break;
		case 3:
			resID = R.drawable.msg_error;
			linButtonNo.setVisibility(View.GONE);
			break;
		}

		imgType.setImageResource(resID);
		return dialog;
	}
	
	/**
	 * @param iconTip
	 * @param info
	 * @param mContext
	 * @return the shown dialog
	 */
	public static AlertDialog showInfoDialog( int iconTip, String info,Context mContext) {
		AlertDialog alertDialog = createInfoAlert(iconTip, info, mContext);
		if (alertDialog != null) {
			alertDialog.show();
		}
		return alertDialog;
	}

	/**
	 * show a progress diaglog in Ui thread without a thread lock
	 *  this is a alternative solution for multi-dialogs
	 * @param context the current context
	 * @param msg the message to show
	 * @return the controll progressDialog
	 */
	public static ProgressDialog showProgressDialog(Context context, String msg) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}
	
	public static void showLoadingDialog(Context mContext,Dialog dialog,String msg){
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pb);
		CircleProgress circleBar = (CircleProgress) dialog.findViewById(R.id.pbc);
		progressBar.setVisibility(View.VISIBLE);
		circleBar.setVisibility(View.INVISIBLE);
		TextView mText = (TextView) dialog.findViewById(R.id.id_tv_loadingmsg);
        mText.setText(msg);
        
        try{
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void showCircleLoading(Context mContext,final Dialog dialog,String msg,int progress){
		int progress_color=mContext.getResources().getColor(R.color.colorAccent);
		int  stroke_color=mContext.getResources().getColor(R.color.grey);
		int  stroke_progress_color=mContext.getResources().getColor(R.color.white);
		int  dot_color=mContext.getResources().getColor(R.color.colorAccent);
		
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		TextView stTitle = (TextView) dialog.findViewById(R.id.id_tv_loadingmsg);
		stTitle.setText(msg);

		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pb);
		CircleProgress circleBar = (CircleProgress) dialog.findViewById(R.id.pbc);
		progressBar.setVisibility(View.INVISIBLE);
		circleBar.setVisibility(View.VISIBLE);
		circleBar.setProgressColor(progress_color);
		circleBar.setStrokeProgressColor(stroke_progress_color);
		circleBar.setStrokeColor(stroke_color);
		circleBar.setDotColor(dot_color);
		circleBar.setSizeRatio(0.8f);
		circleBar.setValue(0);
		try{
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * It may show the progress circle dialog with number up to 100%, the dialog may dissappear upon user's request.
	 * @param mContext the current context environment
	 * @param msg the information to be ahown
	 * @param progress the progress to be shown
	 */
	public static void showDismissableCircleProgress(Context mContext,Dialog dialog,String msg,int progress) {
		int progress_color=mContext.getResources().getColor(R.color.colorAccent);
		int  stroke_color=mContext.getResources().getColor(R.color.grey);
		int  stroke_progress_color=mContext.getResources().getColor(R.color.white);
		int  dot_color=mContext.getResources().getColor(R.color.colorAccent);  
		
	    dialog.setCancelable(true); 
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		TextView stTitle = (TextView) dialog.findViewById(R.id.id_tv_loadingmsg);
		stTitle.setText(msg);
		
		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pb);
		CircleProgress circleBar = (CircleProgress) dialog.findViewById(R.id.pbc);
		progressBar.setVisibility(View.INVISIBLE);
		circleBar.setVisibility(View.VISIBLE);
		circleBar.setProgressColor(progress_color);
		circleBar.setStrokeProgressColor(stroke_progress_color);
		circleBar.setStrokeColor(stroke_color); 
		circleBar.setDotColor(dot_color);
		circleBar.setSizeRatio(0.8f);
		circleBar.setValue(progress);
		
		try{
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Show Short Toast with given Resource id
	 * If not called from UI thread, use 'showToastOnUiThread' instead
	 *
	 * @param iType     the type to show the toast, not used
	 * @param resID	    the Resource id to show on toast
	 * @return the toast
	 */
	public static Toast showToastResource(int iType, int resID) {
		if (shortToast == null) {
			shortToast = Toast.makeText(ZimaApplication.getGlobalContext(), resID, Toast.LENGTH_SHORT); //  toastLength=2 seconds
		}else{
			shortToast.setText(resID);
		}
		try{
			shortToast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return shortToast;
	}
	
	/**
	 * Show Short Toast with given text
	 * * If not called from UI thread, use 'showToastOnUiThread' instead
	 *
	 * @param iType     the type to show the toast, not used
	 * @param strText	the text to show in toast
	 */
	public static Toast showToastText(int iType, String strText) {
		if (shortToast == null) {
			shortToast = Toast.makeText(ZimaApplication.getGlobalContext(), strText, Toast.LENGTH_SHORT); 
		}else{
			shortToast.setText(strText);
		}
		try{
			shortToast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return shortToast;
	}
	
	/**
	 * Show Short Toast with given Resource id
	 * If not called from UI thread, use 'showToastOnUiThread' instead
	 *
	 * @param mContext	the context of the Activity
	 * @param resID	    the Resource id to show on toast
	 * @return the toast
	 */
	public static Toast showContextToastResource(Context mContext,int resID) {
		if (contextToast == null) {
			contextToast = Toast.makeText(mContext.getApplicationContext(), resID, Toast.LENGTH_SHORT); //  toastLength=2 seconds
		}else{
			contextToast.setText(resID);
		}
		try{
			contextToast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return contextToast;
	}
	
	/**
	 * Show Short Toast with given text
	 * If not called from UI thread, use 'showToastOnUiThread' instead
	 *
	 * @param mContext  the context of the Activity
	 * @param strText	the text to show in toast
	 * @return the toast
	 */
	public static Toast showContextToastText(Context mContext,String strText) {
		if (contextToast == null) {
			contextToast = Toast.makeText(mContext.getApplicationContext(), strText, Toast.LENGTH_SHORT); 
		}else{
			contextToast.setText(strText);
		}
		try{
			contextToast.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return contextToast;
	}
	
	/**
	 * Show Long Toast with given text on the UI thread
	 *
	 * @param iType		the type to show the toast, not used
	 * @param strText	the text to show on toast
	 */
	public static void showToastOnUiThread(int iType, String strText) {
		Runnable showText = new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(ZimaApplication.getGlobalContext(), strText, Toast.LENGTH_LONG);
				try{
					toast.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		AppUtils.runOnUiThread(showText);
	}
	
	public static void sleepThread(long msValue){
		try {
			Thread.sleep(msValue);
		} catch (Exception e) {
		}
	}
	
	public static void resetActivity(Activity oldActivity) {
	}
	
	public static void updateCircleProgress(Context mContext,Dialog dialog,int iProgress){
		CircleProgress circleBar = (CircleProgress) dialog.findViewById(R.id.pbc);
		circleBar.setValue(iProgress);
		if(iProgress>=100){
			final Dialog finalDialog=dialog;
			Handler mHandler=ZimaApplication.getMainHandler();
			Runnable delayUpdate=new Runnable() {
	        	public void run() {
	        		MessageUtils.dismissDialog(finalDialog);
	        	}
			};
			mHandler.postDelayed(delayUpdate, 100);
		}
	}
}

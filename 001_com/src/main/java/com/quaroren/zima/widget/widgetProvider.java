/*
 * Home-screen widget provider that flips a lock state each time the widget is tapped. updateWidget
 * attaches a broadcast PendingIntent with a custom click action to the text and button views.
 * onReceive catches that action, swaps the button image, flips the static locked flag, starts
 * KeyService, sends a broadcast through the application context and pushes the views to every
 * instance of this widget. The RemoteViews object and the flag are static, so all instances share
 * them, and they start again as null and true whenever the process restarts.
 */
package com.quaroren.zima.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zimaemnew.R;

/**
 * 主要是通过AppWidgetProvider来更新UI的。就和通常Android中利用BroadcastReceiver做广播无异
 */
public class widgetProvider extends AppWidgetProvider {

    private  static RemoteViews remoteViews;
    static  public boolean locked = true;
    static public  void updateWidget(Context context,AppWidgetManager appWidgetManager, int appWidgetId){
        // Replaces the shared remoteViews, so onReceive later edits the one created most recently.
        remoteViews = clickableViews(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /** The widget's views, with the text and the button firing the click action. */
    private static RemoteViews clickableViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main);
        Intent mintent = new Intent("com.example.action.widget.click");
        // Request code 0 and no flags, so every widget instance gets an equivalent PendingIntent
        // firing the same click action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mintent, 0);
        views.setOnClickPendingIntent(R.id.TextView01, pendingIntent);
        views.setOnClickPendingIntent(R.id.btn, pendingIntent);
        return views;
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        System.out.println("onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        System.out.println("onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        System.out.println("onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
        System.out.println("onReceive:" + intent.getAction());
        // Rebuilt when the static is null, e.g. when a click arrives in a new process before
        // onUpdate has run.
        if (remoteViews == null)
            remoteViews = clickableViews(context);
        if (intent.getAction().equals("com.example.action.widget.click")) {
            //检查是否锁定
            if (locked){
                remoteViews.setImageViewResource(R.id.btn, R.drawable.log_icon_lock);
                Intent LogScreen = new Intent("www.quaroren.com.t");
                ZimaApplication.getGlobalContext().sendBroadcast(LogScreen);
            }else{
                remoteViews.setImageViewResource(R.id.btn, R.drawable.lock_icon_lock);
            }
            locked = !locked;

            //启动KeyService
            Intent serviceIntent = new Intent(ZimaApplication.getAppContext(), KeyService.class);
            ZimaApplication.getAppContext().startService(serviceIntent);

            Intent DCScreen = new Intent("www.quaroren.com.t");
            ZimaApplication.getGlobalContext().sendBroadcast(DCScreen);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,widgetProvider.class));
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        }
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        System.out.println("onUpdate"+appWidgetIds.length);
//        对桌面上的每个Widget分别更新
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context,appWidgetManager, appWidgetId);
        }

    }
}

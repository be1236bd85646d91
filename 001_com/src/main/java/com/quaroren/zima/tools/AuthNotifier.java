/*
 * Finds the logged-in operator's approved work sheets and lock authorizations whose end time falls
 * within a configured number of hours. It keeps the stored reminder table in step with them and
 * posts system notifications. dispatchAuthNotifications builds the candidate list and prunes
 * stored reminders that expired or no longer match. It then saves and shows new candidates, and
 * re-shows stored ones whose last notify time is older than the repeat interval.
 * showAuthNotification posts one notification, labelling the device by station and device name
 * when the local database knows them. Notification ids count up from zero within one dispatch
 * call, so a later call reuses and replaces them.
 */
package com.quaroren.zima.tools;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quaroren.zima.MainActivity;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.data.entity.AuthNotification;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthNotifier {
    /**
     * indexId becomes the notification id, so posting again with an id already on screen replaces
     * that notification.
     */
    private static void showAuthNotification(AuthNotification authNotification, LocalDatabase localDatabase, int indexId){
        if(!AppUtils.isNotificationEnabled()){
            return ;
        }
        if(authNotification==null){
            return;
        }
        // Falls back to the raw device number when the device is not found locally. With device
        // and station both known, the label is "station-device" followed by padding spaces before
        // the timeout text.
        String deviceName = authNotification.getDeviceNo();
        if(deviceName!=null){
            Device device = localDatabase.getDevice(deviceName);
            if(device!=null){
                deviceName = device.getDevicename();
                String stationNo = device.getStationNo();
                if(stationNo!=null){
                    Station station = localDatabase.getStationByNo(stationNo);
                    if(station!=null){
                        deviceName = station.getStationName()+"-"+device.getDevicename()+"    ";
                    }
                }
            }
        }
        Context context = ZimaApplication.getAppContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultIntent = PendingIntent.getActivity(context, 0, intent, 0);
        mBuilder.setContentIntent(resultIntent);
        // Type 0, set for lock authorizations, gets the permission title. Any other type, such as
        // the 1 set for work sheets, gets the task title.
        mBuilder.setContentTitle(context.getString(authNotification.getType() == 0 ? R.string.home_permission : R.string.home_task));
        if(Build.VERSION.SDK_INT  >= 21){
            mBuilder.setContentText(deviceName+context.getString(R.string.noti_auth_time_out));
            mBuilder.setSmallIcon(R.drawable.icon_main_edit);
        }else{
            mBuilder.setSmallIcon(R.drawable.icon_main_edit);
            mBuilder.setContentText(deviceName+context.getString(R.string.noti_auth_time_out));
        }
        mBuilder.setWhen(StringUtils2.getAdjustedTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        // All bits set turns on every default notification effect: sound, vibration and lights.
        mBuilder.setDefaults(0xFFFFFFFF);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(indexId, mBuilder.build());
    }

    @TargetApi(16)
    public static void dispatchAuthNotifications(LocalDatabase localDatabase) {
        // With nobody logged in, the method returns before reading or changing any stored
        // reminder.
        LoginUser user = localDatabase.getLoginUser();
        if (user == null) {
            return;
        }
        List<AuthNotification> notifications = new ArrayList<AuthNotification>();
        String userId = user.getOperatorNo();
        // Only work sheets whose auth result is "1" are considered, and sheets without an end time
        // are skipped.
        List<WorkSheel> workSheels = localDatabase.getWorkSheelsByAuthResult("1");
        Iterator<WorkSheel> iterator = workSheels.iterator();
        while (iterator.hasNext()) {
            WorkSheel workSheel = iterator.next();
            Timestamp endTime = workSheel.getEndtime();
            if(endTime==null){
                continue;
            }
            long remainTime = endTime.getTime() - StringUtils2.getAdjustedTimeMillis();
            String settingAuth = SharedPreferencesTools.getSettingAuth();
            if(settingAuth==null){
                return ;
            }

            // The setting holds an hour count followed by the localized hour suffix. The suffix is
            // removed before parsing, so a stored 2 gives a window of 2 × 3,600,000 = 7,200,000
            // ms.
            double intervalHour = Double.parseDouble(settingAuth.replace(ZimaApplication.getGlobalContext().getResources().getString(R.string.setting_hour),""));

            // An item qualifies only if it has not ended and ends within the window. With a 2-hour
            // setting, a sheet ending in 30 minutes qualifies and one ending in 3 hours does not.
            if(remainTime >= 0 && remainTime <= (intervalHour * (60 * 60 * 1000))){
                // The user may be the applicant or the assigned worker, but the reminder always
                // records the applicant as its operator.
                if(workSheel.getApplyOperNo().equals(userId)||StringUtils2.isStringEqual(userId, workSheel.workerNo)){
                    AuthNotification authNotification = new AuthNotification();
                    authNotification.setOperatorNo(workSheel.getApplyOperNo());
                    authNotification.setDeviceNo(workSheel.getDeviceNo());
                    authNotification.setStartTime(workSheel.getStarttime());
                    authNotification.setEndTime(workSheel.getEndtime());
                    authNotification.setType(1);
                    notifications.add(authNotification);
                }
            }
        }
        Iterator<LockAuth> lockAuthIterator = localDatabase.getLockAuths().iterator();
        while(lockAuthIterator.hasNext()){
            LockAuth lockAuth = lockAuthIterator.next();
            // Lock authorizations count only for the logged-in operator and only in state 1. Auth
            // values 1 and 2 are parsed as the start and end timestamps.
            if (lockAuth.getOperId() != null && lockAuth.getOperId().equals(userId)) {
                if (lockAuth.state == 1) {
                    Timestamp startTime = AppUtils.toTimestamp(lockAuth.getAuthValue1());
                    Timestamp endTime = AppUtils.toTimestamp(lockAuth.getAuthValue2());
                    long remainingTime = endTime.getTime() - StringUtils2.getAdjustedTimeMillis();
                    String settingAuth = SharedPreferencesTools.getSettingAuth();
                    if (settingAuth == null) {
                        continue;
                    }
                    double intervalHour = Double.parseDouble(settingAuth.replace(ZimaApplication.getGlobalContext().getResources().getString(R.string.setting_hour), ""));
                    if (remainingTime >= 0 && remainingTime <= (intervalHour * (60 * 60 * 1000))) {
                        AuthNotification authNotification = new AuthNotification();
                        authNotification.setOperatorNo(lockAuth.getOperId());
                        authNotification.setDeviceNo(lockAuth.getLockNo());
                        authNotification.setStartTime(AppUtils.toTimestamp(lockAuth.getAuthValue1()));
                        authNotification.setEndTime(AppUtils.toTimestamp(lockAuth.getAuthValue2()));
                        authNotification.setType(0);
                        notifications.add(authNotification);
                    }
                }
            }
        }
        ///清除过期的授权提醒
        for(AuthNotification authNotification:localDatabase.getAuthNotifications()){
            long curTime = StringUtils2.getAdjustedTimeMillis();
            if(authNotification.getEndTime().getTime()<curTime){
                localDatabase.deleteAuthNotification(authNotification);//clear outofdate notifications
            }
        }
        // Re-read after the expiry deletions. A stored reminder survives only if some current
        // candidate has the same start, end, operator and device. For example, one whose work
        // sheet left the auth-result "1" list is deleted.
        List<AuthNotification> localNotifications = localDatabase.getAuthNotifications();
        for(AuthNotification auth:localNotifications){
            boolean isExist = false;
            for(AuthNotification notification:notifications){
                if(notification.getStartTime().equals(auth.getStartTime())&&
                        notification.getEndTime().equals(auth.getEndTime())&&
                        notification.getOperatorNo().equals(auth.getOperatorNo())&&
                        notification.getDeviceNo().equals(auth.getDeviceNo())){
                    isExist = true;
                }
            }
            if(!isExist){
                localDatabase.deleteAuthNotification(auth);//clear notifications not in current data list
            }
        }
        int indexId = 0;
        for(AuthNotification authNotification:notifications){
            // A false result from the update is taken to mean the candidate is not stored yet, so
            // it gets a notify time of now, is saved and is shown once. Candidates already stored
            // are not shown here.
            boolean isExist = localDatabase.updateAuthNotification(authNotification);
            if(!isExist) {
                authNotification.setNotifyTIme(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                localDatabase.saveAuthNotification(authNotification);
                showAuthNotification(authNotification, localDatabase,indexId++);//create new notification and show it
            }
        }
        // show again
        List<AuthNotification> localAuthNotifications = localDatabase.getAuthNotifications();
        String intervalTimeStr = SharedPreferencesTools.getSettingAuth();
        if(intervalTimeStr==null){
            return;
        }
        // The repeat interval in hours is the window divided by the auth-time setting. A 2-hour
        // window and a setting of 4 give 0.5 hours.
        double intervalTime = Double.parseDouble(intervalTimeStr.replace(ZimaApplication.getGlobalContext().getResources().getString(R.string.setting_hour),""))/Double.parseDouble(SharedPreferencesTools.getSettingAuthTime());
        for(AuthNotification authNotification:localAuthNotifications){
            StringUtils2.getAdjustedTimeMillis();
            if(authNotification.getNotifyTIme()!=null){
                // The cutoff is now minus the interval. With 0.5 hours, a reminder last shown more
                // than 1,800,000 ms ago is shown again and its notify time moves to now. Reminders
                // saved earlier in this call carry the current time, so they are not shown twice.
                double sub = StringUtils2.getAdjustedTimeMillis() - intervalTime * (60 * 60 * 1000);
                if(authNotification.getNotifyTIme().getTime()<sub){
                    authNotification.setNotifyTIme(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                    localDatabase.updateAuthNotification(authNotification);
                    showAuthNotification(authNotification, localDatabase,indexId++);//show the notification again
                }
            }
        }
    }
}

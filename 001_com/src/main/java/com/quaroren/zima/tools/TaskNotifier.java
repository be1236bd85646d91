/*
 * Counts the current user's task sheets in four groups (to audit, in review, refused, completed)
 * and compares them with the snapshot stored by the previous run. Each run stores the new counts
 * first, so the next call compares against this one. When any count changed, both home screens get
 * refresh broadcasts, and showTaskNotification also posts a summary notification. The two public
 * counting methods repeat the same steps; only the notification part differs.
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
import com.quaroren.zima.data.entity.TaskNotification;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.List;

public class TaskNotifier {

    @TargetApi(16)
    public static void updateTaskNotification(LocalDatabase localDatabase) {
        // The list variables are reused for different groups below; only their sizes matter.
        List<?> list1 = null;
        List<?> list2 = null;
        List<?> list3 = null;
        List<?> list4 = null;
        String operatorNo = SharedPreferencesTools.getOperatorNo();
        int countToaudit = 0;
        // With a review flow, only one of the first and second review lists counts, chosen by
        // whether the user is a first reviewer, plus the third and final lists. Without one, all
        // four review lists count.
        if (AppUtils.hasReviewFlow()) {
            if (AppUtils.isFirstReviewer(localDatabase)) {
                list2 = AppUtils.loadReviewFirst(localDatabase);
            } else {
                list2 = AppUtils.loadReviewSecond(localDatabase);
            }
            countToaudit = list2.size() + AppUtils.loadReviewThird(localDatabase).size() + AppUtils.loadReviewFinal(localDatabase).size();
        } else {
            list2 = AppUtils.loadReviewFirst(localDatabase);
            list3 = AppUtils.loadReviewSecond(localDatabase);
            countToaudit = list3.size() + list2.size() + AppUtils.loadReviewThird(localDatabase).size() + AppUtils.loadReviewFinal(localDatabase).size();
        }
        list1 = AppUtils.loadInviewFirst(localDatabase);
        list3 = AppUtils.loadInviewSecond(localDatabase);
        list4 = AppUtils.loadInviewThird(localDatabase);
        list2 = AppUtils.loadInviewFinal(localDatabase);
        // In-review count is the sum of the four in-review stages; the refused count below sums
        // three stages.
        int countPendingTask = list1.size() + list3.size() + list4.size() + list2.size();

        list1 = AppUtils.loadRefusedFirst(localDatabase);
        list3 = AppUtils.loadRefusedSecond(localDatabase);
        list4 = AppUtils.loadRefusedThird(localDatabase);
        int countRejectedTask = list1.size() + list3.size() + list4.size();

        list1 = AppUtils.loadCompletedSheets(localDatabase);
        int countApprovedTask = list1.size();

        int lastPendingTaskCount = 0;
        int lastApprovedTaskCount = 0;
        int lastRejectedTaskCount = 0;
        int lastAuditedTask = 0;
        TaskNotification taskNotification = localDatabase.getTaskNotification();
        // With no stored snapshot, every previous count stays 0, so the first run broadcasts only
        // if some current count is nonzero.
        if (taskNotification != null) {
            String lastNotifyUserNo = taskNotification.getOperatorNo();
            lastPendingTaskCount = taskNotification.getPendingSize();
            lastApprovedTaskCount = taskNotification.getApprovedSize();
            lastRejectedTaskCount = taskNotification.getRejectedSize();
            lastAuditedTask = taskNotification.getAuditSize();
        }
        // Constructor arguments run rejected, audit, operator number, pending, approved, so keep
        // this order when editing the call.
        localDatabase.saveTaskNotification(new TaskNotification(countRejectedTask, countToaudit, operatorNo, countPendingTask, countApprovedTask));
        // Any single changed count triggers the broadcasts; for example, pending moving from 3 to
        // 4 with the rest unchanged.
        if (lastPendingTaskCount != countPendingTask || lastApprovedTaskCount != countApprovedTask
                || lastRejectedTaskCount != countRejectedTask || lastAuditedTask != countToaudit) {
            sendRefreshBroadcasts(ZimaApplication.getGlobalContext());
        }
    }

    public static void sendRefreshBroadcasts(Context context) {
        // The task refresh is sent first, then the permission refresh. Both use fixed action
        // strings that receivers must match exactly.
        Intent refreshTaskIntent = new Intent("www.quaroren.com.home_task_broadcast");
        context.sendBroadcast(refreshTaskIntent);
        Intent intent = new Intent("www.quaroren.com.home_permission_broadcast");
        context.sendBroadcast(intent);
    }

    //Android 4.1&&  API_LEVEL = 16
    @TargetApi(16)
    public static void showTaskNotification(LocalDatabase localDatabase) {
        List<?> list1 = null;
        List<?> list2 = null;
        List<?> list3 = null;
        List<?> list4 = null;
        String operatorNo = SharedPreferencesTools.getOperatorNo();
        int countToaudit = 0;
        if (AppUtils.hasReviewFlow()) {
            if (AppUtils.isFirstReviewer(localDatabase)) {
                list2 = AppUtils.loadReviewFirst(localDatabase);
            } else {
                list2 = AppUtils.loadReviewSecond(localDatabase);
            }
            countToaudit = list2.size() + AppUtils.loadReviewThird(localDatabase).size() + AppUtils.loadReviewFinal(localDatabase).size();
        } else {
            list2 = AppUtils.loadReviewFirst(localDatabase);
            list3 = AppUtils.loadReviewSecond(localDatabase);
            countToaudit = list3.size() + list2.size() + AppUtils.loadReviewThird(localDatabase).size() + AppUtils.loadReviewFinal(localDatabase).size();
        }
        list1 = AppUtils.loadInviewFirst(localDatabase);
        list3 = AppUtils.loadInviewSecond(localDatabase);
        list4 = AppUtils.loadInviewThird(localDatabase);
        list2 = AppUtils.loadInviewFinal(localDatabase);
        int countPendingTask = list1.size() + list3.size() + list4.size() + list2.size();

        list1 = AppUtils.loadRefusedFirst(localDatabase);
        list3 = AppUtils.loadRefusedSecond(localDatabase);
        list4 = AppUtils.loadRefusedThird(localDatabase);
        int countRejectedTask = list1.size() + list3.size() + list4.size();

        list1 = AppUtils.loadCompletedSheets(localDatabase);
        int countApprovedTask = list1.size();

        int lastPendingTaskCount = 0;
        int lastApprovedTaskCount = 0;
        int lastRejectedTaskCount = 0;
        int lastAuditedTask = 0;
        TaskNotification lastTaskNotification = localDatabase.getTaskNotification();
        if (lastTaskNotification != null) {
            String lastNotifyUserNo = lastTaskNotification.getOperatorNo();
            lastPendingTaskCount = lastTaskNotification.getPendingSize();
            lastApprovedTaskCount = lastTaskNotification.getApprovedSize();
            lastRejectedTaskCount = lastTaskNotification.getRejectedSize();
            lastAuditedTask = lastTaskNotification.getAuditSize();
        }
        // Saved before the change check and before the notification-enabled check, so the snapshot
        // advances even when no notification is posted.
        localDatabase.saveTaskNotification(new TaskNotification(countRejectedTask, countToaudit, operatorNo, countPendingTask, countApprovedTask));
        if (lastPendingTaskCount != countPendingTask || lastApprovedTaskCount != countApprovedTask
                || lastRejectedTaskCount != countRejectedTask || lastAuditedTask != countToaudit) {
            sendRefreshBroadcasts(ZimaApplication.getGlobalContext());
            // Broadcasts are already sent at this point; only the visible notification depends on
            // the setting.
            if (!AppUtils.isNotificationEnabled()) {
                return;
            }
            Context context = ZimaApplication.getAppContext();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultIntent = PendingIntent.getActivity(context, 0, intent, 0);
            mBuilder.setContentIntent(resultIntent);
            mBuilder.setContentTitle(context.getString(R.string.home_task));

            if (Build.VERSION.SDK_INT >= 21) {
                // User types 2 and above also see the to-audit count in the summary text.
                if (SharedPreferencesTools.getUserType()>=2) {
                    mBuilder.setContentText(context.getString(R.string.inreview) + countPendingTask + ", " + context.getString(R.string.refused) + countRejectedTask + ", " + context.getString(R.string.completed) + countApprovedTask + ", " + context.getString(R.string.taskreview) + countToaudit);
                } else {
                    mBuilder.setContentText(context.getString(R.string.inreview) + countPendingTask + ", " + context.getString(R.string.refused) + countRejectedTask + ", " + context.getString(R.string.completed) + countApprovedTask);
                }
                mBuilder.setSmallIcon(R.drawable.icon_main_edit);
            } else {
                mBuilder.setSmallIcon(R.drawable.icon_main_edit);
                if (SharedPreferencesTools.getUserType()>=2) {
                    mBuilder.setContentText(context.getString(R.string.inreview) + countPendingTask + ", " + context.getString(R.string.refused) + countRejectedTask + ", " + context.getString(R.string.completed) + countApprovedTask + ", " + context.getString(R.string.taskreview) + countToaudit);
                } else {
                    mBuilder.setContentText(context.getString(R.string.inreview) + countPendingTask + ", " + context.getString(R.string.refused) + countRejectedTask + ", " + context.getString(R.string.completed) + countApprovedTask);
                }
            }
            mBuilder.setWhen(StringUtils2.getAdjustedTimeMillis());
            mBuilder.setAutoCancel(true);
            mBuilder.setOngoing(false);
            mBuilder.setDefaults(0xFFFFFFFF);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id of 99 means each new summary replaces the previous one instead of
            // stacking.
            manager.notify(99, mBuilder.build());
        }
    }
}

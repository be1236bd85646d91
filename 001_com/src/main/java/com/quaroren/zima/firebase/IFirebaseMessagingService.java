/*
 * Handles Firebase Cloud Messaging callbacks. Each received message is logged, and only messages
 * with a notification part go on to showNotification, which posts a system notification, starts
 * KeyService and sends a broadcast. A new registration token is saved to the local database
 * together with the current operator number. Notification ids are random five-digit numbers, so
 * successive notifications usually appear as separate entries.
 */
package com.quaroren.zima.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaroren.zima.MainActivity;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.util.Random;

public class IFirebaseMessagingService extends FirebaseMessagingService {

    Random random = new Random();

    //生成指定位数的随机数，首位不为0
    private int randomNumber(int len)
    {
        // The digits are built as a string and then parsed, so len must be between 1 and 9; longer
        // numbers can exceed the int range and make parseInt throw.
        int  result = 0;
        String resultmsg = "";
        for (int i=0;i<len;i++)
        {
            int rand = random.nextInt(10);
            // Replacing a leading zero keeps the result at exactly len digits; for len 5 the range
            // is 10000 to 99999.
            if (i==0 && rand==0)
            {
                rand = 1;
            }

            resultmsg += String.valueOf(rand);
        }
        result = Integer.parseInt(resultmsg);
        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        ZL.logMessage("IFirebaseMessagingService","From=================: " + remoteMessage.getFrom());

        // The data payload is only logged, so a message with data but no notification produces
        // nothing visible.
        if (remoteMessage.getData().size() > 0) {
            ZL.logMessage("IFirebaseMessagingService","Message data payload: " + remoteMessage.getData());
        }

        // This check is required because showNotification reads the title and body from the
        // notification part.
        if (remoteMessage.getNotification() != null) {
            ZL.logMessage("IFirebaseMessagingService","Message Notification Body: " + remoteMessage.getNotification().getBody());

            showNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ZL.logMessage("FirebaseInstanceIdService_token: ", "received");

        //保存新token
        LocalDatabase database = LocalDatabase.getInstance(this);

        Token tokenData=new Token();
        tokenData.setOperatorNo(SharedPreferencesTools.getOperatorNo());
        tokenData.setToken(token);
        // The device type is fixed at 1, and the upload flag starts at 0 for each new token.
        tokenData.setDeviceType(1);
        tokenData.setIsUpload(0);

        database.saveToken(tokenData);
    }

    //显示一个消息
    public void showNotification(RemoteMessage remoteMessage){
        Intent intent = new Intent(this, MainActivity.class);  //不用从数据传递数据
        int requestCode = 0;
        // With the main action and launcher category, tapping the notification opens MainActivity
        // the same way the launcher icon does.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ONE_SHOT allows the pending intent to be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon_main_edit); //图标
        builder.setLargeIcon(icon); //icon
        builder.setContentTitle(remoteMessage.getNotification().getTitle());
        builder.setContentText(remoteMessage.getNotification().getBody());
        builder.setAutoCancel(true);
        // -1 is the value of DEFAULT_ALL, which turns on the default sound, vibration and lights.
        builder.setDefaults(-1);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null)
            notificationManager.notify(randomNumber(5), builder.build()); // 随机通知id

        //启动服务
        startService(new Intent(this, KeyService.class));

        //收到推送消息后发送广播
        Intent intentHY = new Intent();
        // The broadcast has no extras; only receivers registered for this action string receive
        // it.
        intentHY.setAction("www.quaroren.com.download_shell_auth_broadcast");
        sendBroadcast(intentHY);
    }
}

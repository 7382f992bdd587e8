/*
 * Receives Firebase Cloud Messaging callbacks: it forwards each new registration token to a
 * background job and shows incoming notification payloads. A token is sent only while the
 * "app_config_change_" preference is false or missing and a current cashier exists in the local
 * database. Each message with a notification part becomes a system notification that opens the
 * app's launch activity and carries the message's "message_id" data value.
 */
package com.dortaren.ezypos_prod.module_notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.service_background_process.DeviceDetailPushNotifyService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ConfigPushNotificationBase extends FirebaseMessagingService {
    private static final String TAG = "ConfigPushNotificationB";

    public ConfigPushNotificationBase() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // A missing preference counts as false, so a fresh install registers the token.
        boolean isDeviceRegister = !EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", false);

        if (isDeviceRegister) {
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(ConfigPushNotificationBase.this);
            // The cashier is read and the database is closed before any work is queued, so the
            // background job gets only the parcelled cashier and token and never this helper.
            MdlCashierInfo currCashier = Cashier_Constant.getCashierCurr(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

            // With no current cashier the new token is dropped here; it is not stored for later.
            if (currCashier != null) {
                Intent serviceToken = new Intent(this, DeviceDetailPushNotifyService.class);
                serviceToken.putExtra("DeviceDetailPushNotifyCashier", currCashier);
                serviceToken.putExtra("DeviceDetailPushNotifyToken", token);
                DeviceDetailPushNotifyService.enqueueWork(this, serviceToken);
            }
        }
    }

    /**
     * Data-only messages are only logged; a notification appears only when the message has a
     * notification part.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "onMessageReceived: " + message.getData().get("message_id"));
        RemoteMessage.Notification notification = message.getNotification();

        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                //Get ComponentName of the base Activity of the top task
                ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                // An empty task list leaves componentInfo null, and then this app's own package
                // name is used for the launch intent.
                ComponentName componentInfo = runningTasks.isEmpty() ? null : runningTasks.get(0).baseActivity;

                //Use the package's launch intent as the notification target
                Intent intent = getPackageManager().getLaunchIntentForPackage(componentInfo != null ? componentInfo.getPackageName() : getPackageName());

                // The message id is attached only when the data payload has one, so the opened
                // activity can tell which message was tapped.
                if (message.getData().get("message_id") != null) {
                    intent.putExtra("message_id", message.getData().get("message_id"));
                }

                // Request code 0 and the same launch intent give every notification one shared
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras, so older
                // notifications also carry the latest message_id.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Uri uriCustomSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.push_notification_channel))
                        .setContentTitle(notification.getTitle())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(getColor(R.color.colorPrimary))
                        .setColorized(true)
                        .setContentText(Html.fromHtml(notification.getBody(), Html.FROM_HTML_MODE_LEGACY))
                        .setSound(uriCustomSound)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setContentIntent(pendingIntent);

                // The builder already names the channel; this loop sets it again only when a
                // registered channel id matches ignoring case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Use the existing push notification channel, if registered
                    List<NotificationChannel> listChannel = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : listChannel) {
                        if (channel.getId().equalsIgnoreCase(getString(R.string.push_notification_channel))) {
                            builder.setChannelId(channel.getId());
                            break;
                        }
                    }
                }


                try {

                    // The id is the time of day as hours, minutes, seconds and milliseconds, e.g.
                    // 14:03:27.450 gives "140327450", parsed to 140327450. The largest, 235959999,
                    // still fits in an int, and only two messages in the same millisecond, or at
                    // the same clock time on another day, share an id and replace each other.
                    DateFormat DATE_FORMAT = new SimpleDateFormat("HHmmssSSS");
                    int id = Integer.parseInt(DATE_FORMAT.format(new Date()));
                    notificationManager.notify(id, builder.build());
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived: " + e);
                }
            }

        }

    }
}

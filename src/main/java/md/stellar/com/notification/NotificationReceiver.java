/*
 * Receives the alarm broadcasts that NotificationManager schedules and posts them as system
 * notifications. An alarm is shown only when its key still matches the one stored for its uid, so
 * alarms for rescheduled or removed uids produce nothing. It is also shown only when no foreground
 * process of the app is running. The posted notification opens the app's launch activity with the
 * Params payload attached, where NotificationManager.receiveNotification reads it back.
 */
package md.stellar.com.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import md.stellar.com.params.Params;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationPublisher";

    /**
     * NotificationManager writes these extra names into alarm intents and reads NOTIFICATION_DATA
     * back from launch intents, so both classes must use the same names.
     */
    public static String NOTIFICATION_UID = "notification-uid";
    public static String NOTIFICATION_KEY = "notification-key";
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_TEXT = "notification-text";
    public static String NOTIFICATION_DATA = "notification-data";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        android.app.NotificationManager manager =
                context.getSystemService(android.app.NotificationManager.class);

        if (manager == null) {
            return;
        }

        String uid = intent.getStringExtra(NOTIFICATION_UID);
        String key = intent.getStringExtra(NOTIFICATION_KEY);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String text = intent.getStringExtra(NOTIFICATION_TEXT);
        Params params = intent.getParcelableExtra(NOTIFICATION_DATA);

        // An intent without a uid or key is ignored.
        if (uid == null || key == null) {
            return;
        }

        // Only the most recently scheduled alarm for this uid is shown.
        NotificationStorage storage = new NotificationStorage(context);
        String storageKey = storage.get(uid);
        // A removed uid has a null stored key, which never equals the intent key, so cancelled
        // notifications are dropped here too.
        if (!key.equals(storageKey)) {
            return;
        }

        // The channel is created here as well, so it exists even when NotificationManager.onCreate
        // has not run in this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(context, "notification_channel_id", "default"),
                    getString(context, "notification_channel_name", "General"),
                    android.app.NotificationManager.IMPORTANCE_HIGH
            );

            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            manager.createNotificationChannel(channel);
        }

        Notification notification = getNotification(context, title, text, params);
        if (notification != null && !isAppInForeground(context)) {
            // The notification id is uid.hashCode(), so a later notification for the same uid
            // replaces the one on screen.
            manager.notify(uid.hashCode(), notification);
        }
    }

    private Notification getNotification(Context ctx, String title, String text, Params params) {
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back a running launch activity rather than stacking
        // another copy above it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The payload is attached only when there is one, and receiveNotification reads it under
        // the same extra name.
        if (params != null && !params.empty()) {
            launchIntent.putExtra(NOTIFICATION_DATA, params);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification uses the same
        // PendingIntent, whose extras are replaced by the most recently built one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ctx, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Icons are looked up by name among the mipmap resources; a missing one gives id 0.
        int smallIcon = getResource(ctx, "ic_notification_small", "mipmap");
        int largeIcon = getResource(ctx, "ic_notification_large", "mipmap");
        String channelId = NotificationReceiver.getString(ctx, "notification_channel_id", "default");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), largeIcon));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        builder.setColorized(false);

        return builder.build();
    }

    /**
     * True only when a running process named after the package has foreground importance; a null
     * process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as in NotificationManager: a missing resource or a failed lookup gives defValue.
     */
    private static String getString(Context ctx, String name, String defValue) {
        try {
            int id = getResource(ctx, name, "string");
            if (id > 0) {
                return ctx.getString(id);
            } else {
                return defValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defValue;
    }

    /**
     * Returns 0 for a missing resource and -1 only when the lookup throws.
     */
    private static int getResource(Context ctx, String name, String type) {
        try {
            return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }
}

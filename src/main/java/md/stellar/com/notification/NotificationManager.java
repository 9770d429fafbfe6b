/*
 * Schedules local notifications with AlarmManager, cancels them by uid or by uid prefix, and
 * passes FCM tokens and notification payloads to native code. Scheduling and removal are posted to
 * the main thread after 50 ms and run on the singleton created by init, so init must be called
 * first. Each scheduled alarm stores a fresh random key under its uid in NotificationStorage, and
 * NotificationReceiver compares that key when the alarm fires, so rescheduling or removing a uid
 * silences older alarms. onCreate sets up the channel, requests the FCM token and reads the launch
 * intent; onNewIntent handles intents that arrive later.
 */
package md.stellar.com.notification;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import md.stellar.com.appsflyer.AppsFlyer;
import md.stellar.com.logger.Logger;
import md.stellar.com.params.Params;
import md.stellar.com.utils.ThreadHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class NotificationManager {
    /**
     * The notification permission request uses this code, so its result arrives with it.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 8964;

    private static final String TAG = "NotificationManager";
    /**
     * Set once by init; the instance methods it exposes are reached only through this field.
     */
    private static NotificationManager mInstance = null;

    /**
     * The context argument is not kept.
     */
    private NotificationManager(Context ctx) {
    }

    /**
     * Later calls keep the first instance.
     */
    public static void init(Context ctx) {
        if (mInstance == null) {
            mInstance = new NotificationManager(ctx);
        }
    }

    public static void onCreate() {
        Activity activity = Cocos2dxHelper.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, a channel must exist before a notification can be posted. Its id and
            // name come from the string resources notification_channel_id and
            // notification_channel_name, or "default" and "General" when those are missing.
            NotificationChannel channel = new NotificationChannel(
                    getString(activity, "notification_channel_id", "default"),
                    getString(activity, "notification_channel_name", "General"),
                    android.app.NotificationManager.IMPORTANCE_HIGH
            );

            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            activity.getSystemService(android.app.NotificationManager.class)
                    .createNotificationChannel(channel);
        }

        // The token arrives asynchronously; on success it goes to receiveFCMToken, and on failure
        // it is only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                receiveFCMToken(token);
            } else {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            }
        });

        // A tap on a notification that launches the app puts its payload in the launch intent, so
        // that intent is read here at startup.
        receiveNotification(Cocos2dxHelper.getActivity().getIntent());
    }

    public static void onNewIntent(Intent intent) {
        receiveNotification(intent);
    }

    public static boolean isPermissionGranted() {
        Activity activity = Cocos2dxHelper.getActivity();

        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, this check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int perm = ActivityCompat.checkSelfPermission(activity, permission.POST_NOTIFICATIONS);
            if (perm != PERMISSION_GRANTED) {
                return false;
            }
        }

        // Exact alarm access is checked on API 31 and above. Both must be granted for true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (!manager.canScheduleExactAlarms()) {
                return false;
            }
        }

        return true;
    }

    public static void requestPermission() {
        Activity activity = Cocos2dxHelper.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(activity, permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {
                // Once the user has denied the permission and a rationale is due, no dialog is
                // shown and the denial is only logged; otherwise the system dialog opens and its
                // result comes back with REQUEST_PERMISSIONS_CODE.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.POST_NOTIFICATIONS)) {
                    Log.d(TAG, "Permission - POST_NOTIFICATIONS DENIED");
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission.POST_NOTIFICATIONS},
                            NotificationManager.REQUEST_PERMISSIONS_CODE);
                }
            }
        }

        // Exact alarm access is a special app access that no runtime prompt grants: the system
        // settings screen for this app asks the user for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (!manager.canScheduleExactAlarms()) {
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())));
            }
        }
    }

    public static void receiveFCMToken(String token) {
        // With no Cocos2dx context yet, the token is not passed on, for example when the FCM
        // service calls in before the game has started.
        if (Cocos2dxActivity.getContext() == null) {
            return;
        }

        Log.d(TAG, "FCM token: " + token);

        // A null or empty token is only logged and reaches neither AppsFlyer nor native code.
        if (token != null && !token.isEmpty()) {
            AppsFlyer.receiveFCMToken(token);
            onReceiveFCMToken(token);
        }
    }

    public static void setNotification(String uid, String title, String text, String payload, int delay) {
        // The payload is parsed as Params proto bytes, and delay is in seconds.
        ThreadHelper.runOnMainThread(50, () -> {
            Params params = Params.protoBytes(payload.getBytes());
            mInstance.setNotificationInternal(uid, title, text, params, delay);
        });
    }

    public static void removeNotification(String uid) {
        // The same 50 ms delay as setNotification, so a removal posted right after a set for the
        // same uid runs after it.
        ThreadHelper.runOnMainThread(50, () -> {
            mInstance.removeNotificationInternal(uid);
        });
    }

    /**
     * An empty prefix removes every stored uid.
     */
    public static void removeNotifications(String prefix) {
        ThreadHelper.runOnMainThread(50, () -> {
            mInstance.removeNotificationsInternal(prefix);
        });
    }

    public static void receiveNotification(Intent intent) {
        Log.d(TAG, "receiveNotification");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Params payload = new Params();
        for (String key : extras.keySet()) {
            // The NOTIFICATION_DATA extra is the Params that NotificationReceiver puts on the
            // launch intent. Extras named payload_ followed by a name are added with the
            // 8-character prefix stripped, so payload_level becomes level.
            if (key.equals(NotificationReceiver.NOTIFICATION_DATA)) {
                Params params = extras.getParcelable(NotificationReceiver.NOTIFICATION_DATA);
                payload.merge(params);
            } else if (key.startsWith("payload_")){
                payload.putString(key.substring(8), extras.getString(key));
            }
        }

        // Only a non-empty payload reaches native code, so a plain launch with no notification
        // extras sends nothing.
        if (!payload.empty()) {
            byte[] proto = payload.getProtoBytes();
            onReceiveNotification(proto);
        }
    }

    private void setNotificationInternal(String uid, String title, String text, Params params, int delay) {
        Log.d(TAG, "set_notice:" + uid + ", " + delay);

        Context activity = Cocos2dxActivity.getContext();
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationStorage storage = new NotificationStorage(activity);

        // A later schedule for the same uid overwrites this key, so the receiver ignores any alarm
        // still carrying this one.
        String key = UUID.randomUUID().toString();
        storage.put(uid, key);

        Intent notificationIntent = new Intent(activity, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_UID, uid);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_KEY, key);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TEXT, text);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_DATA, params);

        // Request code uid.hashCode() with FLAG_UPDATE_CURRENT: a second schedule for the same uid
        // matches the same PendingIntent, takes the new extras and replaces the earlier alarm. Two
        // uids with equal hash codes share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity,
                uid.hashCode(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The delay in seconds becomes an absolute wall-clock time in ms; 3600 gives now plus
        // 3,600,000 ms. The 1000L keeps the product in long range.
        long futureTime = System.currentTimeMillis() + delay * 1000L;

        try {
            // Exact alarms are used only on API 31 and above when the app may schedule them.
            // Otherwise the inexact set is used, and the system may deliver it late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureTime, pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, futureTime, pendingIntent);
            }
        } catch (Exception e) {
            // A scheduling failure is recorded in Crashlytics and not rethrown, so the stored key
            // stays with no alarm behind it.
            Logger.logException(e);
        }
    }

    private void removeNotificationInternal(String uid) {
        Log.d(TAG, "rem_notice:" + uid);

        Context activity = Cocos2dxActivity.getContext();
        NotificationStorage storage = new NotificationStorage(activity);
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // The stored key is removed first, so an alarm that fires anyway finds no matching key and
        // shows nothing.
        storage.remove(uid);

        // This intent has no extras but still matches the scheduled one, because PendingIntent
        // matching compares the component and request code, not extras.
        Intent notificationIntent = new Intent(activity, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity,
                uid.hashCode(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        manager.cancel(pendingIntent);
    }

    private void removeNotificationsInternal(String prefix) {
        Log.d(TAG, "rem_notice:" + prefix);

        Context activity = Cocos2dxActivity.getContext();
        NotificationStorage storage = new NotificationStorage(activity);
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // The stored keys are every uid scheduled and not yet removed.
        Set<String> uids = storage.getKeys();
        // Uids that do not start with the prefix are dropped from the set before the loop; prefix
        // daily_ keeps daily_1 and drops weekly_1.
        if (!prefix.isEmpty()) {
            Iterator<String> iter = uids.iterator();
            while (iter.hasNext()) {
                String uid = iter.next();
                if (!uid.startsWith(prefix)) {
                    iter.remove();
                }
            }
        }

        for (String uid : uids) {
            storage.remove(uid);

            Intent notificationIntent = new Intent(activity, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    uid.hashCode(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            manager.cancel(pendingIntent);
        }
    }

    /**
     * Looks up a string resource by name; a missing resource (id 0) or a failed lookup gives
     * defValue.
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
     * getIdentifier returns 0 when the resource does not exist; -1 comes back only when the lookup
     * throws.
     */
    private static int getResource(Context ctx, String name, String type) {
        try {
            return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Implemented in native code and receives each token that is not empty.
     */
    private native static void onReceiveFCMToken(String token);

    /**
     * Implemented in native code and receives the merged payload as Params proto bytes.
     */
    private native static void onReceiveNotification(byte[] proto);
}

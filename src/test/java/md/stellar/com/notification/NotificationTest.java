/*
 * Tests local and push notifications from end to end. setNotification stores an entry and
 * schedules an alarm; the alarm broadcast posts a notification only while the app is in the
 * background; and tapping the notification reopens AppActivity with the stored payload. Scheduling
 * and removal finish after the call returns, so the helpers wait for NotificationStorage to change
 * before they read alarms. Push token and message handling in NotificationService is covered too,
 * as is a permission that needs two grants.
 */
package md.stellar.com.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.lanridex.R;

import java.util.Collections;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import md.stellar.Apps;
import md.stellar.com.params.Params;
import md.stellar.src.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The fields read the shadowed services directly: storage is a second NotificationStorage over
     * the app context, alarms exposes the scheduled PendingIntents, and posted holds the posted
     * notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationStorage storage = new NotificationStorage(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager posted = shadowOf(app.getSystemService(android.app.NotificationManager.class));
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        controller = Apps.launch();
        // The app goes to the background, where alarms show notifications.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    /**
     * Schedules a notification for 3600 s ahead with a Params payload reward=gems, then waits
     * until the stored entry for uid differs from before; this also works when an existing uid is
     * scheduled again.
     */
    private void schedule(String uid, String title) throws InterruptedException {
        Params params = new Params();
        params.putString("reward", "gems");
        String before = storage.get(uid);
        NotificationManager.setNotification(uid, title, "Come back", new String(params.getProtoBytes()), 3600);
        Apps.await(() -> !Objects.equals(storage.get(uid), before));
    }

    /** The intent of the alarm scheduled last, as the alarm manager will deliver it. */
    private Intent lastAlarmIntent() {
        // The Intent copy constructor gives a separate copy of the saved intent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return new Intent(shadowOf(alarm.operation).getSavedIntent());
    }

    private void deliver(Intent alarmIntent) {
        // Idling the main looper lets the receiver run before the assertions.
        app.sendBroadcast(alarmIntent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsNotificationThatOpensTheGameWithItsPayload() throws Exception {
        long start = ShadowSystem.currentTimeMillis();
        schedule("daily", "Daily reward");
        // The alarm is due 3600 s after scheduling, that is start + 3,600,000 ms, within 1000 ms
        // to allow for the time the scheduling took.
        assertEquals(start + 3600 * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        deliver(lastAlarmIntent());

        // Notifications are posted with the uid's hashCode as their id.
        Notification notification = posted.getNotification("daily".hashCode());
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_notification_small, notification.getSmallIcon().getResId());
        assertEquals("game_events", notification.getChannelId());

        // The content intent targets AppActivity; handing it to newIntent with the extra
        // payload_source sends the stored payload to the native side, with source next to reward.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap.putExtra("payload_source", "push"));
        Params received = Params.protoBytes((byte[]) Apps.last("NotificationManager.onReceiveNotification")[0]);
        assertEquals("gems", received.getString("reward"));
        assertEquals("push", received.getString("source"));
    }

    @Test
    public void nothingIsPostedInTheForeground() throws Exception {
        // With the app's process marked as foreground, the alarm posts nothing.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null) {{
                    importance = IMPORTANCE_FOREGROUND;
                }}));
        schedule("daily", "Daily reward");
        deliver(lastAlarmIntent());
        assertEquals(0, posted.size());
    }

    @Test
    public void rescheduledAndRemovedAlarmsPostNothing() throws Exception {
        // Scheduling the same uid again makes the first alarm's intent stale: delivering it posts
        // nothing, while the newer one posts the title Second.
        schedule("daily", "First");
        Intent first = lastAlarmIntent();
        schedule("daily", "Second");
        deliver(first);
        assertEquals(0, posted.size());
        deliver(lastAlarmIntent());
        assertEquals("Second", posted.getNotification("daily".hashCode()).extras.getString(Notification.EXTRA_TITLE));

        // After removeNotification the entry and its alarm are gone; cancelAll clears what was
        // posted, and delivering the earlier intent by hand still posts nothing.
        Intent second = lastAlarmIntent();
        NotificationManager.removeNotification("daily");
        Apps.await(() -> storage.get("daily") == null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        deliver(second);
        assertEquals(0, posted.size());

        schedule("event_1", "A");
        schedule("event_2", "B");
        schedule("weekly", "C");
        // removeNotifications matches by prefix: event_ removes event_1 and event_2 and leaves
        // weekly and its alarm; an empty prefix removes all of them.
        NotificationManager.removeNotifications("event_");
        Apps.await(() -> storage.getKeys().size() == 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        NotificationManager.removeNotifications("");
        Apps.await(() -> storage.getKeys().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushTokenAndMessagesReachTheGame() {
        // onNewToken passes the token to the native side and to AppsFlyer as the uninstall token;
        // an empty token is not passed on.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onNewToken("push-token");
        assertEquals("push-token", Apps.last("NotificationManager.onReceiveFCMToken")[0]);
        assertEquals("push-token", AppsFlyerLib.getInstance().uninstallToken);
        int tokens = Apps.count("NotificationManager.onReceiveFCMToken");
        service.onNewToken("");
        assertEquals(tokens, Apps.count("NotificationManager.onReceiveFCMToken"));

        // A message with the af-uinstall-tracking key is not handled; an ordinary data message is.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("af-uinstall-tracking", "true")));
        assertTrue(service.handled.isEmpty());
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Hi")));
        assertEquals(1, service.handled.size());
    }

    @Test
    public void permissionNeedsBothGrantsAndAsksForEachMissingOne() {
        ShadowActivity activity = shadowOf(controller.get());
        // Both grants are needed; with exact alarms not allowed, requestPermission opens the
        // exact-alarm settings screen for this package instead of making a runtime request.
        shadowOf(app).grantPermissions(permission.POST_NOTIFICATIONS, permission.SCHEDULE_EXACT_ALARM);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(NotificationManager.isPermissionGranted());
        NotificationManager.requestPermission();
        assertNull(activity.getLastRequestedPermission());
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.lanridex", settings.getDataString());

        // With only POST_NOTIFICATIONS missing, a runtime request is made with
        // REQUEST_PERMISSIONS_CODE and no settings screen follows.
        shadowOf(app).denyPermissions(permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertFalse(NotificationManager.isPermissionGranted());
        NotificationManager.requestPermission();
        assertEquals(permission.POST_NOTIFICATIONS, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(NotificationManager.REQUEST_PERMISSIONS_CODE, activity.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.getNextStartedActivity().getAction());
        assertNull(activity.getNextStartedActivity());

        shadowOf(app).grantPermissions(permission.POST_NOTIFICATIONS);
        assertTrue(NotificationManager.isPermissionGranted());
    }
}

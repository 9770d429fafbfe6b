/*
 * Starts the app the way the manifest declares it and checks the startup work in one flow: the
 * application class, a launch intent with a payload extra, the notification channel created during
 * setup, and the push token and launch payload sent to the native side. It also checks the display
 * cutout mode and back-button handling. Robolectric runs the test, so the system services are
 * shadows.
 */
package md.stellar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import md.stellar.com.params.Params;
import md.stellar.src.AppActivity;
import md.stellar.src.Application;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        // An extra named payload_level is expected to reach the native side as a proto field named
        // level, so the payload_ prefix does not survive.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("payload_level", "7");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();

        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("game_events");
        assertEquals("Game events", channel.getName());

        assertNotNull(Apps.last("NotificationManager.onReceiveFCMToken")[0]);
        byte[] proto = (byte[]) Apps.last("NotificationManager.onReceiveNotification")[0];
        assertEquals("7", Params.protoBytes(proto).getString("level"));

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // A back press must leave the activity running rather than finishing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}

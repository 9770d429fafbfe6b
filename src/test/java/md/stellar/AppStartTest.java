package md.stellar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.content.Intent;


import com.lanridex.nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import md.stellar.com.params.Params;
import md.stellar.src.AppActivity;
import md.stellar.src.Application;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("payload_level", "7");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        AppActivity activity = controller.get();

        android.app.NotificationManager manager = activity.getSystemService(android.app.NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("game_events");
        assertEquals("Game events", channel.getName());

        assertFalse(NativeSide.argsOf("NotificationManager.onReceiveFCMToken").isEmpty());
        byte[] proto = (byte[]) NativeSide.argsOf("NotificationManager.onReceiveNotification").get(0)[0];
        assertEquals("7", Params.protoBytes(proto).getString("level"));

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}

/*
 * Runs the device-facing helpers against Robolectric's shadowed Android services: key-value
 * storage, app and device facts, system actions (URL, clipboard, vibration, orientation),
 * connectivity monitoring, thread dispatch and Params serialisation. Each test launches
 * AppActivity first, so the helpers work with a running app. The shadows are then changed to set
 * up each case and to read back what the helpers did.
 */
package md.stellar.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import md.stellar.Apps;
import md.stellar.com.keychain.Keychain;
import md.stellar.com.network.NetworkMonitor;
import md.stellar.com.params.Params;
import md.stellar.com.utils.ThreadHelper;
import md.stellar.src.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Apps.launch().get();
    }

    @Test
    public void storageKeepsValues() {
        // Keychain returns the stored value, or the caller's default when the key was never set.
        Keychain.setValue("session", "abc");
        assertEquals("abc", Keychain.getValue("session", ""));
        assertEquals("none", Keychain.getValue("missing", "none"));

        // Shared preferences are addressed by file name and key; after a removal the caller's
        // default comes back.
        SystemUtils.putSharedPreference("game", "level", "5");
        assertEquals("5", SystemUtils.getSharedPreference("game", "level", "1"));
        SystemUtils.removeSharedPreference("game", "level");
        assertEquals("1", SystemUtils.getSharedPreference("game", "level", "1"));
    }

    @Test
    public void factsDescribeAppAndDevice() throws Exception {
        // This one case is fixed by the test: version name 2.3.1-beta is reported as 2.3.1.1.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.lanridex").versionName = "2.3.1-beta";
        assertEquals("2.3.1.1", SystemUtils.getAppVersion());
        assertEquals("Game", SystemUtils.getApplicationName(activity));
        assertEquals("com.lanridex", SystemUtils.getBundleIdentifier());
        assertEquals(Locale.getDefault().getLanguage(), SystemUtils.getLocale());

        // With model Acme X1 the manufacturer is not repeated, and with model X1 DeviceUtils puts
        // Acme in front; both results read Acme X1 followed by a part in parentheses.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        assertTrue(SystemUtils.getDeviceInfo().startsWith("Acme X1 ("));
        ShadowBuild.setModel("X1");
        assertTrue(DeviceUtils.getInfo().startsWith("Acme X1 ("));

        // 4 << 30 bytes is 4 GiB, and getMemory reports it as 4096, so the result is in MiB (bytes
        // >> 20).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(4096, DeviceUtils.getMemory());
        // In this environment the average CPU frequency is 0 and the insets are four zeros.
        assertEquals(0, DeviceUtils.getAverageCpuFrequency());
        assertArrayEquals(new int[4], SystemUtils.getBoundsInset());
    }

    @Test
    public void actionsReachTheSystem() throws Exception {
        // openURL returns true, and after the main looper runs there is a VIEW intent with the URL
        // as its data.
        assertTrue(SystemUtils.openURL("https://example.com/news"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The clipboard write is not there at once, so the test waits, with the looper idling,
        // until a primary clip appears.
        SystemUtils.copyToClipboard("user-42");
        Apps.await(clipboard::hasPrimaryClip);
        assertEquals("user-42", clipboard.getPrimaryClip().getItemAt(0).getText());

        // The vibration argument is read as seconds: 0.25 becomes 250 ms.
        SystemUtils.setVibrate(0.25f);
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The switch to landscape returns true; a portrait request right after is expected to
        // return false.
        assertTrue(SystemUtils.changeOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(SystemUtils.changeOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    @Test
    public void networkMonitorFollowsConnectivity() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // isOnline follows the active network info; setting it to null makes the device offline.
        assertTrue(NetworkMonitor.isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkMonitor.isOnline());

        // Counts are compared with the count taken at this point, because startup may already have
        // recorded calls. After startMonitor the first broadcast is expected to add no callback
        // and the second to add one.
        int changes = Apps.count("NetworkMonitor.onConnectionChanged");
        NetworkMonitor.startMonitor();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes, Apps.count("NetworkMonitor.onConnectionChanged"));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes + 1, Apps.count("NetworkMonitor.onConnectionChanged"));

        // After stopMonitor, broadcasts no longer reach the native side.
        NetworkMonitor.stopMonitor();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes + 1, Apps.count("NetworkMonitor.onConnectionChanged"));
    }

    @Test
    public void threadHelperRunsTasksWhereAsked() throws Exception {
        Thread main = Looper.getMainLooper().getThread();
        AtomicReference<Thread> onMain = new AtomicReference<>();
        // The 20 ms delayed task must run on the main looper's thread; await keeps idling that
        // looper until the task has run.
        ThreadHelper.runOnMainThread(20, () -> onMain.set(Thread.currentThread()));
        Apps.await(() -> onMain.get() != null);
        assertSame(main, onMain.get());

        // Both the GL-thread path and the new-thread path must run the task off the main thread; a
        // latch waits for it because the main looper plays no part.
        for (boolean gl : new boolean[]{false, true}) {
            CountDownLatch ran = new CountDownLatch(1);
            AtomicReference<Thread> on = new AtomicReference<>();
            Runnable task = () -> {
                on.set(Thread.currentThread());
                ran.countDown();
            };
            if (gl)
                ThreadHelper.runOnGLThread(0, task);
            else
                ThreadHelper.runOnNewThread(0, task);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertNotSame(main, on.get());
        }
        // A null task with zero delay must not throw.
        ThreadHelper.runOnNewThread(0, null);
    }

    @Test
    public void paramsRoundTripThroughProtoAndParcel() {
        Params params = new Params();
        params.putBool("won", true);
        params.putLong("level", 12);
        params.putDouble("score", 2.5);
        params.putString("mode", "arena");

        // The parcel is rewound to position 0 after writing, so CREATOR reads from the start.
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Both copies, one from proto bytes and one from the parcel, must keep all four entries
        // with their types and values.
        for (Params copy : new Params[]{Params.protoBytes(params.getProtoBytes()), Params.CREATOR.createFromParcel(parcel)}) {
            assertEquals(4, copy.size());
            assertEquals(Params.Type.Bool, copy.getType("won"));
            assertTrue(copy.getBoolean("won"));
            assertEquals(12, copy.getLong("level"));
            assertEquals(2.5, copy.getDouble("score"), 0);
            assertEquals(Params.Type.String, copy.getType("mode"));
            assertEquals("arena", copy.getString("mode"));
        }
        // Bytes that do not parse as a Params proto give an empty Params rather than an exception.
        assertTrue(Params.protoBytes(new byte[]{(byte) 0xff, 0x01}).empty());
    }
}

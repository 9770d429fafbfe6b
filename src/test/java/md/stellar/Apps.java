package md.stellar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanridex.nativeside.NativeSide;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import md.stellar.src.AppActivity;

/** Starts the app's activity as Android does, and reads what reached the native side. */
public final class Apps {
    public static ActivityController<AppActivity> launch() {
        return Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** The arguments of the latest native call of that name, or null. */
    public static Object[] last(String name) {
        List<Object[]> calls = NativeSide.argsOf(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public static int count(String name) {
        return NativeSide.argsOf(name).size();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Apps() {
    }
}

/*
 * Runs a task after an optional delay on the UI thread, on the Cocos2d-x GL thread, or on a worker
 * thread. Each call starts one new ThreadRunnable, which sleeps for the delay and then runs the
 * task or posts it onward.
 */
package md.stellar.com.utils;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ThreadHelper {
    private static final String TAG = "ThreadUtils";

    public static void runOnMainThread(int delayMilSec, Runnable runnable) {
        // A null task starts no thread at all.
        if (runnable == null) {
            return;
        }

        new ThreadRunnable(() -> {
            try {
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnUiThread(runnable);
            }
            catch (Exception e) {
                // A failure to post, such as a context that is not a Cocos2dxActivity, is only
                // logged, and the task never runs.
                Log.d(TAG, "runOnMainThread failed.", e);
            }
        }, delayMilSec).start();
    }

    public static void runOnGLThread(int delayMilSec, Runnable runnable) {
        if (runnable == null) {
            return;
        }

        new ThreadRunnable(() -> {
            try {
                Cocos2dxHelper.runOnGLThread(runnable);
            }
            catch (Exception e) {
                Log.d(TAG, "runOnGLThread failed.", e);
            }
        }, delayMilSec).start();
    }

    public static void runOnNewThread(int delayMilSec, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        new ThreadRunnable(runnable, delayMilSec).start();
    }

    private ThreadHelper() {
    }
}

/*
 * Reports whether the device has a connected network and, between startMonitor and stopMonitor,
 * forwards connectivity-change broadcasts to native code through onConnectionChanged. The filter,
 * receiver and init flag are static, so one receiver object is shared by every start and stop.
 * startMonitor must come before stopMonitor, since unregistering a receiver that is not registered
 * throws IllegalArgumentException.
 */
package md.stellar.com.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    public static boolean isOnline() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Online only when an active network exists and is both available and connected; no
            // active network gives false.
            return info != null && info.isAvailable() && info.isConnected();
        } else {
            Log.w(TAG, "ConnectivityManager was null");
        }
        return false;
    }

    public static void startMonitor() {
        Context ctx = Cocos2dxActivity.getContext();
        if (ctx != null) {
            init = false;
            ctx.registerReceiver(receiver, filter);
        }
    }

    public static void stopMonitor() {
        Context ctx = Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.unregisterReceiver(receiver);
        }
    }

    /**
     * Returns null while the Cocos2dx context is not yet set, and isOnline then reports offline.
     */
    private static ConnectivityManager getConnectivityManager() {
        ConnectivityManager manager = null;
        Context activity = Cocos2dxActivity.getContext();
        if (activity != null) {
            manager =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {
            Log.w(TAG, "Activity is null when trying to retrieve the connectivity service");
        }

        return manager;
    }

    private static final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // Reset by startMonitor, so the first broadcast after each registration is skipped.
    private static boolean init = false;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast arrives right after registering and is skipped.
            if (!init) {
                init = true;
                return;
            }

            // The filter admits only CONNECTIVITY_ACTION, so this check matches each broadcast
            // that gets past the first-call skip.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectionChanged();
            }
        }
    };

    /**
     * Implemented in native code; it carries no state, so isOnline can be called to read the
     * current connectivity.
     */
    private native static void onConnectionChanged();
}

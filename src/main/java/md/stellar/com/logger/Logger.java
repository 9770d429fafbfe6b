/*
 * Sends log messages to logcat and, at the critical, warning and error levels, also to Firebase
 * Crashlytics; the verbose, debug and info levels all go to logcat at info priority. User
 * properties arrive as Params proto bytes and become the Crashlytics user id and custom keys.
 */
package md.stellar.com.logger;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import md.stellar.com.params.Params;

public class Logger {
    public static void logVerbose(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logCritical(String tag, String message) {
        Log.i(tag, message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);

        // The Throwable gets one made-up stack frame whose method and file names are the tag, so
        // the recorded error points at the tag rather than at this method.
        Throwable exception = new Throwable(message);
        exception.setStackTrace(new StackTraceElement[] { new StackTraceElement("Logger", tag, tag, 0) });
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public static void setUserProperties(String userProps) {
        Params props = Params.protoBytes(userProps.getBytes());
        for (String key: props.getKeys()) {
            // The user_id key sets the Crashlytics user id; every other key becomes a custom key
            // with its string value.
            if (key.equals("user_id")) {
                FirebaseCrashlytics.getInstance().setUserId(props.getString(key));
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey(key, props.getString(key));
            }
        }
    }

    public static void logException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}

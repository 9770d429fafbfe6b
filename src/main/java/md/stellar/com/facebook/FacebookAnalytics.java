/*
 * Logs app events through Facebook's AppEventsLogger. `init` creates the logger from a Context.
 * `logEvent` decodes a Params payload and copies its boolean, long, double and string entries into
 * a Bundle, then sends that Bundle with the event name.
 */
package md.stellar.com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Set;

import md.stellar.com.params.Params;

public class FacebookAnalytics {
    private static final String TAG = "FacebookAnalytics";
    private static AppEventsLogger logger;

    public static void init(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    public static void logEvent(String eventName, String encodedParams) {
        Params params = Params.protoBytes(encodedParams.getBytes());
        Bundle bundle = new Bundle();
        Set<String> keys = params.getKeys();
        for (String key : keys) {
            switch (params.getType(key)) {
                case Bool:
                    bundle.putBoolean(key, params.getBoolean(key));
                    break;
                case Long:
                    bundle.putLong(key, params.getLong(key));
                    break;
                case Double:
                    bundle.putDouble(key, params.getDouble(key));
                    break;
                case String:
                    bundle.putString(key, params.getString(key));
                    break;
            }
        }
        // Events logged before `init` are still decoded but then dropped, because the logger is
        // null.
        if (logger != null)
            logger.logEvent(eventName, bundle);
    }
}

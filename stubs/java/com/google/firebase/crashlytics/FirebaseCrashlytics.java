/*
 * Stand-in for Firebase Crashlytics, a crash-report service that is not served here: it keeps and logs
 * what it is given instead of sending reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public final Map<String, String> customKeys = new HashMap<>();
    public String userId;

    /**
     * Works without Firebase being initialized, unlike Crashlytics, whose getInstance then throws.
     */
    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "recordException: " + throwable);
        // A null throwable is kept here too, while Crashlytics ignores it with a warning.
        exceptions.add(throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "setUserId: " + identifier);
        userId = identifier;
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey: " + key + "=" + value);
        customKeys.put(key, value);
    }
}

/*
 * Stand-in for the AppsFlyer SDK, an attribution service that no registry here serves. It keeps and logs
 * what it is given, and start reports the conversion data that is known without the attribution server:
 * whether this is the first launch and when the app was installed, from state it keeps in preferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    public boolean debugLog;
    public boolean tcfDataCollection;
    public String customerUserId;
    public String uninstallToken;
    public final Map<String, Map<String, Object>> events = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init: " + key);
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /**
     * This calls the listener before returning, with only is_first_launch and install_time kept in
     * preferences: the first start stores install_time, so later starts report false. The SDK
     * fetches conversion data from its server instead.
     */
    public void start(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean firstLaunch = !prefs.contains("install_time");
        if (firstLaunch)
            prefs.edit().putLong("install_time", System.currentTimeMillis()).apply();
        Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("is_first_launch", firstLaunch);
        conversionData.put("install_time", prefs.getLong("install_time", 0));
        Log.i(TAG, "start: " + conversionData);
        if (conversionListener != null)
            conversionListener.onConversionDataSuccess(conversionData);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("uid"))
            prefs.edit().putString("uid", System.currentTimeMillis() + "-" + UUID.randomUUID()).apply();
        return prefs.getString("uid", null);
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void enableTCFDataCollection(boolean enabled) {
        tcfDataCollection = enabled;
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId: " + id);
        customerUserId = id;
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken: " + token);
        uninstallToken = token;
    }

    /**
     * Nothing is sent, and events keeps only the last values for each event name.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent: " + eventName + " " + eventValues);
        events.put(eventName, eventValues);
    }
}

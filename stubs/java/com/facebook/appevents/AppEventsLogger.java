/* Stand-in for the Facebook SDK's app events, an analytics service that is not rebuilt: it keeps and logs each event. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", "logEvent: " + eventName + " " + parameters);
        events.add(new Pair<>(eventName, parameters));
    }
}

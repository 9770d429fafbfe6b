/*
 * Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging): the defaults do nothing but keep
 * each message that reaches the default handling in handled.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessagingService extends Service {
    public final List<RemoteMessage> handled = new ArrayList<>();

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
        handled.add(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

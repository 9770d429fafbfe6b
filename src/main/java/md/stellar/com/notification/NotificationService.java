/*
 * Receives FCM callbacks: a new token goes to NotificationManager.receiveFCMToken, and a message
 * whose data holds the af-uinstall-tracking key skips the default handling, which every other
 * message gets.
 */
package md.stellar.com.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {
    private static final String TAG = "NotificationService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken");
        NotificationManager.receiveFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");

        if (!message.getData().containsKey("af-uinstall-tracking")) {
            super.onMessageReceived(message);
        }
    }
}

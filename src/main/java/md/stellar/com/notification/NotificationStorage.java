/*
 * Persists a map from notification uid to the key of its latest scheduled alarm in the private
 * shared-preferences file notification_storage. Each instance holds only a context, and all
 * instances share that file, so keys written by NotificationManager are the ones
 * NotificationReceiver compares. With a null context, put, remove and clear do nothing and getKeys
 * returns an empty set.
 */
package md.stellar.com.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

public class NotificationStorage {
    private static final String STORAGE_KEY = "notification_storage";
    private static final String TAG = "NotificationStorage";

    private Context mContext;

    public NotificationStorage(Context ctx) {
        mContext = ctx;
    }

    /**
     * Opens the file on every call rather than caching it; returns null when no context was given.
     */
    private SharedPreferences getStorage() {
        if (mContext != null) {
            return mContext.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
        }

        return null;
    }

    public void put(String key, String val) {
        SharedPreferences storage = getStorage();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            editor.putString(key, val);
            // apply writes to disk in the background, but a get right after already sees the new
            // value.
            editor.apply();
        }
    }

    /**
     * Returns null when the uid has no entry. When the stored value is not a String, getString
     * throws ClassCastException and the fallback returns the value's toString instead.
     */
    public String get(String key) {
        SharedPreferences storage = getStorage();
        try {
            return storage.getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storage.getAll().get(key).toString();
    }

    public Set<String> getKeys() {
        SharedPreferences storage = getStorage();
        if (storage != null) {
            // The set holds every uid that has an entry, whatever the type of its value.
            return storage.getAll().keySet();
        }
        return Collections.emptySet();
    }

    public void remove(String key) {
        SharedPreferences storage = getStorage();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Removes every uid entry, so every alarm still pending afterwards fails the receiver's key
     * check.
     */
    public void clear () {
        SharedPreferences storage = getStorage();
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            editor.clear();
            editor.apply();
        }
    }
}

/*
 * Stores and reads string values by key in a private shared-preferences file named keychain.data,
 * opened from the Cocos2dx activity context on every call.
 */
package md.stellar.com.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Keychain {
    private static final String LOG_TAG = "Keychain";
    private static final String PREFS_FILE = "keychain.data";

    public static void setValue(String key, String value) {
        SharedPreferences.Editor editor =
                Cocos2dxActivity.getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but getValue called right after already sees the
        // new value.
        editor.apply();
    }

    public static String getValue(String key, String defValue) {
        SharedPreferences prefs =
                Cocos2dxActivity.getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }
}

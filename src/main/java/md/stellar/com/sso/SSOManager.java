/*
 * Gives one entry point for activity results and lifecycle hooks across both sign-in providers;
 * the lifecycle and init hooks have empty bodies.
 */
package md.stellar.com.sso;

import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class SSOManager {

    private static final String TAG = "SSOManager";

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The || short-circuits, so Google sees the result only when Facebook did not claim it.
        return SSOFacebook.onActivityResult(requestCode, resultCode, data)
                || SSOGoogle.onActivityResult(requestCode, resultCode, data);
    }

    public static void onCreate() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }

    public static void init(Context context) {
    }
}

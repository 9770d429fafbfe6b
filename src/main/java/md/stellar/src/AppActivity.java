/*
 * Cocos2d-x game activity that passes lifecycle events to the in-app purchase store, notifications
 * and the sign-in manager. Only the task's root instance does the extra setup in onCreate, so a
 * second copy started on top stops after the base setup. The back button is swallowed.
 */
package md.stellar.src;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import md.stellar.com.iap.IAPStore;
import md.stellar.com.notification.NotificationManager;
import md.stellar.com.sso.SSOManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // Only the root task instance continues initialization
        if (!isTaskRoot()) {
            return;
        }

        // Display cutout modes exist from Android P onward; the short-edges mode lets the game
        // draw into the cutout on the screen's short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Not reached by non-root instances, so notification setup runs only for the root
        // activity.
        NotificationManager.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NotificationManager.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IAPStore.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IAPStore.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data
    ) {
        // When the sign-in manager reports that it handled the result, the base class never sees
        // it; any other request falls through to the base class.
        if (SSOManager.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back button is ignored
    }
}

/*
 * Thin static wrappers that build a NotificationChannel from its id, name and importance, and set
 * a window's display-cutout layout mode on given LayoutParams.
 */
package md.stellar.com;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void setLayoutInDisplayCutoutMode(final WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}

/*
 * Static helpers around the running Cocos2dx activity: vibration, opening URLs, string
 * SharedPreferences, clipboard, locale and device strings, display-cutout insets, orientation
 * correction, app name, version and signature hashes, and a logcat dump. Many methods fetch the
 * context from Cocos2dxActivity.getContext() at call time, so they need the activity to exist when
 * called. openURL posts its work to the UI thread and returns before the browser intent runs.
 */
package md.stellar.com;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.stellar.com.utils.ThreadHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    public static void setVibrate(float seconds) {
        try {
            Vibrator v = (Vibrator) Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Seconds become whole milliseconds by truncation, e.g. 0.25 gives 250 and 0.0009
                // gives 0; errors are only logged.
                v.vibrate((int) (seconds * 1000));
            }
        } catch (Exception e) {
            Log.e(TAG, "Vibrate failed", e);
        }
    }

    public static boolean openURL(String url) {
        try {
            Log.d(TAG, String.format("openURL('%s')", url));
            Activity activity = (Activity) Cocos2dxActivity.getContext();
            // The intent is started on the UI thread; a failure there is only logged, since the
            // method has already returned.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(browserIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "goToUrl failed", e);
                    }
                }
            });

            // true means the work was posted, not that a browser opened.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "goToUrl failed", e);
            return false;
        }
    }

    public static String getSharedPreference(String file, String key, String def) {
        Context context = Cocos2dxActivity.getContext();
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        String ret = "";
        try {
            // A missing key yields def; if reading throws, for example when the key holds a
            // non-string value, the result is "" instead of def.
            ret = prefs.getString(key, def);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static void putSharedPreference(String file, String key, String data) {
        Context context = Cocos2dxActivity.getContext();
        try {
            SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, data);
            // commit writes synchronously on the calling thread, so the value is stored when this
            // returns; failures are only printed.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void removeSharedPreference(String file, String key) {
        Context context = Cocos2dxActivity.getContext();
        try {
            SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit blocks here just as in putSharedPreference; removing an absent key leaves the
            // file unchanged.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getBundleIdentifier() {
        return SystemUtils.getPackageName(Cocos2dxActivity.getContext());
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String fullModel;
        // Same Build-based format as DeviceUtils.getInfo: the manufacturer is prefixed only when
        // the model does not already start with it, case-sensitively.
        if (model.startsWith(manufacturer)) {
            fullModel = model;
        } else {
            fullModel = manufacturer + " " + model;
        }
        return fullModel + " (" + androidVersion + ")";
    }

    public static void setBadgeNumber(int number) {
    }

    public static String getFreeMemory() {
        // Not implemented; always returns an empty string.
        return "";
    }

    public static void copyToClipboard(String text) {
        // The clip carries the fixed label "User id"; the activity is looked up when the posted
        // task runs, not when this is called.
        ThreadHelper.runOnMainThread(0, () -> {
            Activity activity = Cocos2dxHelper.getActivity();
            ClipboardManager clipboardManager = activity.getSystemService(ClipboardManager.class);
            ClipData clipData = ClipData.newPlainText("User id", text);
            clipboardManager.setPrimaryClip(clipData);
        });
    }

    public static String readSystemLogs() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the buffer and exits so readLine reaches end of stream, -t 2000 keeps the
            // last 2000 lines, and -v threadtime adds time and thread ids.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 2000");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(lineSeparator);
            }
            bufferedReader.close();
        } catch (Exception e) {
            // ignore
        }
        // On any error the text read so far, possibly empty, is returned.
        return log.toString();
    }

    public static int[] getBoundsInset() {
        // Order is left, right, top, bottom; all stay 0 below API 28, without a cutout, or when it
        // has no bounding rects.
        int[] ret = {0, 0, 0, 0};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = (Activity) Cocos2dxActivity.getContext();
            // getRootWindowInsets is non-null only once the decor view is attached, so this
            // expects a shown window.
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() != 0) {
                    ret[0] = displayCutout.getSafeInsetLeft();
                    ret[1] = displayCutout.getSafeInsetRight();
                    ret[2] = displayCutout.getSafeInsetTop();
                    ret[3] = displayCutout.getSafeInsetBottom();
                }
            }
        }
        return ret;
    }

    public static boolean changeOrientation(Activity activity, int orientation) {
        try {
            final Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            // Orientation is requested only when the current display size contradicts it, e.g. a
            // portrait request while the display is 1920x1080; if it already matches, or the value
            // is another constant, nothing changes and false is returned.
            if ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) &&
                    size.x > size.y) {
                Log.w(TAG, "DialogUtils - oops. Wrong screen orientation detected!");
                activity.setRequestedOrientation(orientation);
                return true;
            }
            if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) &&
                    size.x < size.y) {
                Log.w(TAG, "DialogUtils - oops. Wrong screen orientation detected!");
                activity.setRequestedOrientation(orientation);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "DialogUtils.forceScreenOrientation failed. %s", e);
        }
        return false;
    }

    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        // labelRes 0 means the label was given as literal text, so nonLocalizedLabel is used
        // instead of a string resource.
        return stringId == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void printHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    getPackageName(context),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The "SHA" algorithm name selects SHA-1; the digest is over the raw signature
                // bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline. One hash is logged per signature.
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }
    }

    public static String getAppVersion() {
        try {
            Context context = Cocos2dxActivity.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String version = pInfo.versionName;

            Pattern p = Pattern.compile("^([\\d.]+)");
            Matcher m = p.matcher(version);
            if (m.find()) {
                version = m.group(1);
            }
            return version + "." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails.
        return "1.0.0";
    }
}

/*
 * Bridges the app to the AppsFlyer SDK. `init` sets debug logging from the current environment and
 * registers a conversion listener, then enables TCF data collection, builds a Google Play purchase
 * client and starts the SDK. Successful conversion data is reduced to its non-empty string values
 * and handed to native code as serialized Params bytes. The other static methods forward tokens,
 * user IDs and events to the SDK. Those that need a Context skip the SDK call, or return an empty
 * string, until `init` has stored one, so `init` must run first.
 */
package md.stellar.com.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import md.stellar.com.params.Params;
import md.stellar.com.utils.Environment;

public class AppsFlyer {
    private static final String LOG_TAG = "AppsFlyer";

    /**
     * Implemented in native code; receives the conversion data as the bytes produced by
     * `Params.getProtoBytes`.
     */
    private static native void onConversionData(byte[] data);

    /**
     * Set by `init`; until then every method that checks it skips its SDK call.
     */
    private static Context mContext;
    private static boolean mAcceptConsent;
    private static PurchaseClient mPurchaseClient;


    public static void init(Context context) {
        mContext = context;
        Environment environment = Environment.getCurrent();
        // Debug logging is on only when the environment is DEVELOPMENT; `enableDebugLog` can still
        // force it on afterwards.
        AppsFlyerLib.getInstance().setDebugLog(environment == Environment.DEVELOPMENT);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                Params conversionData = new Params();
                for (String key : map.keySet()) {
                    // `Objects.toString` turns a null value into the text "null", so only values
                    // whose string form is empty are dropped by the check below.
                    String value = Objects.toString(map.get(key));
                    if (!value.isEmpty())
                        conversionData.putString(key, value);
                }
                // Native code is called only if at least one key survived the filter, so a map of
                // empty values produces no callback.
                if (!conversionData.empty()) {
                    AppsFlyer.onConversionData(conversionData.getProtoBytes());
                }
            }

            @Override
            public void onConversionDataFail(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        }, mContext);

        AppsFlyerLib.getInstance().enableTCFDataCollection(true); // GDPR
        mPurchaseClient = new PurchaseClient.Builder(mContext, Store.GOOGLE)
                .autoLogInApps(true).setSandbox(environment == Environment.DEVELOPMENT).build();
        AppsFlyerLib.getInstance().start(mContext);
        // The purchase client is built before the SDK starts and begins observing transactions
        // only after `start`.
        if (mPurchaseClient != null)
            mPurchaseClient.startObservingTransactions();
    }

    public static void receiveFCMToken(String token) {
        if (mContext != null)
            AppsFlyerLib.getInstance().updateServerUninstallToken(mContext, token);
    }

    /**
     * Returns an empty string instead of calling the SDK when `init` has not run.
     */
    public static String getAppsFlyerUID() {
        if (mContext != null)
            return AppsFlyerLib.getInstance().getAppsFlyerUID(mContext);
        return "";
    }

    public static void setCustomerUID(String customerUserId) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    public static void acceptConsent() {
        mAcceptConsent = true;
    }

    public static void logEvent(String eventName, String encodedParams) {
        // The string is turned into bytes with the platform default charset and decoded as Params.
        // Keys whose type is none of the four cases below are left out of the map sent to the SDK.
        Params params = Params.protoBytes(encodedParams.getBytes());
        Map<String, Object> values = new HashMap<>();
        Set<String> keys = params.getKeys();
        for (String key : keys) {
            switch (params.getType(key)) {
                case Bool:
                    values.put(key, params.getBoolean(key));
                    break;
                case Long:
                    values.put(key, params.getLong(key));
                    break;
                case Double:
                    values.put(key, params.getDouble(key));
                    break;
                case String:
                    values.put(key, params.getString(key));
                    break;
            }
        }
        logEvent(eventName, values);
    }

    /**
     * Events logged before `init` are dropped, because the SDK call needs the stored Context.
     */
    public static void logEvent(String eventName, Map<String, Object> eventValues) {
        if (mContext != null)
            AppsFlyerLib.getInstance().logEvent(mContext, eventName, eventValues);
    }

    public static void enableDebugLog() {
        AppsFlyerLib.getInstance().setDebugLog(true);
    }
}

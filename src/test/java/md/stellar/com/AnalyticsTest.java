/*
 * Checks that the analytics and logging wrappers pass events on to the SDK test doubles with their
 * values still typed, reading what the fakes recorded in their public fields. Events go in as the
 * string form of a Params proto, so each test builds its parameters through Params and
 * getProtoBytes. The runner's app startup is expected to have set up AppsFlyer for the development
 * environment already.
 */
package md.stellar.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.PurchaseClient;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import md.stellar.Apps;
import md.stellar.com.appsflyer.AppsFlyer;
import md.stellar.com.facebook.FacebookAnalytics;
import md.stellar.com.logger.Logger;
import md.stellar.com.params.Params;
import md.stellar.com.utils.Environment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Puts in one value of each Params type, so the assertions can check that each type survives
     * the string round trip: won stays Boolean, level becomes a Long (12L, not an Integer) and
     * score a Double.
     */
    private static String typedParams() {
        Params params = new Params();
        params.putBool("won", true);
        params.putLong("level", 12);
        params.putDouble("score", 2.5);
        params.putString("mode", "arena");
        return new String(params.getProtoBytes());
    }

    @Test
    public void appStartInitialisesAppsFlyerForTheEnvironment() {
        // The development environment turns on SDK debug logging and purchase sandbox mode; an
        // unknown environment name gives null rather than a fallback.
        assertEquals(Environment.DEVELOPMENT, Environment.getCurrent());
        assertNull(Environment.fromString("unknown"));
        assertTrue(AppsFlyerLib.getInstance().debugLog);
        assertTrue(PurchaseClient.observing.sandbox);
        // Conversion data arrives as proto bytes; a first launch reports is_first_launch as the
        // string true, along with a non-empty install time.
        Params conversion = Params.protoBytes((byte[]) Apps.last("AppsFlyer.onConversionData")[0]);
        assertEquals("true", conversion.getString("is_first_launch"));
        assertFalse(conversion.getString("install_time").isEmpty());
    }

    @Test
    public void appsFlyerKeepsTypedEventsUidAndUninstallToken() {
        AppsFlyer.logEvent("match_end", typedParams());
        Map<String, Object> values = AppsFlyerLib.getInstance().events.get("match_end");
        assertEquals(true, values.get("won"));
        assertEquals(12L, values.get("level"));
        assertEquals(2.5, values.get("score"));
        assertEquals("arena", values.get("mode"));

        // The UID must be non-empty and the same on a second read.
        String uid = AppsFlyer.getAppsFlyerUID();
        assertFalse(uid.isEmpty());
        assertEquals(uid, AppsFlyer.getAppsFlyerUID());
        AppsFlyer.receiveFCMToken("fcm-1");
        assertEquals("fcm-1", AppsFlyerLib.getInstance().uninstallToken);
    }

    @Test
    public void facebookAnalyticsLogsTypedBundle() {
        FacebookAnalytics.logEvent("match_end", typedParams());
        // events is a list of pairs, and the second element of the latest pair is the parameter
        // bundle.
        Bundle bundle = AppEventsLogger.events.get(AppEventsLogger.events.size() - 1).second;
        assertEquals(true, bundle.get("won"));
        assertEquals(12L, bundle.get("level"));
        assertEquals(2.5, bundle.get("score"));
        assertEquals("arena", bundle.get("mode"));
    }

    @Test
    public void loggerReportsToCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Warnings and critical messages both go to the Crashlytics log in call order, so the
        // critical message is last and the warning second to last.
        Logger.logWarn("Shop", "low stock");
        Logger.logCritical("Shop", "no stock");
        assertEquals("no stock", crashlytics.logs.get(crashlytics.logs.size() - 1));
        assertEquals("low stock", crashlytics.logs.get(crashlytics.logs.size() - 2));

        // An error is recorded as an exception whose message is the text and whose top stack frame
        // has the tag as its method name.
        Logger.logError("Shop", "sold out");
        Throwable error = crashlytics.exceptions.get(crashlytics.exceptions.size() - 1);
        assertEquals("sold out", error.getMessage());
        assertEquals("Shop", error.getStackTrace()[0].getMethodName());

        // user_id becomes the Crashlytics user id and is kept out of the custom keys, while tier
        // becomes a custom key.
        Params props = new Params();
        props.putString("user_id", "u-9");
        props.putString("tier", "gold");
        Logger.setUserProperties(new String(props.getProtoBytes()));
        assertEquals("u-9", crashlytics.userId);
        assertEquals("gold", crashlytics.customKeys.get("tier"));
        assertFalse(crashlytics.customKeys.containsKey("user_id"));

        // An exception passed in directly is recorded as the same object, not wrapped.
        RuntimeException crash = new RuntimeException("boom");
        Logger.logException(crash);
        assertSame(crash, crashlytics.exceptions.get(crashlytics.exceptions.size() - 1));
    }
}

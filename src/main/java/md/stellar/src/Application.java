/*
 * Keeps a static reference to the process's Application and, at start, initializes the purchase,
 * AppsFlyer, store, Facebook analytics and notification helpers in that order.
 */
package md.stellar.src;

import android.content.Context;

import md.stellar.com.appsflyer.AppsFlyer;
import md.stellar.com.facebook.FacebookAnalytics;
import md.stellar.com.iap.IAPStore;
import md.stellar.com.notification.NotificationManager;
import md.stellar.com.store.StoreUtils;

public class Application extends android.app.Application {
    private static final String TAG = "Application";

    private static Application mInstance;

    @Override
    public void onCreate() {
        // Set before the helpers start so that getContext works for them; calling getContext
        // before onCreate throws a NullPointerException.
        mInstance = this;
        super.onCreate();
        IAPStore.init(this);
        AppsFlyer.init(this);
        StoreUtils.init(this);
        FacebookAnalytics.init(this);
        NotificationManager.init(this);
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }
}

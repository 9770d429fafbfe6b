/*
 * Stand-in for the AppsFlyer purchase connector (see com.appsflyer.AppsFlyerLib): it keeps its settings,
 * and the client that observes transactions is kept in observing.
 */
package com.appsflyer.api;

import android.content.Context;

public class PurchaseClient {
    public static PurchaseClient observing;

    public final Store store;
    public final boolean autoLogInApps;
    public final boolean sandbox;

    private PurchaseClient(Builder builder) {
        store = builder.mStore;
        autoLogInApps = builder.mAutoLogInApps;
        sandbox = builder.mSandbox;
    }

    /**
     * This only records this client in observing, and no transaction is watched or logged.
     */
    public void startObservingTransactions() {
        observing = this;
    }

    public static class Builder {
        private final Store mStore;
        private boolean mAutoLogInApps;
        private boolean mSandbox;

        /**
         * The context is ignored.
         */
        public Builder(Context context, Store store) {
            mStore = store;
        }

        public Builder autoLogInApps(boolean autoLogInApps) {
            mAutoLogInApps = autoLogInApps;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            mSandbox = sandbox;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}

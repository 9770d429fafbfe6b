/*
 * Stand-in for the game's native side (its C++ code is not here): one Robolectric shadow per Java class
 * whose native methods it implements. Each call is kept in calls, with its arguments, and printed as one line.
 */
package com.lanridex.nativeside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import md.stellar.com.appsflyer.AppsFlyer;
import md.stellar.com.iap.IAPStore;
import md.stellar.com.network.NetworkMonitor;
import md.stellar.com.notification.NotificationManager;
import md.stellar.com.sso.SSOFacebook;
import md.stellar.com.sso.SSOGoogle;

public final class NativeSide {
    /** Each call: its name as Class.method, then its arguments. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder("native ").append(name).append('(');
        for (int i = 0; i < args.length; i++)
            line.append(i > 0 ? ", " : "").append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : args[i]);
        System.out.println(line.append(')'));
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of each call of that name, oldest first. */
    public static List<Object[]> argsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name))
                found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    @Implements(IAPStore.class)
    public static class NativeIAPStore {
        @Implementation
        protected static void onProductsHandler(byte[] data) {
            record("IAPStore.onProductsHandler", (Object) data);
        }

        @Implementation
        protected static void onPurchasesRestored(Boolean success) {
            record("IAPStore.onPurchasesRestored", success);
        }

        @Implementation
        protected static void onPurchaseHandler(String storeId, byte[] data, int status) {
            record("IAPStore.onPurchaseHandler", storeId, data, status);
        }
    }

    @Implements(AppsFlyer.class)
    public static class NativeAppsFlyer {
        @Implementation
        protected static void onConversionData(byte[] data) {
            record("AppsFlyer.onConversionData", (Object) data);
        }
    }

    @Implements(NotificationManager.class)
    public static class NativeNotificationManager {
        @Implementation
        protected static void onReceiveFCMToken(String token) {
            record("NotificationManager.onReceiveFCMToken", token);
        }

        @Implementation
        protected static void onReceiveNotification(byte[] proto) {
            record("NotificationManager.onReceiveNotification", (Object) proto);
        }
    }

    @Implements(NetworkMonitor.class)
    public static class NativeNetworkMonitor {
        @Implementation
        protected static void onConnectionChanged() {
            record("NetworkMonitor.onConnectionChanged");
        }
    }

    @Implements(SSOFacebook.class)
    public static class NativeSSOFacebook {
        @Implementation
        protected static void onSignIn(String accessToken, byte[] profile) {
            record("SSOFacebook.onSignIn", accessToken, profile);
        }

        @Implementation
        protected static void onSignOut() {
            record("SSOFacebook.onSignOut");
        }

        @Implementation
        protected static void onLoadFriends(byte[] friends) {
            record("SSOFacebook.onLoadFriends", (Object) friends);
        }

        @Implementation
        protected static void onRefreshToken(byte[] token) {
            record("SSOFacebook.onRefreshToken", (Object) token);
        }
    }

    @Implements(SSOGoogle.class)
    public static class NativeSSOGoogle {
        @Implementation
        protected static void onSignIn(String accessToken, byte[] profile) {
            record("SSOGoogle.onSignIn", accessToken, profile);
        }

        @Implementation
        protected static void onSignOut() {
            record("SSOGoogle.onSignOut");
        }

        @Implementation
        protected static void onRefreshToken(byte[] token) {
            record("SSOGoogle.onRefreshToken", (Object) token);
        }
    }
}

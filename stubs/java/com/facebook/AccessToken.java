/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in is a service that is not rebuilt): the
 * token, granted permissions and user data that a login result carried, and when it expires.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Set;

public class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final Set<String> mPermissions;
    private final long mExpiresAt;
    final JSONObject user;

    public AccessToken(String token, Set<String> permissions, JSONObject user, long expiresAt) {
        mToken = token;
        mPermissions = permissions;
        this.user = user;
        mExpiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresAt;
    }
}

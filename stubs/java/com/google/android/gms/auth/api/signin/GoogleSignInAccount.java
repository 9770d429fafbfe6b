/* Stand-in for Google Sign-In's account (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;
    private final String mPhotoUrl;
    private final String mIdToken;

    GoogleSignInAccount(String id, String displayName, String email, String photoUrl, String idToken) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
        mPhotoUrl = photoUrl;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl != null ? Uri.parse(mPhotoUrl) : null;
    }

    /**
     * Given even when no ID token was requested, unlike Google Sign-In, which then returns null.
     */
    public String getIdToken() {
        return mIdToken;
    }
}

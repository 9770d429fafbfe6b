/*
 * Stand-in for Google Sign-In (Google sign-in is a service that is not rebuilt): the sign-in screen's
 * answer carries the account in its extras (id, displayName, email, photoUrl, idToken); an answer
 * without one is a cancel. The account read from it is the last signed-in one until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignIn {
    static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static GoogleSignInResult signInResult(Intent data) {
        if (data == null || data.getStringExtra("id") == null)
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        sLastAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("displayName"),
                data.getStringExtra("email"), data.getStringExtra("photoUrl"), data.getStringExtra("idToken"));
        return new GoogleSignInResult(sLastAccount, new Status(CommonStatusCodes.SUCCESS));
    }
}

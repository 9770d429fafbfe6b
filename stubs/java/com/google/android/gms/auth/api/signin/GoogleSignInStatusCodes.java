/* Stand-in for Google Sign-In's status codes (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignInStatusCodes extends CommonStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        // Only 12501 is named, so Google's other sign-in codes read as unknown.
        return statusCode == SIGN_IN_CANCELLED ? "SIGN_IN_CANCELLED" : CommonStatusCodes.getStatusCodeString(statusCode);
    }
}

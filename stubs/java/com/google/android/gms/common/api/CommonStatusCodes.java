/* Stand-in for Google Play services' common status codes (see GoogleSignIn). */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case CANCELED:
                return "CANCELED";
            default:
                // Only 0 and 16 are named, so codes Google names, such as 7, land here.
                return "unknown status code: " + statusCode;
        }
    }
}

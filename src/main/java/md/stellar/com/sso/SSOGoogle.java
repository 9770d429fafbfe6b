/*
 * Drives Google Sign-In for native code by launching the sign-in activity and turning its result
 * into an ID token plus a protobuf profile. signIn starts the intent with RC_SIGN_IN. The outcome
 * comes back only when the host activity forwards it to onActivityResult, which calls the native
 * onSignIn. The token refresh and the sign-in check read the last signed-in account cached by the
 * library.
 */
package md.stellar.com.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;

import md.stellar.com.logger.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SSOGoogle {

    private static final String TAG = "SSOGoogle";
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_UNUSED = 5001;
    private static final SSOGoogle instance = new SSOGoogle();

    private SSOGoogle() {
    }

    private static native void onSignIn(final String accessToken, final byte[] profile);

    private static native void onSignOut();

    private static native void onRefreshToken(final byte[] token);

    public static boolean isAvailable() {
        return true;
    }

    public static void loadFriends() {
        // no api friends
    }

    public static void signIn() {
        Log.d(TAG, "sign in google");
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getClientId())
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOut() {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        // Uses the default options without an ID token request. Native code is notified whether or
        // not sign-out succeeded.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInClient.signOut().addOnCompleteListener(activity, task -> {
            Log.d(TAG, "signOut(): " + (task.isSuccessful() ? "success" : "failed"));
            onSignOut();
        });
    }

    public static boolean isSignIn() {
        Context context = Cocos2dxActivity.getContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null;
    }

    public static void refreshToken() {
        Context context = Cocos2dxActivity.getContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Sends the cached ID token as bytes in the default charset, or null when there is no
        // account or it carries no token.
        if (account == null || account.getIdToken() == null) {
            onRefreshToken(null);
        } else {
            onRefreshToken(account.getIdToken().getBytes());
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves other request codes to other handlers.
        if (requestCode != RC_SIGN_IN)
            return false;

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            SSOModels.Profile.Builder profileBuilder = SSOModels.Profile.newBuilder();
            // Fields the account lacks are left unset in the profile.
            if (account.getId() != null) {
                profileBuilder.setUserId(account.getId());
            }

            if (account.getDisplayName() != null) {
                profileBuilder.setName(account.getDisplayName());
            }

            if (account.getEmail() != null) {
                profileBuilder.setEmail(account.getEmail());
            }

            if (account.getPhotoUrl() != null) {
                profileBuilder.setPicture(account.getPhotoUrl().toString());
            }

            onSignIn(account.getIdToken(), profileBuilder.build().toByteArray());
        } else {
            int statusCode = result.getStatus().getStatusCode();
            // User cancellation, under either status code, is not logged as an error, but native
            // code still receives nulls.
            if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED && statusCode != CommonStatusCodes.CANCELED) {
                Logger.logError(TAG, "SignInGoogle: " + GoogleSignInStatusCodes.getStatusCodeString(statusCode));
            }
            onSignIn(null, null);
        }
        return true;
    }

    /**
     * Reads the com.sso.webclient_id meta-data entry. Any failure, including a manifest with no
     * meta-data, is logged and gives an empty string.
     */
    private static String getClientId() {
        try {
            Context context = Cocos2dxActivity.getContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString("com.sso.webclient_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is a service that is not rebuilt):
 * logInWithReadPermissions starts the login screen for a result; a RESULT_OK answer carrying
 * access_token (with permissions, user as JSON and expires_at) signs in, RESULT_CANCELED cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String accessToken = data != null ? data.getStringExtra("access_token") : null;
            if (resultCode != Activity.RESULT_OK || accessToken == null) {
                callback.onError(new FacebookException("Login failed"));
                return;
            }
            try {
                ArrayList<String> permissions = data.getStringArrayListExtra("permissions");
                String user = data.getStringExtra("user");
                // Without expires_at, the token never expires.
                AccessToken token = new AccessToken(accessToken,
                        new HashSet<>(permissions != null ? permissions : new ArrayList<>()),
                        new JSONObject(user != null ? user : "{}"),
                        data.getLongExtra("expires_at", Long.MAX_VALUE));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
            }
        });
    }

    /**
     * This starts any activity for the com.facebook.LOGIN action, which must answer with the
     * extras registerCallback reads.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * This clears only the current token, while the SDK also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

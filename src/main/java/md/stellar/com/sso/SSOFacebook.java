/*
 * Connects Facebook Login and Graph API requests to native code. Each public static entry point
 * starts a step on the single shared instance and reports the outcome to a matching native method,
 * passing null on failure. Sign-in first logs in through LoginManager when no valid access token
 * exists. It then fetches the user's profile and sends the token together with the profile encoded
 * as protobuf bytes. Login results reach this class only when the hosting activity forwards its
 * activity results to onActivityResult, which hands them to the CallbackManager.
 */
package md.stellar.com.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import md.stellar.com.logger.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SSOFacebook {

    private static final String TAG = "SSOFacebook";
    /**
     * Built when the class loads, so the SDK logging setup and the CallbackManager exist before
     * any static entry point runs.
     */
    private static final SSOFacebook instance = new SSOFacebook();

    private final CallbackManager mCallbackManager;

    private SSOFacebook() {
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        mCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Implemented in native code; it receives the token text and a serialized SSOModels.Profile,
     * or two nulls when login or the profile request fails.
     */
    private static native void onSignIn(final String accessToken, final byte[] profile);

    private static native void onSignOut();

    /**
     * Receives a serialized SSOModels.Profiles list, or null when the friends query is skipped or
     * fails.
     */
    private static native void onLoadFriends(final byte[] friends);

    private static native void onRefreshToken(final byte[] token);

    public static boolean isAvailable() {
        return true;
    }

    public static void signIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing or expired token sends the user through the login flow first. Otherwise the
        // profile is fetched at once with the existing token.
        if (accessToken == null || accessToken.isExpired()) {
            instance.authorize(account -> {
                if (!account) {
                    onSignIn(null, null);
                } else {
                    instance.queryUser(profile -> {
                        if (profile == null) {
                            onSignIn(null, null);
                        } else {
                            // The current token is read again here because a successful login in
                            // authorize replaces it.
                            onSignIn(AccessToken.getCurrentAccessToken().getToken(), profile.toByteArray());
                        }
                    });
                }
            });
        } else {
            instance.queryUser(profile -> {
                if (profile == null) {
                    onSignIn(null, null);
                } else {
                    onSignIn(AccessToken.getCurrentAccessToken().getToken(), profile.toByteArray());
                }
            });
        }
    }

    public static void signOut() {
        // Only the SDK's local login state is cleared, and the native side is told at once without
        // waiting on any network call.
        LoginManager.getInstance().logOut();
        onSignOut();
    }

    public static void loadFriends() {
        // Only page 0 is requested, so at most 500 friends reach native code.
        instance.queryFriends(0, friends -> {
            if (friends == null) {
                onLoadFriends(null);
            } else {
                onLoadFriends(friends.toByteArray());
            }
        });
    }

    public static void refreshToken() {
        instance.queryToken(token -> {
            if (token == null) {
                onRefreshToken(null);
            } else {
                // Sends the stored token text as bytes in the platform default charset; no new
                // token is requested from the server.
                onRefreshToken(token.getBytes());
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the request code belonged to a Facebook SDK flow. SSOManager uses this
        // to decide whether Google sees the result.
        return instance.mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports true when login succeeds and false on cancel or error. The result arrives only after
     * the login activity returns through onActivityResult.
     */
    private void authorize(final Callback<Boolean> callback) {
        // user_friends is asked for too, since queryFriends needs it.
        List<String> permissions = Arrays.asList("public_profile", "user_friends");
        // The callback is registered before logInWithReadPermissions so it is in place when the
        // login result is delivered.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                callback.call(true);
            }

            @Override
            public void onCancel() {
                callback.call(false);
            }

            @Override
            public void onError(FacebookException error) {
                Logger.logError(TAG + ":authorize", error.getMessage());
                callback.call(false);
            }
        });

        // Casts the Cocos2d-x context to an Activity, which the login UI is launched from.
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    private void queryUser(final Callback<SSOModels.Profile> callback) {
        Bundle params = new Bundle();
        params.putString("fields", "id,picture.type(square),email,gender,first_name,locale");
        // Runs asynchronously, and the callback fires with either a profile or null.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, response -> {
            if (response == null || response.getError() != null) {
                callback.call(null);
            } else {
                try {
                    JSONObject jsonObject = response.getJSONObject();
                    SSOModels.Profile.Builder profileBuilder = SSOModels.Profile.newBuilder();

                    // Only fields present in the response are set; absent ones keep the protobuf
                    // defaults.
                    if (jsonObject.has("id")) {
                        profileBuilder.setUserId(jsonObject.getString("id"));
                    }

                    if (jsonObject.has("first_name")) {
                        profileBuilder.setName(jsonObject.getString("first_name"));
                    }

                    if (jsonObject.has("gender")) {
                        profileBuilder.setGender(jsonObject.getString("gender"));
                    }

                    if (jsonObject.has("email")) {
                        profileBuilder.setEmail(jsonObject.getString("email"));
                    }

                    if (jsonObject.has("picture")) {
                        // The picture URL is nested as picture.data.url. A picture object without
                        // data or url throws JSONException, and then the whole profile becomes
                        // null.
                        JSONObject picData = jsonObject.getJSONObject("picture").getJSONObject("data");
                        profileBuilder.setPicture(picData.getString("url"));
                    }

                    callback.call(profileBuilder.build());
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.call(null);
                }
            }
        }).executeAsync();
    }

    private void queryFriends(int page, final Callback<SSOModels.Profiles> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a token that holds the user_friends grant, the query is skipped and null is
        // reported immediately.
        if (accessToken == null || !accessToken.getPermissions().contains("user_friends")) {
            callback.call(null);
            return;
        }

        Bundle params = new Bundle();
        params.putInt("limit", 500);
        // Pages are 500 entries wide, so page 0 starts at offset 0 and page 2 starts at offset
        // 1000.
        params.putInt("offset", page * 500);
        params.putString("fields", "id,first_name,picture.type(square)");
        new GraphRequest(accessToken, "me/friends", params, HttpMethod.GET, response -> {
            if (response == null || response.getError() != null) {
                callback.call(null);
            } else {
                try {
                    JSONObject obj = response.getJSONObject();
                    JSONArray data = obj.getJSONArray("data");
                    SSOModels.Profiles.Builder profiles = SSOModels.Profiles.newBuilder();
                    // Each friend gets its own Profile in the list, filled by the same field rules
                    // as queryUser.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        SSOModels.Profile.Builder profileBuilder = profiles.addItemsBuilder();
                        if (jsonObject.has("id")) {
                            profileBuilder.setUserId(jsonObject.getString("id"));
                        }

                        if (jsonObject.has("first_name")) {
                            profileBuilder.setName(jsonObject.getString("first_name"));
                        }

                        if (jsonObject.has("gender")) {
                            profileBuilder.setGender(jsonObject.getString("gender"));
                        }

                        if (jsonObject.has("email")) {
                            profileBuilder.setEmail(jsonObject.getString("email"));
                        }

                        if (jsonObject.has("picture")) {
                            JSONObject picData = jsonObject.getJSONObject("picture").getJSONObject("data");
                            profileBuilder.setPicture(picData.getString("url"));
                        }
                    }

                    callback.call(profiles.build());
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.call(null);
                }
            }
        }).executeAsync();
    }

    private void queryToken(final Callback<String> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Runs synchronously: it reports the stored token text, or null if the token is absent or
        // expired.
        if (accessToken == null || accessToken.isExpired()) {
            callback.call(null);
        } else {
            callback.call(accessToken.getToken());
        }
    }

    /**
     * Single-method callback, so each asynchronous step can be passed as a lambda.
     */
    private interface Callback<T> {
        void call(final T input);
    }
}

/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API's server is not here): "me" and
 * "me/friends" answer from the user data that the signed-in token carried; anything else is an error.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public static class GraphResponse {
        private final JSONObject mJSONObject;
        private final String mError;

        /**
         * getError gives a plain message here, while the SDK returns a FacebookRequestError.
         */
        GraphResponse(JSONObject jsonObject, String error) {
            mJSONObject = jsonObject;
            mError = error;
        }

        public JSONObject getJSONObject() {
            return mJSONObject;
        }

        public String getError() {
            return mError;
        }
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Callback mCallback;

    /**
     * The parameters and HTTP method are ignored.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    /**
     * This calls back before returning, while the SDK sends the request in the background and
     * calls back later.
     */
    public void executeAsync() {
        mCallback.onCompleted(execute());
    }

    private GraphResponse execute() {
        if (mAccessToken == null || mAccessToken.isExpired())
            return new GraphResponse(null, "An active access token must be used");
        try {
            switch (mGraphPath) {
                case "me":
                    return new GraphResponse(mAccessToken.user, null);
                case "me/friends":
                    JSONArray friends = mAccessToken.user.optJSONArray("friends");
                    return new GraphResponse(new JSONObject().put("data", friends != null ? friends : new JSONArray()), null);
                default:
                    return new GraphResponse(null, "Unknown path " + mGraphPath);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }
}

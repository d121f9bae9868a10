// Stand-in for the Facebook SDK's Utility: the "me" request of the stand-in graph.
package com.facebook.internal;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import org.json.JSONObject;

public class Utility {
    public interface GraphMeRequestWithCacheCallback {
        void onSuccess(JSONObject userInfo);

        void onFailure(FacebookException error);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Unlike the SDK's, this caches nothing; only the current token's string gets the "me" object.
     */
    public static void getGraphMeRequestWithCacheAsync(String accessToken, GraphMeRequestWithCacheCallback callback) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        AccessToken token = current != null && current.getToken().equals(accessToken) ? current : null;
        new GraphRequest(token, "me", null, HttpMethod.GET, response -> {
            if (response.getJSONObject() != null) {
                callback.onSuccess(response.getJSONObject());
            } else {
                callback.onFailure(new FacebookException("No answer to me"));
            }
        }).executeAsync();
    }
}

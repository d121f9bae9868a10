// Stand-in for the Facebook SDK's GraphRequest: answers GET requests from the stand-in account's
// graph (stubs/data/facebook_account.json, objects by path such as "me" or "me/groups").
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public static final String ACCOUNT_FILE = "stubs/data/facebook_account.json";
    private static JSONObject graph;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path.startsWith("/") ? path.substring(1) : path;
        this.callback = callback;
    }

    /** Answers on the main thread; a token other than the current one gets no object. */
    public void executeAsync() {
        JSONObject json = token != null && token == AccessToken.getCurrentAccessToken() ? graph().optJSONObject(path) : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(json)));
    }

    private static synchronized JSONObject graph() {
        if (graph == null) {
            try {
                graph = new JSONObject(new String(Files.readAllBytes(Paths.get(ACCOUNT_FILE)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("No stand-in Facebook account in " + ACCOUNT_FILE, e);
            }
        }
        return graph;
    }
}

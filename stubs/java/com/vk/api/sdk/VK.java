// Stand-in for the VK SDK's VK entry point (sign-in and requests); nothing goes over the network.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.Collection;
import java.util.UUID;

public class VK {
    /** Request code of the sign-in activity that login starts. */
    public static final int LOGIN_REQUEST = 0x564b;

    private static final VKApiManager apiManager = new VKApiManager();
    private static VKAccessToken token;

    /** The stand-in server: a test reads the uploads and wall posts it took here. */
    public static VKApiManager getApiManager() {
        return apiManager;
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static void logout() {
        token = null;
    }

    /** Starts the sign-in activity; its result comes back through onActivityResult. */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        activity.startActivityForResult(new Intent("com.vk.api.sdk.LOGIN").putExtra("scopes", scopes.toString()), LOGIN_REQUEST);
    }

    /** RESULT_OK signs in the stand-in account (stubs/data/vk_account.json); any other result fails. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != LOGIN_REQUEST) return false;
        if (resultCode == Activity.RESULT_OK) {
            token = new VKAccessToken(apiManager.account().optJSONObject("user").optInt("id"), UUID.randomUUID().toString());
            callback.onLogin(token);
        } else {
            callback.onLoginFailed(resultCode);
        }
        return true;
    }

    /** Runs the command on a worker thread and answers on the main thread. */
    public static <T> void execute(ApiCommand<T> command, VKApiCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = command.execute(apiManager);
                main.post(() -> callback.success(result));
            } catch (Exception e) {
                main.post(() -> callback.fail(e));
            }
        }).start();
    }
}

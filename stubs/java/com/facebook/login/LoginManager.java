// Stand-in for the Facebook SDK's LoginManager: login starts a sign-in activity whose result,
// through the CallbackManager, signs in the stand-in account on RESULT_OK and cancels otherwise.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    /** Request code of the sign-in activity. */
    public static final int LOGIN_REQUEST = 0xfb01;
    private static final LoginManager instance = new LoginManager();

    private LoginBehavior loginBehavior;
    private Collection<String> permissions = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(LOGIN_REQUEST, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            // A random UUID token grants every requested permission, data unread; the SDK takes
            // token and grants from the login result.
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), new HashSet<>(permissions));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        // An implicit intent by action name; the SDK starts its own login activity.
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("behavior", String.valueOf(loginBehavior)), LOGIN_REQUEST);
    }

    private static boolean isPublishPermission(String permission) {
        return permission.startsWith("publish") || permission.startsWith("manage");
    }
}

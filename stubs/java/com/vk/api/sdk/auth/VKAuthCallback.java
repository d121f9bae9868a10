// Stand-in for the VK SDK's VKAuthCallback.
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    /** errorCode: the sign-in activity's result code. */
    void onLoginFailed(int errorCode);
}

// Stand-in for the VK SDK's VKAccessToken.
package com.vk.api.sdk.auth;

public class VKAccessToken {
    public final int userId;
    public final String accessToken;

    public VKAccessToken(int userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}

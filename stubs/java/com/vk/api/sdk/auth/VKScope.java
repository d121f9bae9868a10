// Stand-in for the VK SDK's VKScope.
package com.vk.api.sdk.auth;

public enum VKScope {
    GROUPS, WALL, DOCS, PHOTOS
}

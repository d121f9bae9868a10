// Stand-in for the VK SDK's VKApiCallback.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception e);
}

// Stand-in for the VK SDK's VKApiIllegalResponseException.
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {
    public VKApiIllegalResponseException(Throwable cause) {
        super(String.valueOf(cause));
        initCause(cause);
    }
}

// Stand-in for the VK SDK's VKMethodCall: an API method with its arguments.
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKMethodCall {
    /**
     * Only the method and arguments are kept; the SDK's call also carries the API version.
     */
    final String method;
    final Map<String, Object> args;

    VKMethodCall(String method, Map<String, Object> args) {
        this.method = method;
        this.args = args;
    }

    public static class Builder {
        private String method;
        private final Map<String, Object> args = new LinkedHashMap<>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder args(String name, Object value) {
            args.put(name, value);
            return this;
        }

        /** The stand-in answers every version alike. */
        public Builder version(String version) {
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, args);
        }
    }
}

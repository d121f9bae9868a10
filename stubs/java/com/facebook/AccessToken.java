// Stand-in for the Facebook SDK's AccessToken: the signed-in stand-in account's token.
package com.facebook;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    /**
     * Fixed here at sixty days after creation; the SDK's token receives its expiry instead.
     */
    private final long expires = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60);

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expires;
    }
}

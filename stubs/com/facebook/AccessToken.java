/*
 * Stand-in for Facebook's sign-in (the SDK is not served by the registries reached here and its
 * service can't be reached): the signed-in account of this device, in the SDK's names.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}

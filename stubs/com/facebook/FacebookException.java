/* Stand-in for Facebook's sign-in: a failed sign-in, in the SDK's names. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

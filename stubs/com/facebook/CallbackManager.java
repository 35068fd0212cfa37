/* Stand-in for Facebook's sign-in: where a sign-in's callback is registered, in the SDK's names. */
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}

/* Stand-in for Facebook's sign-in: the outcome of a sign-in, in the SDK's names. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

/*
 * Stand-in for Facebook's sign-in service, in the SDK's names: it signs in at once, with no
 * network, as a local account of this device (an id kept in the app's preferences), and
 * logOut() ends that session.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences account = activity.getSharedPreferences("com.facebook.login", Context.MODE_PRIVATE);
        String userId = account.getString("account", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            account.edit().putString("account", userId).apply();
        }
        AccessToken.setCurrentAccessToken(new AccessToken(userId));
        callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

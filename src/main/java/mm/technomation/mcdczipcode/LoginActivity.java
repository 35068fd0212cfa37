/*
 * Signs a user in with a Facebook account, trades that account's id for the app server's own user
 * id (saved in preferences as "userId"), then hands over to MainActivity. onCreate registers the
 * sign-in callback; login(View) starts a sign-in, whose success reaches signIn. signIn either
 * requests location permission, whose answer comes back through onRequestPermissionsResult, or
 * calls openMain directly, so both paths end there and close this screen.
 */
package mm.technomation.mcdczipcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.aquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

public class LoginActivity extends AppCompatActivity {
    AQuery aq;
    CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        aq = new AQuery(this);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signIn(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                aq.toast(error.getMessage());
            }
        });

        // This runs after the callback is registered, so a session that is still alive skips the
        // button and goes straight to the server.
        if (AccessToken.getCurrentAccessToken() != null) {
            signIn(AccessToken.getCurrentAccessToken());
        }
    }

    public void login(View view) {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    private void signIn(AccessToken accessToken) {
        // The URL is api_server plus "api/login?fbId=" plus the account id, so the api_server
        // string must end with a slash. The error argument is not read: a null or non-JSON body,
        // or one without an integer userId, throws below and ends in the "Login failed" toast.
        aq.ajax(getString(R.string.api_server) + "api/login?fbId=" + accessToken.getUserId()).get().showLoading().response((response, e) -> {
            try {
                JSONObject resultObj = new JSONObject(response);
                aq.saveString("userId", String.valueOf(resultObj.getInt("userId")));

                // Only fine location is checked, though both are requested; request code 1 is not
                // read back when the result arrives.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    openMain();
                }
            } catch (Exception e2) {
                aq.toast("Login failed");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map opens whether the permission was granted or denied.
        openMain();
    }

    private void openMain() {
        aq.open(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}

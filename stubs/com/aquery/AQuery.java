/*
 * Stand-in for the AQuery library (package com.aquery), which no registry reached here serves:
 * only the members that this app calls, written from their callers.
 */
package com.aquery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Wraps an activity for chained view calls: id() selects the view that text(), show() and hide()
 * then act on, so it must be called before them, since the view starts null. Preferences, toasts,
 * activity starts and HTTP requests go through the same object, and a request is fetched on a new
 * thread and its result or exception is posted back to the main thread.
 */
public class AQuery {
    private final Activity activity;
    private View view;

    public AQuery(Activity activity) {
        this.activity = activity;
    }

    public AQuery id(int id) {
        view = activity.findViewById(id);
        return this;
    }

    public AQuery text(CharSequence text) {
        ((TextView) view).setText(text);
        return this;
    }

    public String text() {
        return ((TextView) view).getText().toString();
    }

    public AQuery show() {
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public AQuery hide() {
        view.setVisibility(View.GONE);
        return this;
    }

    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void open(Intent intent) {
        activity.startActivity(intent);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public String grabString(String key) {
        return preferences().getString(key, null);
    }

    public void saveString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public Ajax ajax(String url) {
        return new Ajax(url);
    }

    public interface Callback {
        void response(String response, Exception error);
    }

    /** An HTTP request: its answer comes to the callback on the main thread. */
    public class Ajax {
        private final String url;
        private boolean showLoading;

        Ajax(String url) {
            this.url = url;
        }

        public Ajax get() {
            return this;
        }

        public Ajax showLoading() {
            showLoading = true;
            return this;
        }

        public void response(Callback callback) {
            ProgressDialog loading = showLoading ? ProgressDialog.show(activity, null, "Loading...") : null;
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String body = null;
                Exception error = null;
                try {
                    body = fetch();
                } catch (Exception e) {
                    error = e;
                }
                String response = body;
                Exception failure = error;
                main.post(() -> {
                    if (loading != null) loading.dismiss();
                    callback.response(response, failure);
                });
            }).start();
        }

        private String fetch() throws Exception {
            // sent as a browser would: spaces and other characters that a URL can't hold are escaped
            URL parsed = new URL(url);
            URL escaped = new URI(parsed.getProtocol(), null, parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), null).toURL();
            HttpURLConnection connection = (HttpURLConnection) escaped.openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        }
    }
}

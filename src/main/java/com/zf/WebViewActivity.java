/*
 * Shows a page inside this app's own WebView. launch puts the path into an intent extra. onCreate
 * reads the extra back, switches off a few WebView features and then loads the path.
 */
package com.zf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zaldelix.ctrm.no_connectivity.R;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";
    private static final String EXTRA_PATH_KEY = "EXTRA_PATH";

    public static void launch(Context ctx, String path) {
        Log.v(TAG, "start web view activity with path " + path + ".");
        Intent activity = new Intent(ctx, WebViewActivity.class);

        activity.putExtra(EXTRA_PATH_KEY, path);
        ctx.startActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // The settings are changed before loadUrl runs, so the first page already loads without
        // JavaScript, DOM storage, zoom or extra windows.
        disableUnneceeryCapabilities(webView.getSettings());
        String path = getIntent().getStringExtra(EXTRA_PATH_KEY);
        // If the extra is null or empty, the activity only logs an error and the view stays blank.
        // Any other string goes to loadUrl unchanged.
        if (TextUtils.isEmpty(path)) {
            Log.e(TAG, "bad url " + path + "!");
        } else {
            webView.loadUrl(path);
        }
    }

    private void disableUnneceeryCapabilities(WebSettings settings) {
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
    }
}

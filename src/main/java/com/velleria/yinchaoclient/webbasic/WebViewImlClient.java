package com.velleria.yinchaoclient.webbasic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Keeps the web app's navigation inside the web view: http and https links load in the view, any
 * other scheme (tel:, mailto:, an app link) is handed to the system.
 */
public class WebViewImlClient extends WebViewClient {
    private static final String TAG = "WebViewImlClient";
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // No app handles this scheme.
            Log.e(TAG, e.getLocalizedMessage());
        }
        return true;
    }
}

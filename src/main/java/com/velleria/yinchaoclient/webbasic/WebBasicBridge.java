/*
 * Carries out page calls that need no voice room, each taking the parsed JSBridgeParameter.
 * Sign-in details go to the private "userInfo" preferences and are removed again on logout. A URL
 * is handed to whichever activity views it. The device description goes back to the page as a
 * script posted to the web view. Missing keys and failing intents are caught and logged under TAG
 * instead of thrown.
 */
package com.velleria.yinchaoclient.webbasic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonObject;
import com.velleria.yinchaoclient.javascript.JSBridgeParameter;
import com.velleria.yinchaoclient.javascript.X5WebView;

/**
 * The page's calls that need no voice room: the signed-in user kept for the next start, the
 * system browser and the device description.
 */
public class WebBasicBridge {
    private static final String TAG = "WebBasicBridge";
    private final Context context;
    private final X5WebView webView;

    public WebBasicBridge(Context context, X5WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Saved under the names MainActivity.loadPage reads, so the next start loads the page with them.
     */
    public void updateAuthentication(final JSBridgeParameter parameter) {
        String uid;
        String token;
        // Both keys are read before anything is written. A call without token, such as
        // {"uid":"7"}, throws at get("token") and leaves the saved pair as it was.
        try {
            uid = parameter.getData().get("uid").getAsString();
            token = parameter.getData().get("token").getAsString();

            context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                    .putString("uid", uid)
                    .putString("token", token)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Removes both keys so that MainActivity's next start finds no saved user. The parameter is
     * not read.
     */
    public void userDidLogout(final JSBridgeParameter parameter) {
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .remove("uid")
                .remove("token")
                .apply();
    }

    public void openSystemBrowser(final JSBridgeParameter parameter) {
        String url;
        try {
            url = parameter.getData().get("url").getAsString();
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void getDeviceAgent(final JSBridgeParameter parameter) {
        JsonObject result = new JsonObject();
        result.addProperty("platform", "android");
        result.addProperty("model", Build.MODEL);
        result.addProperty("systemVersion", Build.VERSION.RELEASE);
        // The reply script is built by the parameter itself, so it goes back to the page under the
        // callback the page sent with the call.
        final String jsonString = parameter.javascriptEvaluateString(result);
        // Posting makes the evaluation run on the web view's thread, whichever thread this call
        // arrives on.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(jsonString, null);
            }
        });
    }
}

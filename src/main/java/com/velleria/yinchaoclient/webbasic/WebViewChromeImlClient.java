/*
 * Answers a page's file input. It keeps the page's callback and starts the chooser intent built by
 * FileChooserParams, under INPUT_IMAGE_REQUEST_CODE, from the activity given through setContext.
 */
package com.velleria.yinchaoclient.webbasic;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.velleria.yinchaoclient.Environment;

/**
 * Opens the system chooser for the page's file inputs. The page's callback waits in
 * mFilePathCallback until MainActivity.onActivityResult answers it.
 */
public class WebViewChromeImlClient extends WebChromeClient {
    private Context context;
    public ValueCallback<Uri[]> mFilePathCallback;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // setContext must have been given an Activity before any chooser opens, because the cast
        // below needs one.
        mFilePathCallback = filePathCallback;
        ((Activity) context).startActivityForResult(fileChooserParams.createIntent(),
                Environment.INPUT_IMAGE_REQUEST_CODE);
        return true;
    }
}

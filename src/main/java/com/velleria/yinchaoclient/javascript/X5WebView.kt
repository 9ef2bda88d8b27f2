package com.velleria.yinchaoclient.javascript

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * The X5 web view that activity_main.xml inflates. JavaScript is on because the page talks to the
 * app through the "android" interface; DOM storage is on for the web app's own state.
 */
class X5WebView(context: Context, attributeSet: AttributeSet?) : WebView(context, attributeSet) {

    init {
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
    }
}

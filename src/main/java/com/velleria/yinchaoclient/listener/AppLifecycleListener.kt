package com.velleria.yinchaoclient.listener

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.gson.JsonObject
import com.velleria.yinchaoclient.javascript.JSBridgeParameter
import com.velleria.yinchaoclient.javascript.X5WebView

/**
 * Counts started activities and tells the page in webView (set once a voice room is entered) when
 * the app goes to the background or comes back, as callbackId "onAppStateChanged" with data
 * {"isForeground":false|true}.
 */
object AppLifecycleListener : Application.ActivityLifecycleCallbacks {

    var webView : X5WebView? = null

    private var startedActivities : Int = 0

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) {
            onAppStateChanged(true)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) {
            onAppStateChanged(false)
        }
    }

    private fun onAppStateChanged(isForeground: Boolean) {
        val data: JsonObject = JsonObject()
        data.addProperty("isForeground", isForeground)
        val javascript: String = JSBridgeParameter.javascriptEvaluateString("onAppStateChanged", data)
        webView?.run {
            post {
                this.evaluateJavascript(javascript, null)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

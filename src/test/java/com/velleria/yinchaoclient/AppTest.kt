package com.velleria.yinchaoclient

import android.os.Looper
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velleria.yinchaoclient.javascript.JavascriptImlInterface
import com.velleria.yinchaoclient.javascript.X5WebView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity as Robolectric does and talks to it as the page would: through the
 * "android" interface, reading back each JSBridge.handler script the web view evaluates.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val controllers = mutableListOf<ActivityController<MainActivity>>()

    /** Started activities are closed after each test, so the app's started-activity count starts at 0. */
    @After
    fun closeActivities() {
        controllers.forEach { it.pause().stop().destroy() }
    }

    fun start(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(controller)
        return controller.get()
    }

    fun x5(activity: MainActivity): X5WebView = activity.findViewById(R.id.webView)

    /** The system web view that X5 falls back to when no X5 core is installed. */
    fun inner(activity: MainActivity): WebView = x5(activity).view as WebView

    fun callNative(activity: MainActivity, method: String, data: String = "{}", callback: String? = null) {
        val call = JsonObject()
        call.addProperty("method", method)
        callback?.let { call.addProperty("callback", it) }
        call.add("data", JsonParser.parseString(data))
        callNativeJson(activity, call.toString())
    }

    fun callNativeJson(activity: MainActivity, json: String) {
        (shadowOf(inner(activity)).getJavascriptInterface("android") as JavascriptImlInterface).native_(json)
    }

    /** Runs the main looper one task at a time and returns the JSBridge.handler payloads evaluated. */
    fun pageCalls(activity: MainActivity): List<JsonObject> {
        val shadow = shadowOf(inner(activity))
        val looper = shadowOf(Looper.getMainLooper())
        val calls = mutableListOf<JsonObject>()
        var last = shadow.lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = shadow.lastEvaluatedJavascript
            if (script !== last && script != null) {
                val quoted = script.removePrefix("javascript:JSBridge.handler('").removeSuffix("')")
                calls.add(JsonParser.parseString(quoted.replace("\\'", "'").replace("\\\\", "\\")).asJsonObject)
            }
            last = script
        }
        return calls
    }

    /** The data of each page call with this callbackId. */
    fun List<JsonObject>.named(callbackId: String): List<JsonObject> =
        filter { it.get("callbackId")?.asString == callbackId }.map { it.getAsJsonObject("data") }
}

/*
 * Hosts one X5WebView that shows the web app and links it to native code. onCreate registers a
 * connectivity receiver, sets the layout, installs the page and chrome clients plus a JavaScript
 * interface named android, then loads the start page built from the uid and token saved in the
 * userInfo preferences. Network changes are pushed into the page as JSBridge.handler calls.
 * File-chooser results come back through onActivityResult to the callback held by the chrome
 * client. The layout must be set before configWebView and loadPage, since both look the view up by
 * id.
 */
package com.velleria.yinchaoclient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.velleria.yinchaoclient.javascript.JSBridgeParameter
import com.velleria.yinchaoclient.javascript.JavascriptImlInterface
import com.velleria.yinchaoclient.javascript.X5WebView
import com.velleria.yinchaoclient.services.NetworkReceiver
import com.velleria.yinchaoclient.webbasic.WebViewChromeImlClient
import com.velleria.yinchaoclient.webbasic.WebViewImlClient
import com.tencent.smtt.sdk.WebChromeClient

class MainActivity : AppCompatActivity() {

    /**
     * Kept so onActivityResult can reach the file path callback stored on the chrome client; it
     * stays null until configWebView runs.
     */
    private var mWebChromeClient : WebViewChromeImlClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 网络变化监听
        addNetworkReceiver()

        // 界面初始化
        internalViewSettings()

        // WebView配置
        configWebView()

        // 加载页面
        loadPage()
    }

    /**
     * Only the file-chooser request code is handled; any other code falls through with no action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){
            Environment.INPUT_IMAGE_REQUEST_CODE -> { // 文件选择
                // On success parseResult turns the returned intent into the Uri array that the
                // page's file input expects.
                if (resultCode == Activity.RESULT_OK) {
                    mWebChromeClient?.mFilePathCallback?.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data))

                } else {
                    // When the result is not OK but the intent still carries a Uri, that single
                    // Uri is passed on; otherwise null is sent so the pending callback is still
                    // answered.
                    if (data?.data != null) {
                        mWebChromeClient?.mFilePathCallback?.onReceiveValue(arrayOf(data?.data!!))
                    } else {
                        mWebChromeClient?.mFilePathCallback?.onReceiveValue(null)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver registered in addNetworkReceiver; the null check covers a receiver
        // that was never created.
        receiver?.let {
            unregisterReceiver(it)
        }
    }

    private fun addNetworkReceiver() { // 监听网络变化
        val intentFilter : IntentFilter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        receiver = NetworkReceiver()
        // Each change is wrapped as {"isConnected": true or false} and sent to the page as a
        // handler call whose callbackId is onNetworkChanged.
        receiver?.setOnNetworkChangedAction { isConnected: Boolean ->
            val data: JsonObject = JsonObject()
            data.addProperty("isConnected", isConnected)
            val javascript: String = JSBridgeParameter.javascriptEvaluateString("onNetworkChanged", data)
            // The view is looked up only when a broadcast arrives, which is after setContentView,
            // and the script is queued through post to run on the UI thread.
            findViewById<X5WebView>(R.id.webView).run {
                post {
                    this.evaluateJavascript(javascript, null)
                }
            }
            Log.d("onNetworkChangedAction", isConnected.toString())
        }
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Set in addNetworkReceiver and unregistered in onDestroy.
     */
    private var receiver : NetworkReceiver? = null

    private fun internalViewSettings(){
        // Must run before setContentView for the no-title feature to take effect.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)
    }

    /**
     * Back only steps through the web history; when there is no page to go back to, the press does
     * nothing and the activity stays open, because super.onBackPressed is never called.
     */
    override fun onBackPressed() {
        findViewById<X5WebView>(R.id.webView).run {
            if (canGoBack()) {
                goBack()
            }
        }
    }

    private fun configWebView(){

        findViewById<X5WebView>(R.id.webView).apply {

            webViewClient = WebViewImlClient().apply {
                setContext(this@MainActivity)
            }

            webChromeClient = WebViewChromeImlClient().apply {
                setContext(this@MainActivity)
            }.also {
                mWebChromeClient = it
            }

            // Exposes native_ to page scripts as window.android; the interface also receives this
            // WebView, which it passes to both bridges.
            addJavascriptInterface(JavascriptImlInterface(this@MainActivity, this), "android")
        }
    }

    private fun loadPage(){

        findViewById<X5WebView>(R.id.webView).apply {

            // Reads the saved login state from private preferences; either value may be absent.
            val sp : SharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE)
            val uid = sp.getString("uid", null);
            val token = sp.getString("token", null);

            val url : String
            // Both values are required, and each is URL-encoded. For uid "42" and token "abc" the URL
            // becomes baseURL + "/?uid=42&token=abc". If either is missing, the bare base URL loads.
            if (uid != null && token != null) {
                url = Environment.baseURL + "/?uid=" + Uri.encode(uid) + "&token=" + Uri.encode(token)
            } else {
                url= Environment.baseURL
            }
            loadUrl(url)
        }
    }

}

/*
 * Parses a message sent from the page into a method name, an optional callback id and an optional
 * data object, and builds the javascript: strings that deliver replies to the page's
 * JSBridge.handler. The instance overloads answer one request by reusing its callback id. The
 * companion overloads address a handler by name and accept org.json, Gson or arbitrary objects.
 * Every builder escapes backslashes and single quotes so the JSON can sit inside a single-quoted
 * script argument.
 */
package com.velleria.yinchaoclient.javascript

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class JSBridgeParameter(jsonString: String) {

    /**
     * Stays empty when parsing fails, which sends the dispatcher to its unknown-method branch.
     */
    var method: String = ""
    /**
     * Set only if the message had a callback key; replies omit callbackId otherwise.
     */
    var callbackID : String? = null
    /**
     * Must be a JSON object when present; any other type throws and is caught below, leaving
     * method and callbackID as already set.
     */
    var data: JsonObject? = null

    init {
        try {
            // A missing method key makes get return null and the asString call throw, so every
            // field keeps its default.
            with(JsonParser.parseString(jsonString).asJsonObject){
                this@JSBridgeParameter.method = this.get("method").asString
                if (this.has("callback")){
                    this@JSBridgeParameter.callbackID = this.get("callback").asString
                }
                if (this.has("data")){
                    this@JSBridgeParameter.data = this.getAsJsonObject("data")
                }
            }
        } catch (error: Exception) {
            Log.e("JSBridgeParameter", error.localizedMessage)
        }
    }

    /**
     * Builds the reply to this request: callback cb1 with data {"a":1} gives
     * javascript:JSBridge.handler('{"callbackId":"cb1","data":{"a":1}}').
     */
    fun javascriptEvaluateString(json: JsonObject) : String {
        // WebView执行JavaScript
        val javascriptData: JsonObject = defaultJavascriptEvaluateJson()
        javascriptData.add("data", json)
        return String.format("javascript:JSBridge.handler('%s')", escapeForScript(javascriptData.toString()))
    }

    /**
     * The String, Number and Boolean overloads differ from the object version only in storing data
     * as a JSON primitive.
     */
    fun javascriptEvaluateString(value: String) : String {
        // WebView执行JavaScript
        val javascriptData: JsonObject = defaultJavascriptEvaluateJson()
        javascriptData.addProperty("data", value)
        return String.format("javascript:JSBridge.handler('%s')", escapeForScript(javascriptData.toString()))
    }

    fun javascriptEvaluateString(value: Number) : String {
        // WebView执行JavaScript
        val javascriptData: JsonObject = defaultJavascriptEvaluateJson()
        javascriptData.addProperty("data", value)
        return String.format("javascript:JSBridge.handler('%s')", escapeForScript(javascriptData.toString()))
    }

    fun javascriptEvaluateString(value: Boolean) : String {
        // WebView执行JavaScript
        val javascriptData: JsonObject = defaultJavascriptEvaluateJson()
        javascriptData.addProperty("data", value)
        return String.format("javascript:JSBridge.handler('%s')", escapeForScript(javascriptData.toString()))
    }

    private fun defaultJavascriptEvaluateJson() : JsonObject {
        // WebView执行JavaScript的默认JSON数据
        // 举例：{"callbackId": "callback_0000001", "data":"JSON Object"}
        val javascriptData: JsonObject = JsonObject()
        // Without a callback id the object starts empty, so the reply carries only data.
        this@JSBridgeParameter.callbackID?.let {
            javascriptData.addProperty("callbackId", it)
        }
        return javascriptData
    }

    companion object {
        /**
         * Returns a new default Gson on each call; no instance is cached.
         */
        fun getGson(): Gson {
            return GsonBuilder().create()
        }

        // 转义JSON文本，使其可安全放入单引号JavaScript字符串中
        private fun escapeForScript(json: String): String {
            // Backslashes are doubled first so the ones added before quotes are not doubled again;
            // for example it's becomes it\'s.
            return json.replace("\\", "\\\\").replace("'", "\\'")
        }

        @Throws(JSONException::class)
        fun javascriptEvaluateString(funName : String, data: JSONObject ) : String{
            val jsonData = JSONObject()
            jsonData.put("callbackId", funName)
            jsonData.put("data", data)
            return String.format("javascript:JSBridge.handler('%s')", escapeForScript(jsonData.toString()))
        }

        fun javascriptEvaluateString(funName : String, data: JsonObject ) : String{
            val jsonData = JsonObject()
            jsonData.addProperty("callbackId", funName)
            jsonData.add("data", data)
            return String.format("javascript:JSBridge.handler('%s')", escapeForScript(jsonData.toString()))
        }

        @Throws(JSONException::class)
        fun javascriptEvaluateString(funName : String, data: Any ) : String{
            val gson = JSBridgeParameter.getGson()
            val json = gson.toJson(data)
            val jsonData = JSONObject()
            jsonData.put("callbackId", funName)
            jsonData.put("data", JSONTokener(json).nextValue())
            return String.format("javascript:JSBridge.handler('%s')", escapeForScript(jsonData.toString()))
        }
    }
}

/*
 * Checks the page calls and web clients that need no voice room. It covers the file chooser
 * answering the page, the saved sign-in lasting until logout, the system browser, the device
 * description and which links leave the web view. ShadowFileChooserParams is installed so the
 * chooser result can be parsed without a web view provider. Chooser is a minimal params object
 * that asks for images.
 */
package com.velleria.yinchaoclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [ShadowFileChooserParams::class])
class WebBasicTest : AppTest() {

    private class Chooser : WebChromeClient.FileChooserParams() {
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
    }

    @Test
    fun fileChooserAnswersThePageWithThePickedUriOrNullOnCancel() {
        val activity = start()
        val answers = mutableListOf<Array<Uri>?>()
        // One callback collects every answer, so the list shows how many times the page was
        // answered and with what.
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val picked = Uri.parse("content://media/external/images/1")

        // Each round opens the chooser through the client installed on the web view and checks the
        // request code and intent it started. It then returns the result: OK with the picked Uri,
        // or cancelled with no data.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(shadowOf(inner(activity)).webChromeClient.onShowFileChooser(inner(activity), callback, Chooser()))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Environment.INPUT_IMAGE_REQUEST_CODE, started.requestCode)
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, result,
                if (result == Activity.RESULT_OK) Intent().setData(picked) else null)
        }

        // Two answers for two rounds: the picked Uri, then null for the cancel, which is what
        // parseResult gives for any result without data.
        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
    }

    @Test
    fun authenticationIsKeptForTheNextStartUntilLogout() {
        val activity = start()
        callNative(activity, "updateAuthentication", """{"uid":"42","token":"abc"}""")
        pageCalls(activity)
        // A second activity started after the update loads the page for uid 42.
        assertEquals(Environment.baseURL + "/?uid=42&token=abc", shadowOf(inner(start())).lastLoadedUrl)

        callNative(activity, "userDidLogout")
        // After logout, an update without token changes nothing, so the next start gets the bare
        // URL.
        callNative(activity, "updateAuthentication", """{"uid":"7"}""")
        pageCalls(activity)
        assertEquals(Environment.baseURL, shadowOf(inner(start())).lastLoadedUrl)
    }

    @Test
    fun openSystemBrowserStartsAViewIntentForTheUrl() {
        val activity = start()
        callNative(activity, "openSystemBrowser", """{"url":"https://example.org/x"}""")
        pageCalls(activity)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.org/x"), intent.data)
    }

    @Test
    fun getDeviceAgentAnswersThePageCallback() {
        val activity = start()
        callNative(activity, "getDeviceAgent", callback = "cb_7")

        val data = pageCalls(activity).named("cb_7").single()
        assertEquals("android", data.get("platform").asString)
        assertEquals(Build.MODEL, data.get("model").asString)
        assertEquals(Build.VERSION.RELEASE, data.get("systemVersion").asString)
    }

    @Test
    fun webLinksStayInTheViewAndOtherSchemesGoToTheSystem() {
        val activity = start()
        val client = shadowOf(inner(activity)).webViewClient

        // An https link returns false, so the web view loads it itself and no activity starts.
        // tel: returns true and is handed to the system as a view intent.
        assertFalse(client.shouldOverrideUrlLoading(inner(activity), "https://www.app.example/home/room"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(inner(activity), "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).nextStartedActivity.data)
    }
}

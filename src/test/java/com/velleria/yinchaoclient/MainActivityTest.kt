/*
 * Checks how MainActivity starts and handles back. The window has no title, the "android" bridge
 * is installed, and the page URL carries the saved uid and token only when both exist. saveUser
 * writes to the same "userInfo" preferences the app reads, and commits synchronously so the next
 * start sees them.
 */
package com.velleria.yinchaoclient

import android.content.Context
import android.view.Window
import com.velleria.yinchaoclient.javascript.JavascriptImlInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    private fun saveUser(vararg entries: Pair<String, String>) {
        val editor = RuntimeEnvironment.getApplication()
            .getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
        entries.forEach { editor.putString(it.first, it.second) }
        editor.commit()
    }

    @Test
    fun startShowsTheBarePageWithTheBridge() {
        val activity = start()

        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(shadowOf(inner(activity)).getJavascriptInterface("android") is JavascriptImlInterface)
        assertEquals(Environment.baseURL, shadowOf(inner(activity)).lastLoadedUrl)
    }

    @Test
    fun startLoadsThePageForTheSavedUserOnlyWhenUidAndTokenAreBothSaved() {
        // Writes accumulate in the preferences. uid alone still gives the bare URL; adding token
        // then gives the base URL plus /?uid=42&token=abc.
        saveUser("uid" to "42")
        assertEquals(Environment.baseURL, shadowOf(inner(start())).lastLoadedUrl)

        saveUser("token" to "abc")
        assertEquals(Environment.baseURL + "/?uid=42&token=abc", shadowOf(inner(start())).lastLoadedUrl)
    }

    @Test
    fun backStepsThroughWebHistoryAndNeverClosesTheActivity() {
        val activity = start()
        val web = shadowOf(inner(activity))

        // With no history, back neither goes back in the page nor finishes the activity. After two
        // pushed entries, it goes back exactly once.
        activity.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.pushEntryToHistory("https://www.app.example/home")
        web.pushEntryToHistory("https://www.app.example/home/room")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}

/*
 * Checks the app-wide parts around a voice room. Connectivity broadcasts reach the page as
 * onNetworkChanged, entering a room starts KeepAliveService with an ongoing foreground
 * notification, and onAppStateChanged fires only once a room is entered. enterRoom makes the three
 * page calls that lead into room 12, the last with callback cb_enter. pageCalls then drains the
 * looper so their effects have run.
 */
package com.velleria.yinchaoclient

import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.velleria.yinchaoclient.services.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class ServicesTest : AppTest() {

    private fun enterRoom(activity: MainActivity) {
        callNative(activity, "login", """{"appId":1,"userId":"u1","userSig":"sig"}""")
        callNative(activity, "createChatRoom", """{"roomId":12,"roomName":"Tea","seatCount":7,"coverUrl":"c.png"}""")
        callNative(activity, "enterChatRoom", """{"appId":1,"roomId":12,"userId":"u1","userSig":"sig"}""", "cb_enter")
    }

    @Test
    fun networkChangesReachThePage() {
        val activity = start()
        val application = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        val seen = listOf(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED).map { state ->
            val detailed = NetworkInfo.DetailedState.valueOf(state.name)
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
            application.sendBroadcast(android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            pageCalls(activity).named("onNetworkChanged").single().get("isConnected").asBoolean
        }
        assertEquals(listOf(false, true), seen)
    }

    @Test
    fun enteringARoomKeepsTheAppAliveInTheForeground() {
        val activity = start()
        enterRoom(activity)
        pageCalls(activity)

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)

        // The started intent is only recorded, so the test builds the service from it and runs
        // onStartCommand itself to see the notification.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun thePageHearsTheAppGoToTheBackgroundOnceARoomIsEntered() {
        val activity = start()
        val controller = controllers.last()

        // Before any room, a full round to the background and back sends nothing, because
        // AppLifecycleListener has no webView until a room is entered.
        controller.pause().stop().restart().resume()
        assertEquals(listOf<Any>(), pageCalls(activity).named("onAppStateChanged"))

        enterRoom(activity)
        pageCalls(activity)
        controller.pause().stop()
        val background = pageCalls(activity).named("onAppStateChanged")
        controller.restart().resume()
        val foreground = pageCalls(activity).named("onAppStateChanged")

        assertEquals(listOf(false, true), (background + foreground).map { it.get("isForeground").asBoolean })
    }
}

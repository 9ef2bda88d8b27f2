/*
 * Drives the voice room through the page bridge and checks what the page hears back. It covers
 * malformed calls, login and logout, creating, entering, leaving and destroying rooms, seat
 * changes, audio settings, messages, invitations and the event names WebVoiceRoomHandler sends.
 * Each test starts a fresh activity. step makes one call and drains the looper, so its result
 * holds every page call that call caused: both the answer under the given callback id and room
 * events such as onSeatListChange.
 */
package com.velleria.yinchaoclient

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoom
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoomDef
import com.tencent.trtc.TRTCCloudDef
import com.velleria.yinchaoclient.webrtc.WebVoiceRoomHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class VoiceRoomTest : AppTest() {

    private lateinit var activity: MainActivity

    /** One page call and what the page got back for it. */
    private fun step(method: String, data: String = "{}", callback: String? = null): List<JsonObject> {
        callNative(activity, method, data, callback)
        return pageCalls(activity)
    }

    /**
     * single fails the test when the callback is answered zero times or more than once.
     */
    private fun success(calls: List<JsonObject>, callback: String) =
        calls.named(callback).single().get("success").asBoolean

    /**
     * Room 12 with seven seats. Its creator sits at index 0, as the seat test's first leave shows.
     */
    private val room12 = """{"roomId":12,"roomName":"Tea","seatCount":7,"coverUrl":"https://www.app.example/c.png"}"""

    private fun loginAndCreateRoom() {
        activity = start()
        step("login", """{"appId":1,"userId":"u1","userSig":"sig"}""")
        step("createChatRoom", room12)
    }

    private fun userIdOf(event: JsonObject) = event.getAsJsonObject("userInfo").get("userId").asString

    @Test
    fun malformedCallsAndUnknownMethodsAnswerNothingAndMissingKeysAreLogged() {
        activity = start()
        // Unparseable JSON is dropped with a log under JSBridgeParameter and no page call. An
        // unknown method gets no answer, even with a callback, only a log. A known method missing
        // userSig answers cb_2 with success false and logs under WebRTCBridge.
        callNativeJson(activity, "{not json")
        assertEquals(listOf<JsonObject>(), pageCalls(activity))
        assertTrue(ShadowLog.getLogsForTag("JSBridgeParameter").isNotEmpty())

        assertEquals(listOf<JsonObject>(), step("fly", callback = "cb_1"))
        assertEquals("JS Call unknown native function", ShadowLog.getLogsForTag("JavascriptImlInterface").last().msg)

        assertFalse(success(step("login", """{"appId":1,"userId":"u1"}""", "cb_2"), "cb_2"))
        assertTrue(ShadowLog.getLogsForTag("WebRTCBridge").isNotEmpty())
    }

    @Test
    fun loginLogoutAndTheProfileThatLaterEventsCarry() {
        activity = start()
        // An empty userSig fails the login; the same user with a signature succeeds.
        assertFalse(success(step("login", """{"appId":1,"userId":"u1","userSig":""}""", "cb_in"), "cb_in"))
        assertTrue(success(step("login", """{"appId":1,"userId":"u1","userSig":"sig"}""", "cb_in"), "cb_in"))

        // The profile set after login is what the creator's own onAnchorEnterSeat carries when the
        // room is created.
        step("setSelfProfile", """{"name":"Ann","avatar":"https://www.app.example/a.png"}""")
        val seated = step("createChatRoom", room12).named("onAnchorEnterSeat").single()
        assertEquals("Ann", seated.getAsJsonObject("userInfo").get("userName").asString)

        // Logout succeeds once; the next logout, with nobody logged in, answers false.
        assertTrue(success(step("logout", callback = "cb_out"), "cb_out"))
        assertFalse(success(step("logout", callback = "cb_out"), "cb_out"))
    }

    @Test
    fun roomsAreCreatedAsThePageAsksAndAnswered() {
        activity = start()
        step("login", """{"appId":1,"userId":"u1","userSig":"sig"}""")
        // The created room comes back as onRoomInfoChange with the page's roomId, roomName and
        // coverUrl. The last onSeatListChange lists seatCount entries, here five. Creating roomId
        // 15 a second time fails.
        val created = step("createChatRoom", """{"roomId":15,"roomName":"Tea","seatCount":5,"coverUrl":"c.png"}""", "cb_new")
        assertTrue(success(created, "cb_new"))
        val info = created.named("onRoomInfoChange").single()
        assertEquals(listOf("15", "Tea", "c.png"), listOf("roomId", "roomName", "coverUrl").map { info.get(it).asString })
        assertEquals(5, created.last { it.get("callbackId").asString == "onSeatListChange" }.getAsJsonArray("data").size())
        assertFalse(success(step("createChatRoom", """{"roomId":15,"roomName":"Tea","seatCount":5,"coverUrl":"c.png"}""", "cb_new"), "cb_new"))
    }

    @Test
    fun roomsAreEnteredLeftAndDestroyed() {
        loginAndCreateRoom()
        val enter = """{"appId":1,"roomId":12,"userId":"u1","userSig":"sig"}"""

        // Entering answers cb_enter, announces u1 through onAudienceEnter and sends the room info
        // for room 12.
        val entered = step("enterChatRoom", enter, "cb_enter")
        assertTrue(success(entered, "cb_enter"))
        assertEquals("u1", entered.named("onAudienceEnter").single().get("userId").asString)
        assertEquals(12, entered.named("onRoomInfoChange").single().get("roomId").asInt)

        // Exiting answers cb_exit and also frees the creator's seat at index 0.
        val exited = step("exitRoom", callback = "cb_exit")
        assertTrue(success(exited, "cb_exit"))
        assertEquals(0, exited.named("onAnchorLeaveSeat").single().get("index").asInt)

        // After the room is entered again, destroying it gives onRoomDestroy with "12", and
        // entering afterwards fails.
        step("enterChatRoom", enter)
        assertEquals("12", step("destroyChatRoom").named("onRoomDestroy").single().get("roomId").asString)
        assertFalse(success(step("enterChatRoom", enter, "cb_enter"), "cb_enter"))
    }

    @Test
    fun seatChangesReachThePageWithTheSeatList() {
        loginAndCreateRoom()

        // Seat steps run in order on seven seats. u1 leaves seat 0 and takes seat 2; u2 is picked
        // onto seat 3 and kicked off again; seat 1 is muted and closed. A move to seat 1, closed
        // just before, produces no page calls, while a move to seat 4 leaves seat 2 and then
        // enters seat 4.
        val left = step("leaveSeat")
        assertEquals(0, left.named("onAnchorLeaveSeat").single().get("index").asInt)
        assertEquals(2, step("enterSeat", """{"seatIndex":2}""").named("onAnchorEnterSeat").single().get("index").asInt)
        assertEquals("u2", userIdOf(step("pickSeat", """{"seatIndex":3,"userId":"u2"}""").named("onAnchorEnterSeat").single()))
        assertEquals("u2", userIdOf(step("kickSeat", """{"seatIndex":3,"userId":"u2"}""").named("onAnchorLeaveSeat").single()))
        assertTrue(step("muteSeat", """{"seatIndex":1,"isMute":true}""").named("onSeatMute").single().get("isMute").asBoolean)
        assertTrue(step("closeSeat", """{"seatIndex":1,"isClose":true}""").named("onSeatClose").single().get("isClose").asBoolean)
        assertEquals(listOf<JsonObject>(), step("moveSeat", """{"seatIndex":1}"""))
        val moved = step("moveSeat", """{"seatIndex":4}""")
        assertEquals(2, moved.named("onAnchorLeaveSeat").single().get("index").asInt)
        assertEquals(4, moved.named("onAnchorEnterSeat").single().get("index").asInt)

        // In the final seat list only seat 4 is used, by u1. Seat 1 stays closed and muted even
        // though it is empty.
        val seats = moved.last { it.get("callbackId").asString == "onSeatListChange" }.getAsJsonArray("data")
        assertEquals(7, seats.size())
        assertEquals((0 until 7).map { it == 4 }, seats.map { it.asJsonObject.get("isUsed").asBoolean })
        assertEquals("u1", seats[4].asJsonObject.get("userId").asString)
        assertTrue(seats[1].asJsonObject.get("isClose").asBoolean && seats[1].asJsonObject.get("isMute").asBoolean)
    }

    @Test
    fun audioSettingsReachTheRoom() {
        activity = start()
        step("login", """{"appId":1,"userId":"u1","userSig":"sig"}""")
        // The shared room instance for this activity; the assertions read each setting back from
        // it after the matching page call.
        val room = TRTCVoiceRoom.sharedInstance(activity)

        step("startMicrophone")
        assertTrue(room.microphoneStarted)
        step("stopMicrophone")
        assertFalse(room.microphoneStarted)
        step("setAudioCaptureVolume", """{"volume":60}""")
        step("setAudioPlayoutVolume", """{"volume":70}""")
        step("muteRemoteAudio", """{"userId":"u2","mute":true}""")
        step("muteAllRemoteAudio", """{"mute":true}""")
        step("setSpeaker", """{"useSpeaker":false}""")
        // The page's key here is the capitalised AudioQuality.
        step("setAudioQuality", """{"AudioQuality":3}""")
        step("setVoiceEarMonitorEnable", """{"enable":true}""")
        // Expected values follow the calls above in order: capture 60, playout 70, u2 muted, all
        // remote audio muted, speaker off, quality 3, ear monitor on.
        assertEquals(listOf<Any>(60, 70, true, true, false, 3, true),
            listOf(room.audioCaptureVolume, room.audioPlayoutVolume, room.remoteAudioMuted["u2"],
                room.allRemoteAudioMuted, room.speakerOn, room.audioQuality, room.voiceEarMonitorEnabled))

        // Muting local audio also tells the page through onUserMicrophoneMute, naming the
        // logged-in u1.
        val muted = step("muteLocalAudio", """{"mute":true}""").named("onUserMicrophoneMute").single()
        assertTrue(room.localAudioMuted)
        assertEquals("u1", muted.get("userId").asString)
        assertTrue(muted.get("mute").asBoolean)
    }

    @Test
    fun textAndCustomMessagesComeBackUnderTheirOwnKindWithTheSender() {
        loginAndCreateRoom()

        // The second message holds an apostrophe and a backslash. Both must survive being quoted
        // into the JSBridge.handler script and unquoted again by pageCalls.
        for (message in listOf("hi", "it's \\ ok")) {
            for ((method, event) in listOf("sendRoomTextMsg" to "onRecvRoomTextMsg", "sendRoomCustomMsg" to "onRecvRoomCustomMsg")) {
                val data = JsonObject().apply { addProperty("cmd", "wave"); addProperty("message", message) }
                val received = step(method, data.toString()).named(event).single()
                assertEquals(message, received.get("message").asString)
                assertEquals("u1", userIdOf(received))
            }
        }
        assertEquals("wave", step("sendRoomCustomMsg", """{"cmd":"wave","message":"m"}""").named("onRecvRoomCustomMsg").single().get("cmd").asString)
    }

    @Test
    fun invitationsToTheOwnUserAreAnsweredOnce() {
        activity = start()
        step("login", """{"appId":1,"userId":"u1","userSig":"sig"}""")
        // The invitation goes to u1, the logged-in user, so the same client receives it.
        val invite = """{"userId":"u1","cmd":"call","content":"room 12"}"""

        // Each round sends a fresh invitation and ends it with one answer. The event for that
        // answer carries the invitation id and u1 as invitee, and repeating the answer on the same
        // id produces nothing.
        for ((answer, event) in listOf("acceptInvitation" to "onInviteeAccepted",
                "rejectInvitation" to "onInviteeRejected", "cancelInvitation" to "onInvitationCancelled")) {
            val received = step("sendInvitation", invite).named("onReceiveNewInvitation").single()
            assertEquals(listOf("u1", "call", "room 12"), listOf("inviter", "cmd", "content").map { received.get(it).asString })
            val id = JsonObject().apply { addProperty("id", received.get("id").asString) }.toString()

            val answered = step(answer, id).named(event).single()
            assertEquals(received.get("id"), answered.get("id"))
            assertEquals("u1", answered.get("invitee").asString)
            assertEquals(listOf<JsonObject>(), step(answer, id))
        }
    }

    @Test
    fun everyRoomEventReachesThePageUnderItsOwnName() {
        activity = start()
        // A handler on this activity's web view is called directly, without a room, to check each
        // callback's event name and data shape.
        val handler = WebVoiceRoomHandler(x5(activity))
        val user = TRTCVoiceRoomDef.UserInfo().apply { userId = "u2"; userName = "Bo" }
        val volume = TRTCCloudDef.TRTCVolumeInfo().apply { userId = "u2"; volume = 30 }

        handler.onError(-1, "e")
        handler.onWarning(2, "w")
        handler.onDebugLog("d")
        handler.onRoomDestroy("12")
        handler.onRoomInfoChange(TRTCVoiceRoomDef.RoomInfo().apply { roomId = 12 })
        handler.onSeatListChange(listOf(TRTCVoiceRoomDef.SeatInfo()))
        handler.onAnchorEnterSeat(1, user)
        handler.onAnchorLeaveSeat(1, user)
        // A leave with no user sends nothing: the expected list below has one onAnchorLeaveSeat
        // for the two leaves.
        handler.onAnchorLeaveSeat(1, null)
        handler.onSeatMute(1, true)
        handler.onUserMicrophoneMute("u2", true)
        handler.onSeatClose(1, true)
        handler.onAudienceEnter(user)
        handler.onAudienceExit(user)
        handler.onUserVolumeUpdate(listOf(volume), 30)
        handler.onRecvRoomTextMsg("t", user)
        handler.onRecvRoomCustomMsg("c", "m", user)
        handler.onReceiveNewInvitation("i1", "u2", "call", "x")
        handler.onInviteeAccepted("i1", "u1")
        handler.onInviteeRejected("i1", "u1")
        handler.onInvitationCancelled("i1", "u1")
        val calls = pageCalls(activity)

        // Twenty names for twenty-one handler calls, in call order, because the null-user leave is
        // dropped. The data indexes below follow this list.
        assertEquals(listOf("onError", "onWarning", "onDebugLog", "onRoomDestroy", "onRoomInfoChange",
            "onSeatListChange", "onAnchorEnterSeat", "onAnchorLeaveSeat", "onSeatMute", "onUserMicrophoneMute",
            "onSeatClose", "onAudienceEnter", "onAudienceExit", "onUserVolumeUpdate", "onRecvRoomTextMsg",
            "onRecvRoomCustomMsg", "onReceiveNewInvitation", "onInviteeAccepted", "onInviteeRejected",
            "onInvitationCancelled"), calls.map { it.get("callbackId").asString })
        val data = calls.map { it.get("data") }
        // Comparing exact strings also fixes key order, and shows that userInfo holds only the
        // fields that were set, here userId and userName.
        assertEquals("""{"code":-1,"message":"e"}""", data[0].toString())
        assertTrue(data[5] is JsonArray)
        assertEquals("""{"index":1,"userInfo":{"userId":"u2","userName":"Bo"}}""", data[6].toString())
        assertEquals("""{"index":1,"isMute":true}""", data[8].toString())
        assertEquals("""{"userId":"u2","mute":true}""", data[9].toString())
        assertEquals("Bo", data[11].asJsonObject.get("userName").asString)
        val volumes = data[13].asJsonObject
        assertEquals(30, volumes.get("totalVolume").asInt)
        assertEquals("u2", volumes.getAsJsonArray("userVolumes")[0].asJsonObject.get("userId").asString)
        assertEquals(listOf("c", "m"), listOf("cmd", "message").map { data[15].asJsonObject.get(it).asString })
        assertEquals("""{"id":"i1","inviter":"u2","cmd":"call","content":"x"}""", data[16].toString())
        assertEquals("""{"id":"i1","invitee":"u1"}""", data[19].toString())
    }
}

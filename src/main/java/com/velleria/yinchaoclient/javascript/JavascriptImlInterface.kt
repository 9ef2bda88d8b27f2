/*
 * Receives every call from page scripts through one method, parses the JSON message, and hands it
 * to a native bridge chosen by its method name. Room, chat room, seat, invitation and audio
 * methods go to the WebRTC bridge. Authentication, browser, device and logout-notice requests go
 * to the basic bridge. Each handler is posted to the WebView so it runs on the view's UI thread
 * rather than on the thread the JavaScript call arrives on. Both bridges are created once per
 * interface and share the activity context and WebView.
 */
package com.velleria.yinchaoclient.javascript

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.velleria.yinchaoclient.webbasic.WebBasicBridge
import com.velleria.yinchaoclient.webrtc.WebRTCBridge

/**
 * Built by MainActivity with the same WebView it is added to, so both bridges work with the page
 * that made the call.
 */
class JavascriptImlInterface internal constructor(private val context: Context, private val webView: X5WebView) {

    /**
     * One instance serves every call, so any state it keeps lasts as long as this interface.
     */
    private val bridge: WebRTCBridge = WebRTCBridge(context, webView)
    /**
     * Serves updateAuthentication, openSystemBrowser, getDeviceAgent and userDidLogout.
     */
    private val basicBridge : WebBasicBridge = WebBasicBridge(context, webView)


    // JS调用原生方法的统一入口
    @JavascriptInterface
    fun native_(jsonString: String) {
        // Expects a message such as {"method":"login","callback":"cb1","data":{}}; parse errors
        // are only logged, leaving method empty so the else branch handles it.
        val parameter = JSBridgeParameter(jsonString)

        // run makes post resolve to the WebView, so each branch queues its work on the UI thread
        // and native_ returns before the bridge call runs.
        webView.run {

            // Matching is exact and case-sensitive; an unlisted name reaches only the else branch.
            when (parameter.method) {
                "exitRoom" -> {
                    post {
                        bridge.exitRoom(parameter) //退出房间
                    }
                }
                "login" -> {
                    post {
                        bridge.login(parameter) //登录
                    }
                }
                "updateAuthentication" -> {
                    // Account calls are split: login and logout go to the WebRTC bridge, while
                    // updateAuthentication and userDidLogout go to the basic bridge.
                    post {
                        basicBridge.updateAuthentication(parameter) //更新授权
                    }
                }
                "logout" -> {
                    post {
                        bridge.logout(parameter) //登出
                    }
                }
                "setSelfProfile" -> {
                    post {
                        bridge.setSelfProfile(parameter) //设置自己的信息
                    }
                }
                "createChatRoom" -> {
                    post {
                        bridge.createChatRoom(parameter) //创建聊天室
                    }
                }
                "destroyChatRoom" -> {
                    post {
                        bridge.destroyChatRoom(parameter) //销毁聊天室
                    }
                }
                "enterChatRoom" -> {
                    post {
                        bridge.enterChatRoom(parameter) //进入聊天室
                    }
                }
                "sendRoomTextMsg" -> {
                    post {
                        bridge.sendRoomTextMsg(parameter) //发送聊天室文本消息
                    }
                }
                "sendRoomCustomMsg" -> {
                    post {
                        bridge.sendRoomCustomMsg(parameter) //发送聊天室自定义消息
                    }
                }
                "sendInvitation" -> {
                    post {
                        bridge.sendInvitation(parameter) //发送信令邀请
                    }
                }
                "cancelInvitation" -> {
                    post {
                        bridge.cancelInvitation(parameter) //发送信令取消
                    }
                }
                "acceptInvitation" -> {
                    post {
                        bridge.acceptInvitation(parameter) //发送信令接收
                    }
                }
                "rejectInvitation" -> {
                    post {
                        bridge.rejectInvitation(parameter) //发送信令拒绝
                    }
                }
                "startMicrophone" -> {
                    // The audio controls from here through setAudioPlayoutVolume pass the raw
                    // parameter unchanged; reading the data fields is up to the bridge.
                    post {
                        bridge.startMicrophone(parameter) //开启麦克风采集和推流
                    }
                }
                "stopMicrophone" -> {
                    post {
                        bridge.stopMicrophone(parameter) //关闭麦克风采集和推流
                    }
                }
                "setAudioCaptureVolume" -> {
                    post {
                        bridge.setAudioCaptureVolume(parameter) //设置采集音量
                    }
                }
                "muteLocalAudio" -> {
                    post {
                        bridge.muteLocalAudio(parameter) //静音与解除静音
                    }
                }
                "muteRemoteAudio" -> {
                    post {
                        bridge.muteRemoteAudio(parameter) //订阅和取消订阅指定音频流
                    }
                }
                "muteAllRemoteAudio" -> {
                    post {
                        bridge.muteAllRemoteAudio(parameter) //订阅和取消订阅所有音频流
                    }
                }
                "setAudioPlayoutVolume" -> {
                    post {
                        bridge.setAudioPlayoutVolume(parameter) //设置所有播放流音量
                    }
                }
                "muteSeat" -> {
                    // Seat management from muteSeat through moveSeat, along with the speaker,
                    // quality and ear monitor settings, also goes to the WebRTC bridge.
                    post {
                        bridge.muteSeat(parameter) //锁麦解麦
                    }
                }
                "setSpeaker" -> {
                    post {
                        bridge.setSpeaker(parameter) //使用扬声器
                    }
                }
                "enterSeat" -> {
                    post {
                        bridge.enterSeat(parameter) //上麦(加入主播)
                    }
                }
                "pickSeat" -> {
                    post {
                        bridge.pickSeat(parameter) //拉人上麦
                    }
                }
                "leaveSeat" -> {
                    post {
                        bridge.leaveSeat(parameter) //下麦(退出主播)
                    }
                }
                "kickSeat" -> {
                    post {
                        bridge.kickSeat(parameter) //踢下麦
                    }
                }
                "closeSeat" -> {
                    post {
                        bridge.closeSeat(parameter) //麦位关闭
                    }
                }
                "setAudioQuality" -> {
                    post {
                        bridge.setAudioQuality(parameter) //设置音频质量
                    }
                }
                "moveSeat" -> {
                    post {
                        bridge.moveSeat(parameter) //移动座位
                    }
                }
                "setVoiceEarMonitorEnable" -> {
                    post {
                        bridge.setVoiceEarMonitorEnable(parameter) //设置耳返状态
                    }
                }
                "openSystemBrowser" -> {
                    // The remaining named methods use the basic bridge.
                    post {
                        basicBridge.openSystemBrowser(parameter) //打开系统浏览器
                    }
                }
                "getDeviceAgent" -> {
                    post {
                        basicBridge.getDeviceAgent(parameter) //获取设备信息
                    }
                }
                "userDidLogout" -> {
                    post {
                        basicBridge.userDidLogout(parameter) //用户退出登录
                    }
                }
                else -> {
                    // No reply is sent to the page here, so any callback id in the message goes
                    // unanswered.
                    post {
                        Log.e("JavascriptImlInterface", "JS Call unknown native function")
                    }
                }
            }
        }
    }
}

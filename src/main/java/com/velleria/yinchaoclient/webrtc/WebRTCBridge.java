/*
 * Takes voice-room commands from the web page as JSBridgeParameter objects, reads their fields
 * from the JSON data and calls the matching TRTCVoiceRoom method on one instance held in a field.
 * Only login, logout, enterChatRoom and exitRoom fill that field, so the room, seat and audio
 * methods reach the SDK only after one of them has run. Results for the page go through answer and
 * callWebView, which wrap a success flag in JSON and queue the script on the web view. Room and
 * seat events from the SDK go to a single WebVoiceRoomHandler, which is set as the delegate
 * whenever the instance is taken.
 */
package com.velleria.yinchaoclient.webrtc;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.velleria.yinchaoclient.javascript.JSBridgeParameter;
import com.velleria.yinchaoclient.javascript.X5WebView;
import com.velleria.yinchaoclient.listener.AppLifecycleListener;
import com.velleria.yinchaoclient.services.KeepAliveService;
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoom;
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoomDef;

/**
 * Forwards voice-room calls from the web page to TRTCVoiceRoom. Only login, logout, createChatRoom,
 * enterChatRoom and exitRoom answer through the page's callbackID; the other methods send the call
 * and drop the SDK result.
 */
public class WebRTCBridge   {
    private static final String TAG = "WebRTCBridge";
    private final Context context;
    private final X5WebView webView;
    /**
     * Null until login, logout, enterChatRoom or exitRoom sets it. While it is null the other methods
     * do nothing, or log the NullPointerException that their try block catches.
     */
    private TRTCVoiceRoom mTRTCVoiceRoom;
    /**
     * Built once per bridge and set as the delegate at every login and setup, so SDK events always
     * go to the same web view.
     */
    private final WebVoiceRoomHandler webVoiceRoomHandler;
    public WebRTCBridge(Context context, X5WebView webView) {
        this.context = context;
        this.webView = webView;
        this.webVoiceRoomHandler = new WebVoiceRoomHandler(webView);
    }

    /**
     * Reads appId, userId and userSig, then starts the SDK login. The page's callback runs later,
     * from the SDK result, not when this method returns.
     */
    public void login(final JSBridgeParameter parameter) {
        String userId;
        String userSig;
        int sdkAppId;
        try {
            // Gson's get returns null for a missing key, so a missing field throws here. The catch
            // below logs it and answers the page with {"success": false}.
            sdkAppId = parameter.getData().get("appId").getAsInt();
            userId = parameter.getData().get("userId").getAsString();
            userSig = parameter.getData().get("userSig").getAsString();

            if (userId == null || userSig == null) {
                return;
            }

            TRTCVoiceRoom trtcVoiceRoom = TRTCVoiceRoom.sharedInstance(this.context);
            // The delegate is set before login, so events from this instance reach
            // webVoiceRoomHandler from the first SDK call on.
            trtcVoiceRoom.setDelegate(webVoiceRoomHandler);
            trtcVoiceRoom.login(sdkAppId, userId, userSig, (code, message) -> {
                answer(parameter.getCallbackID(), code == 0);
            });
            // The field is set as soon as login is sent, before its result comes back, so it stays
            // set even when the SDK reports a failure code.
            mTRTCVoiceRoom = trtcVoiceRoom;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            answer(parameter.getCallbackID(), false);
        }
    }

    /**
     * Takes no fields from the page data. Only the callbackID is used, for the answer sent from
     * the SDK callback.
     */
    public void logout(final JSBridgeParameter parameter) {
        setUpVoiceRoomIfNeeded();

        mTRTCVoiceRoom.logout((code, message) -> {
            answer(parameter.getCallbackID(), code == 0);
        });
    }

    /**
     * Sends no answer to the page in any case, so a missing name or avatar leaves only a log line.
     */
    public void setSelfProfile(final JSBridgeParameter parameter) {
        String userName;
        String avatarUrl;
        try {
            userName = parameter.getData().get("name").getAsString();
            avatarUrl = parameter.getData().get("avatar").getAsString();

            if (userName == null || avatarUrl == null) {
                return;
            }

            // The callback argument is null, so the result of the profile change is never seen
            // here.
            mTRTCVoiceRoom.setSelfProfile(userName, avatarUrl, null);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void getRoomInfoList(final JSBridgeParameter parameter) {

    }

    /**
     * Creates the room with the page's roomId, roomName, seatCount and coverUrl, and answers the page.
     */
    public void createChatRoom(final JSBridgeParameter parameter) {
        int roomId;
        TRTCVoiceRoomDef.RoomParam roomParam = new TRTCVoiceRoomDef.RoomParam();
        // This method does not call setUpVoiceRoomIfNeeded. A null field throws at createRoom,
        // lands in the catch and answers false, so a room can only be created after one of the
        // calls that set the field.
        try {
            roomId = parameter.getData().get("roomId").getAsInt();
            roomParam.roomName = parameter.getData().get("roomName").getAsString();
            // needRequest is always false here, and no page key can change it.
            roomParam.needRequest = false;
            roomParam.seatCount = parameter.getData().get("seatCount").getAsInt();
            roomParam.coverUrl = parameter.getData().get("coverUrl").getAsString();

            mTRTCVoiceRoom.createRoom(roomId, roomParam, (code, message) -> {
                if (code == 0) {
                    // On success the creator takes seat 0 at once. That seat result is dropped,
                    // and the answer below does not wait for it, so success tells the page only
                    // that the room was created.
                    mTRTCVoiceRoom.enterSeat(0, (code1, message1) -> {
                    });
                }
                answer(parameter.getCallbackID(), code == 0);
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            answer(parameter.getCallbackID(), false);
        }
    }

    public void destroyChatRoom(final JSBridgeParameter parameter) {
        // Before any instance is set, this returns without sending anything to the page.
        if (mTRTCVoiceRoom == null) {
            return;
        }
        mTRTCVoiceRoom.destroyRoom((code, message) -> {
        });
    }

    public void enterChatRoom(final JSBridgeParameter parameter) {
        int roomId;
        int sdkAppId;
        String userId;
        String userSig;
        try {
            sdkAppId = parameter.getData().get("appId").getAsInt();
            roomId = parameter.getData().get("roomId").getAsInt();
            userId = parameter.getData().get("userId").getAsString();
            userSig = parameter.getData().get("userSig").getAsString();

            // Runs after all four fields are read, so a missing field fails before the instance is
            // taken and the field stays as it was.
            setUpVoiceRoomIfNeeded();

            mTRTCVoiceRoom.enterRoom(sdkAppId, roomId, userId, userSig, (code, message) -> {
                // The answer is sent before the keep-alive steps, so the page gets the result
                // first.
                answer(parameter.getCallbackID(), code == 0);

                // Only a user who is in the room keeps the app alive and tells the page its state.
                if (code == 0) {
                    KeepAliveService.Companion.start(this.context);
                    AppLifecycleListener.INSTANCE.setWebView(this.webView);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            answer(parameter.getCallbackID(), false);
        }
    }

    public void exitRoom(final JSBridgeParameter parameter) {
        // The field stays set after the exit, so later seat and audio calls still reach the same
        // instance.
        setUpVoiceRoomIfNeeded();

        mTRTCVoiceRoom.exitRoom((code, message) -> {
            answer(parameter.getCallbackID(), code == 0);
        });
    }

    public void enterSeat(final JSBridgeParameter parameter) {
        int index;
        try {
            // seatIndex goes to the SDK unchanged, and no bounds check is made here.
            index = parameter.getData().get("seatIndex").getAsInt();
            mTRTCVoiceRoom.enterSeat(index, (code, message) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void leaveSeat(final JSBridgeParameter parameter) {
        if (mTRTCVoiceRoom == null) {
            return;
        }
        mTRTCVoiceRoom.leaveSeat((code, message) -> {
        });
    }

    public void pickSeat(final JSBridgeParameter parameter) {
        int index;
        String userId;
        try {
            index = parameter.getData().get("seatIndex").getAsInt();
            // Both keys must be present. If either is missing, nothing is sent to the SDK.
            userId = parameter.getData().get("userId").getAsString();

            mTRTCVoiceRoom.pickSeat(index, userId, (code, message) -> {

            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void kickSeat(final JSBridgeParameter parameter) {
        int index;
        try {
            index = parameter.getData().get("seatIndex").getAsInt();
            // The userId value is discarded, but reading it still means a missing userId stops the
            // kick through the catch.
            parameter.getData().get("userId").getAsString();

            mTRTCVoiceRoom.kickSeat(index, (code, message) -> {

            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void muteSeat(final JSBridgeParameter parameter) {
        int index;
        boolean isMute;
        try {
            index = parameter.getData().get("seatIndex").getAsInt();
            // getAsBoolean also accepts strings: "true" gives true, and any other string, such as
            // "yes", gives false.
            isMute = parameter.getData().get("isMute").getAsBoolean();
            mTRTCVoiceRoom.muteSeat(index, isMute, (code, message) -> {

            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void closeSeat(final JSBridgeParameter parameter) {
        int index;
        boolean isClose;
        try {
            index = parameter.getData().get("seatIndex").getAsInt();
            // As in muteSeat, a missing seatIndex or isClose stops the call, and the failure is
            // only logged.
            isClose = parameter.getData().get("isClose").getAsBoolean();

            mTRTCVoiceRoom.closeSeat(index, isClose, (code, message) -> {

            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void moveSeat(final JSBridgeParameter parameter) {
        int index;
        try {
            // Only the target index is read. The call names no user.
            index = parameter.getData().get("seatIndex").getAsInt();

            mTRTCVoiceRoom.moveSeat(index, (code, message) -> {

            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void startMicrophone(final JSBridgeParameter parameter) {
        // Does nothing before the field is set, and sends no answer either way. stopMicrophone
        // behaves the same way.
        if (mTRTCVoiceRoom == null) {
            return;
        }
        mTRTCVoiceRoom.startMicrophone();
    }

    public void stopMicrophone(final JSBridgeParameter parameter) {
        if (mTRTCVoiceRoom == null) {
            return;
        }
        mTRTCVoiceRoom.stopMicrophone();
    }

    public void setVoiceEarMonitorEnable(final JSBridgeParameter parameter) {
        boolean enable;
        try {
            // Like the other audio setters, this reads one key and passes it straight to the
            // instance. A missing key or a null field is only logged.
            enable = parameter.getData().get("enable").getAsBoolean();
            mTRTCVoiceRoom.setVoiceEarMonitorEnable(enable);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setAudioQuality(final JSBridgeParameter parameter) {
        int quality;
        try {
            // The key is "AudioQuality" with a capital A, unlike every other key here, and the int
            // goes to the SDK without any check.
            quality = parameter.getData().get("AudioQuality").getAsInt();
            mTRTCVoiceRoom.setAudioQuality(quality);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void muteLocalAudio(final JSBridgeParameter parameter) {
        boolean mute;
        try {
            mute = parameter.getData().get("mute").getAsBoolean();
            mTRTCVoiceRoom.muteLocalAudio(mute);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setSpeaker(final JSBridgeParameter parameter) {
        boolean useSpeaker;
        try {
            useSpeaker = parameter.getData().get("useSpeaker").getAsBoolean();
            mTRTCVoiceRoom.setSpeaker(useSpeaker);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setAudioCaptureVolume(final JSBridgeParameter parameter) {
        int volume;
        try {
            // The volume is passed on unchanged. This method does no clamping, so the SDK handles
            // values outside its range.
            volume = parameter.getData().get("volume").getAsInt();
            mTRTCVoiceRoom.setAudioCaptureVolume(volume);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setAudioPlayoutVolume(final JSBridgeParameter parameter) {
        int volume;
        try {
            volume = parameter.getData().get("volume").getAsInt();
            mTRTCVoiceRoom.setAudioPlayoutVolume(volume);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void muteRemoteAudio(final JSBridgeParameter parameter) {
        boolean mute;
        String userId;
        try {
            // userId is read before mute. If either is missing, nothing is applied.
            userId = parameter.getData().get("userId").getAsString();
            mute = parameter.getData().get("mute").getAsBoolean();
            mTRTCVoiceRoom.muteRemoteAudio(userId, mute);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void muteAllRemoteAudio(final JSBridgeParameter parameter) {
        boolean mute;
        try {
            // A single flag mutes or unmutes every remote user at once.
            mute = parameter.getData().get("mute").getAsBoolean();
            mTRTCVoiceRoom.muteAllRemoteAudio(mute);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void sendRoomTextMsg(final JSBridgeParameter parameter) {
        String message;
        try {
            message = parameter.getData().get("message").getAsString();
            // The lambda's second parameter is named message1 because a local named message is
            // already in scope, and Java does not allow a lambda parameter to shadow it.
            mTRTCVoiceRoom.sendRoomTextMsg(message, (code, message1) -> {
            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void sendRoomCustomMsg(final JSBridgeParameter parameter) {
        String cmd;
        String message;
        try {
            cmd = parameter.getData().get("cmd").getAsString();
            message = parameter.getData().get("message").getAsString();
            // cmd and message must both be present. The SDK result is dropped, as with the text
            // message.
            mTRTCVoiceRoom.sendRoomCustomMsg(cmd, message, (code, message1) -> {
            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void sendInvitation(final JSBridgeParameter parameter) {
        String userId;
        String cmd;
        String content;
        try {
            userId = parameter.getData().get("userId").getAsString();
            cmd = parameter.getData().get("cmd").getAsString();
            content = parameter.getData().get("content").getAsString();
            // The SDK takes cmd before userId, so the argument order differs from the order in
            // which the keys are read.
            mTRTCVoiceRoom.sendInvitation(cmd, userId, content, (code, message) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void acceptInvitation(final JSBridgeParameter parameter) {
        String id;
        try {
            // Accept, reject and cancel each read only "id" and pass it on unchanged.
            id = parameter.getData().get("id").getAsString();
            mTRTCVoiceRoom.acceptInvitation(id, (code, message) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void rejectInvitation(final JSBridgeParameter parameter) {
        String id;
        try {
            id = parameter.getData().get("id").getAsString();
            mTRTCVoiceRoom.rejectInvitation(id, (code, message) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public void cancelInvitation(final JSBridgeParameter parameter) {
        String id;
        try {
            id = parameter.getData().get("id").getAsString();
            mTRTCVoiceRoom.cancelInvitation(id, (code, message) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Sets the field to the shared instance, with webVoiceRoomHandler as its delegate, unless an
     * earlier call has set it. enterChatRoom, exitRoom and logout need no login before them.
     */
    private void setUpVoiceRoomIfNeeded() {
        // Only fills an empty field, so an instance already set by login keeps its delegate and
        // state.
        if (mTRTCVoiceRoom == null) {
            TRTCVoiceRoom trtcVoiceRoom = TRTCVoiceRoom.sharedInstance(this.context);
            trtcVoiceRoom.setDelegate(webVoiceRoomHandler);
            mTRTCVoiceRoom = trtcVoiceRoom;
        }
    }

    /**
     * Every answer sent to the page has this shape: {"success": true} only when the SDK code is 0.
     */
    private void answer(String callbackID, boolean success) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        callWebView(callbackID, result);
    }

    private void callWebView(String callbackID, JsonObject result) {
        try {
            // The script is built on the calling thread, often an SDK callback thread. If building
            // it throws, the error is logged and the page never gets an answer.
            final String jsonString = JSBridgeParameter.Companion.javascriptEvaluateString(callbackID, result);
            // post queues the evaluation on the view's UI thread, so answer can be called safely
            // from SDK callback threads, and the script runs after this method returns.
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    // The null callback means the script's return value is ignored.
                    webView.evaluateJavascript(jsonString, null);
                }
            });
        } catch (Exception e) {
            Log.e("callWebView", e.getLocalizedMessage());
        }
    }
}

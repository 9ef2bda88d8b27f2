/*
 * Relays voice-room SDK callbacks to a web page. Each TRTCVoiceRoomDelegate method packs its
 * arguments into a JSON payload and asks JSBridgeParameter.Companion.javascriptEvaluateString for
 * a script labelled with the callback's own name. It then queues that script on the stored
 * X5WebView with post, where evaluateJavascript runs it. The only shared state is the webview
 * given to the constructor. Payloads are built on whatever thread the SDK calls from, and only the
 * script run is deferred; an exception while building or posting is logged and that event is
 * dropped.
 */
package com.velleria.yinchaoclient.webrtc;

import android.util.Log;

import com.google.gson.JsonObject;
import com.velleria.yinchaoclient.javascript.JSBridgeParameter;
import com.velleria.yinchaoclient.javascript.X5WebView;
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoomDef;
import com.tencent.liteav.trtcvoiceroom.model.TRTCVoiceRoomDelegate;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every callback is a one-way forward: nothing is returned to the SDK, no room state is kept, and
 * each event is handled on its own.
 */
public class WebVoiceRoomHandler implements TRTCVoiceRoomDelegate {
    /**
     * Receives every event; set only by the constructor and used without a null check, so it must
     * be non-null before the first callback arrives.
     */
    private X5WebView webview = null;

    public WebVoiceRoomHandler(X5WebView webview) {
        this.webview = webview;
    }

    @Override
    public void onError(int code, String message) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("code", code);
            data.addProperty("message", message);
            // The first argument equals the callback name, as in every method below, so the
            // page-side code must expect these exact strings; renaming one silently breaks its
            // listener.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onError", data);
            // jsCode is built before posting and held in a final local so the anonymous Runnable
            // can read it; the try block covers only building and posting, so anything thrown
            // later inside run is not caught here.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    // The null callback means the script's return value is ignored.
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            // The failure is only logged under this tag; the event is not retried and the page
            // never hears of it.
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onWarning(int code, String message) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("code", code);
            data.addProperty("message", message);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onWarning", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onDebugLog(String message) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("message", message);
            // Debug messages go to the page like any other event, one script per message.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onDebugLog", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onRoomDestroy(String roomId) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("roomId", roomId);
            // Only the room id is sent; the page must tear down its own view of the room.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onRoomDestroy", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onRoomInfoChange(TRTCVoiceRoomDef.RoomInfo roomInfo) {
        try {
            // The SDK object is passed as is instead of being wrapped, so the page gets whatever
            // fields javascriptEvaluateString produces from RoomInfo.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onRoomInfoChange", roomInfo);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onSeatListChange(List<TRTCVoiceRoomDef.SeatInfo> seatInfoList) {
        try {
            // The whole seat list is passed as a single argument, so the page receives it as one
            // payload rather than one event per seat.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onSeatListChange", seatInfoList);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onAnchorEnterSeat(int index, TRTCVoiceRoomDef.UserInfo user) {
        try {
            // Round-trips the user through the shared Gson into an org.json object so it nests as
            // a JSON object; putting userJson directly would embed it as a quoted string. For seat
            // 2 the payload is {"index":2,"userInfo":{…}}. A null user makes toJson return "null",
            // and new JSONObject("null") throws, so the event is dropped.
            String userJson = JSBridgeParameter.Companion.getGson().toJson(user);
            JSONObject webUser = new JSONObject(userJson);
            JSONObject data = new JSONObject();
            data.put("index", index);
            data.put("userInfo", webUser);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onAnchorEnterSeat", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onAnchorLeaveSeat(int index, TRTCVoiceRoomDef.UserInfo user) {
        try {
            // Same payload shape as onAnchorEnterSeat, so the page tells entering from leaving
            // only by the event name.
            String userJson = JSBridgeParameter.Companion.getGson().toJson(user);
            JSONObject webUser = new JSONObject(userJson);
            JSONObject data = new JSONObject();
            data.put("index", index);
            data.put("userInfo", webUser);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onAnchorLeaveSeat", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onSeatMute(int index, boolean mute) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("index", index);
            // The key here is "isMute", while onUserMicrophoneMute uses "mute"; the page must read
            // each event's own key.
            data.addProperty("isMute", mute);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onSeatMute", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onUserMicrophoneMute(String userId, boolean mute) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("userId", userId);
            // Keyed by user id rather than seat index, unlike the seat events.
            data.addProperty("mute", mute);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onUserMicrophoneMute", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onSeatClose(int index, boolean isClose) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("index", index);
            // With Gson's addProperty a null value is still written, as a JSON null, so the keys
            // are present even when arguments are null.
            data.addProperty("isClose", isClose);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onSeatClose", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onAudienceEnter(TRTCVoiceRoomDef.UserInfo userInfo) {
        try {
            // The user object is passed directly, unlike the seat events, which wrap it together
            // with an index.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onAudienceEnter", userInfo);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onAudienceExit(TRTCVoiceRoomDef.UserInfo userInfo) {
        try {
            // Same shape as onAudienceEnter; only the event name differs.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onAudienceExit", userInfo);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onUserVolumeUpdate(List<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        try {
            // The volume list goes through the same Gson-to-org.json round trip, this time into a
            // JSONArray; an empty list gives "[]" and an empty array, while a null list gives
            // "null", which JSONArray rejects, so the event is dropped.
            String volumesJson = JSBridgeParameter.Companion.getGson().toJson(userVolumes);
            JSONArray webVolumes = new JSONArray(volumesJson);
            JSONObject data = new JSONObject();
            // totalVolume is forwarded unchanged, with no scaling or clamping.
            data.put("totalVolume", totalVolume);
            data.put("userVolumes", webVolumes);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onUserVolumeUpdate", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onRecvRoomTextMsg(String message, TRTCVoiceRoomDef.UserInfo userInfo) {
        try {
            // Unlike the Gson payloads, org.json's put with a null value removes the key, so a
            // null message is omitted from the payload rather than sent as null.
            String userJson = JSBridgeParameter.Companion.getGson().toJson(userInfo);
            JSONObject data = new JSONObject();
            data.put("message", message);
            data.put("userInfo", new JSONObject(userJson));
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onRecvRoomTextMsg", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onRecvRoomCustomMsg(String cmd, String message, TRTCVoiceRoomDef.UserInfo userInfo) {
        try {
            String userJson = JSBridgeParameter.Companion.getGson().toJson(userInfo);
            JSONObject data = new JSONObject();
            // cmd and message stay as separate plain strings; the message is not parsed, so any
            // structure inside it is the page's to decode.
            data.put("cmd", cmd);
            data.put("message", message);
            data.put("userInfo", new JSONObject(userJson));
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onRecvRoomCustomMsg", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onReceiveNewInvitation(String id, String inviter, String cmd, String content) {
        try {
            // All four strings go into an org.json object, so any null argument is left out of the
            // payload, whereas the invitation outcome callbacks below use Gson and keep the key as
            // null.
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("inviter", inviter);
            data.put("cmd", cmd);
            data.put("content", content);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onReceiveNewInvitation", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onInviteeAccepted(String id, String invitee) {
        try {
            // Accepted, rejected and cancelled invitations all send the same {id, invitee} shape,
            // so the event name is the only way to tell them apart.
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            data.addProperty("invitee", invitee);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onInviteeAccepted", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onInviteeRejected(String id, String invitee) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            data.addProperty("invitee", invitee);
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onInviteeRejected", data);
            // The id matches the one delivered earlier by onReceiveNewInvitation, letting the page
            // pair an outcome with its invitation.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }

    @Override
    public void onInvitationCancelled(String id, String invitee) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            data.addProperty("invitee", invitee);
            // Reported with the same keys as the other outcomes, although this callback is about a
            // withdrawn invitation rather than an invitee's answer.
            final String jsCode = JSBridgeParameter.Companion.javascriptEvaluateString("onInvitationCancelled", data);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(jsCode, null);
                }
            });
        } catch (Exception e) {
            Log.e("WebVoiceRoomHandler", e.getLocalizedMessage());
        }
    }
}

/*
 * Stand-in for the voice-room SDK and its cloud, which can't be had here. It is one in-memory room
 * service: rooms, seats, messages and invitations live in this object, each answer is computed from
 * that state (code 0 on success, a non-zero code and a message otherwise), and every room event
 * goes to the delegate given by setDelegate, since this process is the room's only member. There
 * is no audio device: the audio settings are only kept.
 */
package com.tencent.liteav.trtcvoiceroom.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TRTCVoiceRoom {

    public interface ActionCallback {
        void onCallback(int code, String message);
    }

    private static final int FAILED = -1;

    private static TRTCVoiceRoom sInstance;

    private final Context mContext;
    private TRTCVoiceRoomDelegate mDelegate;
    private final Map<Integer, Room> mRooms = new HashMap<>();
    /** Invitation id to invitee. */
    private final Map<String, String> mInvitations = new HashMap<>();
    private int mInvitationCount;
    /** The signed-in user, or null. */
    private TRTCVoiceRoomDef.UserInfo mSelf;
    /** The room this user is in, or null. */
    private Room mRoom;

    public boolean microphoneStarted;
    public int audioCaptureVolume = 100;
    public int audioPlayoutVolume = 100;
    public boolean localAudioMuted;
    public boolean allRemoteAudioMuted;
    public final Map<String, Boolean> remoteAudioMuted = new HashMap<>();
    public boolean speakerOn = true;
    public int audioQuality;
    public boolean voiceEarMonitorEnabled;

    private static class Room {
        final TRTCVoiceRoomDef.RoomInfo info = new TRTCVoiceRoomDef.RoomInfo();
        final List<TRTCVoiceRoomDef.SeatInfo> seats = new ArrayList<>();
    }

    private TRTCVoiceRoom(Context context) {
        mContext = context;
    }

    /** One service for the application, which lives as long as this process does. */
    public static synchronized TRTCVoiceRoom sharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new TRTCVoiceRoom(application);
        }
        return sInstance;
    }

    public void setDelegate(TRTCVoiceRoomDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Ignores sdkAppId and accepts any non-empty userSig without checking it, whereas the SDK
     * signs in to its server and fails on an invalid signature.
     */
    public void login(int sdkAppId, String userId, String userSig, ActionCallback callback) {
        if (!signIn(userId, userSig)) {
            done(callback, FAILED, "userId and userSig are required");
            return;
        }
        done(callback, 0, "login");
    }

    public void logout(ActionCallback callback) {
        if (mSelf == null) {
            done(callback, FAILED, "not logged in");
            return;
        }
        mSelf = null;
        mRoom = null;
        done(callback, 0, "logout");
    }

    public void setSelfProfile(String userName, String avatarUrl, ActionCallback callback) {
        if (mSelf == null) {
            done(callback, FAILED, "not logged in");
            return;
        }
        mSelf.userName = userName;
        mSelf.userAvatar = avatarUrl;
        done(callback, 0, "setSelfProfile");
    }

    public void createRoom(int roomId, TRTCVoiceRoomDef.RoomParam roomParam, ActionCallback callback) {
        if (mSelf == null) {
            done(callback, FAILED, "not logged in");
            return;
        }
        if (mRooms.containsKey(roomId)) {
            done(callback, FAILED, "room " + roomId + " is in use");
            return;
        }
        Room room = new Room();
        room.info.roomId = roomId;
        room.info.roomName = roomParam.roomName;
        room.info.coverUrl = roomParam.coverUrl;
        room.info.needRequest = roomParam.needRequest;
        room.info.ownerId = mSelf.userId;
        for (int i = 0; i < roomParam.seatCount; i++) {
            room.seats.add(new TRTCVoiceRoomDef.SeatInfo());
        }
        mRooms.put(roomId, room);
        mRoom = room;
        tell(d -> d.onRoomInfoChange(room.info));
        tell(d -> d.onSeatListChange(room.seats));
        done(callback, 0, "createRoom");
    }

    public void destroyRoom(ActionCallback callback) {
        if (mRoom == null || !mRoom.info.ownerId.equals(mSelf.userId)) {
            done(callback, FAILED, "only the room's owner can destroy it");
            return;
        }
        String roomId = String.valueOf(mRoom.info.roomId);
        mRooms.remove(mRoom.info.roomId);
        mRoom = null;
        tell(d -> d.onRoomDestroy(roomId));
        done(callback, 0, "destroyRoom");
    }

    /**
     * Ignores sdkAppId, and userSig is only checked for being non-empty, unlike the SDK, which
     * verifies it with its server before entering.
     */
    public void enterRoom(int sdkAppId, int roomId, String userId, String userSig, ActionCallback callback) {
        Room room = mRooms.get(roomId);
        if (room == null) {
            done(callback, FAILED, "room " + roomId + " does not exist");
            return;
        }
        if (!signIn(userId, userSig)) {
            done(callback, FAILED, "userId and userSig are required");
            return;
        }
        mRoom = room;
        tell(d -> d.onAudienceEnter(mSelf));
        tell(d -> d.onRoomInfoChange(room.info));
        tell(d -> d.onSeatListChange(room.seats));
        done(callback, 0, "enterRoom");
    }

    public void exitRoom(ActionCallback callback) {
        if (mRoom == null) {
            done(callback, FAILED, "not in a room");
            return;
        }
        int index = seatOf(mSelf.userId);
        if (index >= 0) {
            freeSeat(index);
            tell(d -> d.onSeatListChange(mRoom.seats));
        }
        tell(d -> d.onAudienceExit(mSelf));
        mRoom = null;
        done(callback, 0, "exitRoom");
    }

    public void enterSeat(int index, ActionCallback callback) {
        if (!seatIsFree(index, callback)) {
            return;
        }
        if (seatOf(mSelf.userId) >= 0) {
            done(callback, FAILED, "already on a seat");
            return;
        }
        takeSeat(index, mSelf);
        done(callback, 0, "enterSeat");
    }

    public void leaveSeat(ActionCallback callback) {
        int index = mRoom == null ? -1 : seatOf(mSelf.userId);
        if (index < 0) {
            done(callback, FAILED, "not on a seat");
            return;
        }
        freeSeat(index);
        tell(d -> d.onSeatListChange(mRoom.seats));
        done(callback, 0, "leaveSeat");
    }

    public void pickSeat(int index, String userId, ActionCallback callback) {
        if (!seatIsFree(index, callback)) {
            return;
        }
        takeSeat(index, userInfo(userId));
        done(callback, 0, "pickSeat");
    }

    public void kickSeat(int index, ActionCallback callback) {
        String error = seatError(index);
        if (error == null && !mRoom.seats.get(index).isUsed) {
            error = "seat " + index + " is free";
        }
        if (failed(error, callback)) {
            return;
        }
        freeSeat(index);
        tell(d -> d.onSeatListChange(mRoom.seats));
        done(callback, 0, "kickSeat");
    }

    public void muteSeat(int index, boolean isMute, ActionCallback callback) {
        if (failed(seatError(index), callback)) {
            return;
        }
        mRoom.seats.get(index).isMute = isMute;
        tell(d -> d.onSeatMute(index, isMute));
        tell(d -> d.onSeatListChange(mRoom.seats));
        done(callback, 0, "muteSeat");
    }

    public void closeSeat(int index, boolean isClose, ActionCallback callback) {
        if (failed(seatError(index), callback)) {
            return;
        }
        mRoom.seats.get(index).isClose = isClose;
        tell(d -> d.onSeatClose(index, isClose));
        tell(d -> d.onSeatListChange(mRoom.seats));
        done(callback, 0, "closeSeat");
    }

    public void moveSeat(int index, ActionCallback callback) {
        if (!seatIsFree(index, callback)) {
            return;
        }
        int from = seatOf(mSelf.userId);
        if (from < 0) {
            done(callback, FAILED, "not on a seat");
            return;
        }
        freeSeat(from);
        takeSeat(index, mSelf);
        done(callback, 0, "moveSeat");
    }

    /**
     * Only sets a flag and nothing is captured or sent, unlike the SDK, which starts the device
     * microphone here.
     */
    public void startMicrophone() {
        microphoneStarted = true;
    }

    public void stopMicrophone() {
        microphoneStarted = false;
    }

    /**
     * Only kept, like the other audio settings below, whereas the SDK applies each one to its
     * audio engine.
     */
    public void setAudioCaptureVolume(int volume) {
        audioCaptureVolume = volume;
    }

    public void setAudioPlayoutVolume(int volume) {
        audioPlayoutVolume = volume;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
        String userId = mSelf == null ? null : mSelf.userId;
        tell(d -> d.onUserMicrophoneMute(userId, mute));
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        remoteAudioMuted.put(userId, mute);
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    public void setSpeaker(boolean useSpeaker) {
        speakerOn = useSpeaker;
    }

    public void setAudioQuality(int quality) {
        audioQuality = quality;
    }

    public void setVoiceEarMonitorEnable(boolean enable) {
        voiceEarMonitorEnabled = enable;
    }

    public void sendRoomTextMsg(String message, ActionCallback callback) {
        if (mRoom == null) {
            done(callback, FAILED, "not in a room");
            return;
        }
        tell(d -> d.onRecvRoomTextMsg(message, mSelf));
        done(callback, 0, "sendRoomTextMsg");
    }

    public void sendRoomCustomMsg(String cmd, String message, ActionCallback callback) {
        if (mRoom == null) {
            done(callback, FAILED, "not in a room");
            return;
        }
        tell(d -> d.onRecvRoomCustomMsg(cmd, message, mSelf));
        done(callback, 0, "sendRoomCustomMsg");
    }

    /** Returns the new invitation's id, or null when no user is signed in. */
    public String sendInvitation(String cmd, String userId, String content, ActionCallback callback) {
        if (mSelf == null) {
            done(callback, FAILED, "not logged in");
            return null;
        }
        String id = "invitation_" + (++mInvitationCount);
        mInvitations.put(id, userId);
        if (mSelf.userId.equals(userId)) {
            String inviter = mSelf.userId;
            tell(d -> d.onReceiveNewInvitation(id, inviter, cmd, content));
        }
        done(callback, 0, "sendInvitation");
        return id;
    }

    public void acceptInvitation(String id, ActionCallback callback) {
        String invitee = answerInvitation(id, callback);
        if (invitee != null) {
            tell(d -> d.onInviteeAccepted(id, invitee));
        }
    }

    public void rejectInvitation(String id, ActionCallback callback) {
        String invitee = answerInvitation(id, callback);
        if (invitee != null) {
            tell(d -> d.onInviteeRejected(id, invitee));
        }
    }

    public void cancelInvitation(String id, ActionCallback callback) {
        String invitee = answerInvitation(id, callback);
        if (invitee != null) {
            tell(d -> d.onInvitationCancelled(id, invitee));
        }
    }

    /** Drops a kept invitation and returns its invitee; fails the callback for an unknown id. */
    private String answerInvitation(String id, ActionCallback callback) {
        String invitee = mInvitations.remove(id);
        if (invitee == null) {
            done(callback, FAILED, "no invitation " + id);
        } else {
            done(callback, 0, "invitation answered");
        }
        return invitee;
    }

    private boolean signIn(String userId, String userSig) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            return false;
        }
        if (mSelf == null || !mSelf.userId.equals(userId)) {
            mSelf = userInfo(userId);
        }
        return true;
    }

    private TRTCVoiceRoomDef.UserInfo userInfo(String userId) {
        if (mSelf != null && mSelf.userId.equals(userId)) {
            return mSelf;
        }
        TRTCVoiceRoomDef.UserInfo user = new TRTCVoiceRoomDef.UserInfo();
        user.userId = userId;
        return user;
    }

    /** Null when index is a seat of the room this user is in, else why not. */
    private String seatError(int index) {
        if (mRoom == null) {
            return "not in a room";
        }
        if (index < 0 || index >= mRoom.seats.size()) {
            return "no seat " + index;
        }
        return null;
    }

    private boolean seatIsFree(int index, ActionCallback callback) {
        String error = seatError(index);
        if (error == null && (mRoom.seats.get(index).isUsed || mRoom.seats.get(index).isClose)) {
            error = "seat " + index + " is taken or closed";
        }
        return !failed(error, callback);
    }

    /** Fails the callback when there is an error. */
    private static boolean failed(String error, ActionCallback callback) {
        if (error != null) {
            done(callback, FAILED, error);
        }
        return error != null;
    }

    private int seatOf(String userId) {
        for (int i = 0; i < mRoom.seats.size(); i++) {
            if (userId.equals(mRoom.seats.get(i).userId)) {
                return i;
            }
        }
        return -1;
    }

    private void takeSeat(int index, TRTCVoiceRoomDef.UserInfo user) {
        TRTCVoiceRoomDef.SeatInfo seat = mRoom.seats.get(index);
        seat.isUsed = true;
        seat.userId = user.userId;
        tell(d -> d.onAnchorEnterSeat(index, user));
        tell(d -> d.onSeatListChange(mRoom.seats));
    }

    private void freeSeat(int index) {
        TRTCVoiceRoomDef.SeatInfo seat = mRoom.seats.get(index);
        TRTCVoiceRoomDef.UserInfo user = userInfo(seat.userId);
        seat.isUsed = false;
        seat.userId = null;
        tell(d -> d.onAnchorLeaveSeat(index, user));
    }

    private void tell(Consumer<TRTCVoiceRoomDelegate> event) {
        if (mDelegate != null) {
            event.accept(mDelegate);
        }
    }

    /**
     * Runs the callback at once on the calling thread, before the method returns, whereas the SDK
     * answers only after a round trip to its server.
     */
    private static void done(ActionCallback callback, int code, String message) {
        if (callback != null) {
            callback.onCallback(code, message);
        }
    }
}

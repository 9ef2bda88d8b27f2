/*
 * Stand-in for the voice-room SDK and its cloud, which can't be had here: the values that
 * TRTCVoiceRoom (the stand-in beside this file) takes and reports. Gson sends them to the page as
 * they are.
 */
package com.tencent.liteav.trtcvoiceroom.model;

public class TRTCVoiceRoomDef {

    public static class RoomParam {
        public String roomName;
        public boolean needRequest;
        public int seatCount;
        public String coverUrl;
    }

    public static class RoomInfo {
        public int roomId;
        public String roomName;
        public String coverUrl;
        public String ownerId;
        public boolean needRequest;
    }

    public static class SeatInfo {
        public boolean isUsed;
        public boolean isClose;
        public boolean isMute;
        public String userId;
    }

    public static class UserInfo {
        public String userId;
        public String userName;
        public String userAvatar;
    }
}

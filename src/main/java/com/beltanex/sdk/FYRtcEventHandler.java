/*
 * Adapter for the app: it subclasses this and overrides only what it needs. RtcStats carries the
 * counters for the stats, leave and call-end events.
 */
package com.beltanex.sdk;

/**
 * The app's listener. Every callback comes on the main thread and does nothing unless overridden.
 */
public abstract class FYRtcEventHandler {

    public void onError(FYError error) {
    }

    public void onJoinChannelSuccess(String channelId, String uid) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onOutgoingCall(String callee, String uid) {
    }

    public void onIncomingCall(String caller) {
    }

    public void onCallConnect(String uid) {
    }

    public void onCallEnd(RtcStats stats) {
    }

    public void onDialBackSuccess() {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onDtmfReceived(char dtmf) {
    }

    /**
     * A line that the platform sends to the members of the channel (join, leave, mute).
     */
    public void onChannelMessage(String message) {
    }

    /**
     * Audio statistics of the current call or channel.
     */
    public static class RtcStats {
        /**
         * Public mutable fields with no checks; any that are not filled in stay 0.
         */
        public float downBandWidth;
        public float upBandWidth;
        public float sendLossRate;
        public float recvLossRate;
        public long sendBytes;
        public long recvBytes;
    }
}

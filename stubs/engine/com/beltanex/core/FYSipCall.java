// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

import android.os.SystemClock;

public class FYSipCall {

    public enum State {
        IncomingReceived, OutgoingInit, OutgoingRinging, OutgoingEarlyMedia, Connected, Error, CallEnd, CallReleased
    }

    private final String callId;
    private final FYSipAddress remoteAddress;
    final boolean outgoing;
    volatile State state;
    long connectedAt;

    FYSipCall(String callId, FYSipAddress remoteAddress, boolean outgoing) {
        this.callId = callId;
        this.remoteAddress = remoteAddress;
        this.outgoing = outgoing;
    }

    public String getCallId() {
        return callId;
    }

    public FYSipAddress getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }

    public FYSipCallStats getAudioStats() {
        // Stats come from connected time alone; unlike a real engine, nothing is measured from
        // media.
        return new FYSipCallStats(connectedAt == 0 ? 0 : SystemClock.elapsedRealtime() - connectedAt);
    }
}

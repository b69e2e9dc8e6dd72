// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

public class FYSipCallParams {

    private boolean videoEnabled;
    private boolean lowBandwidth;
    private String callId;

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    String getCallId() {
        return callId;
    }

    // the SDP the invite would offer
    String describe() {
        return "audio" + (videoEnabled ? "+video" : "") + (lowBandwidth ? ",low-bandwidth" : "");
    }
}

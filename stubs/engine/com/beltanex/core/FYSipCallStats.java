// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

/**
 * Audio statistics of one call: a 64 kbit/s stream each way while connected, no loss.
 */
public class FYSipCallStats {

    private final long connectedMillis;

    FYSipCallStats(long connectedMillis) {
        this.connectedMillis = connectedMillis;
    }

    public float getDownloadBandwidth() {
        return connectedMillis > 0 ? 64f : 0f;
    }

    public float getUploadBandwidth() {
        return getDownloadBandwidth();
    }

    public float getSenderLossRate() {
        return 0f;
    }

    public float getReceiverLossRate() {
        return 0f;
    }

    // 64 kbit/s is 8 bytes a millisecond
    public long getSentBytes() {
        return connectedMillis * 8;
    }

    public long getRecvBytes() {
        return connectedMillis * 8;
    }

    public int getJitterBufferSize() {
        return connectedMillis > 0 ? 60 : 0;
    }
}

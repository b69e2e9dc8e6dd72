/*
 * Holds the single RtcEngineImpl behind the static create and destroy. The app drives calls and
 * channels through the abstract methods, which that implementation supplies, and hears the results
 * through its FYRtcEventHandler.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.net.Uri;

import com.beltanex.sdk.internal.RtcEngineImpl;

/**
 * The SDK's entry point: one engine per process, created with the app's credentials; its results
 * come back through the app's FYRtcEventHandler.
 */
public abstract class FYRtcEngine {

    /**
     * Null before create and after destroy; every access goes through the class lock.
     */
    private static RtcEngineImpl engine;

    /**
     * Builds the engine on the first call; a later call rebinds the same engine to the new
     * credentials and handler.
     */
    public static synchronized FYRtcEngine create(Context context, String appId, String appToken,
                                                  FYRtcEventHandler handler) {
        if (engine == null) {
            engine = new RtcEngineImpl(context, appId, appToken, handler);
        } else {
            engine.updateCredentials(appId, appToken, handler);
        }
        return engine;
    }

    /**
     * With no engine this does nothing; after it, create builds a fresh engine.
     */
    public static synchronized void destroy() {
        if (engine != null) {
            engine.doDestroy();
            engine = null;
        }
    }

    /**
     * A fixed string that does not depend on any server.
     */
    public static String getVersion() {
        return "1.0.0";
    }

    /**
     * option may be null; the task layer then adds no extraData field.
     */
    public abstract void joinChannel(String channelId, String uid, FYOptionData option);

    public abstract void leaveChannel();

    public abstract void dialPeer(String calleeUid, String callerUid, FYOptionData option);

    public abstract void dialPstn(String calleePhone, String callerUid, String displayNum, FYOptionData option);

    public abstract void dialBack(String calleePhone, String callDisplayNumber, String callerPhone, String pilotNumber,
                                  String callerUid, FYOptionData option);

    public abstract void calleePrepare(String callerUid);

    public abstract void endCall();

    public abstract void answerCall();

    public abstract void muteRemoteAudio(String uid, boolean muted);

    public abstract void muteOtherRemoteAudio(String uid, boolean muted);

    public abstract void muteAllRemoteAudio(boolean muted);

    public abstract void muteLocalAudio(boolean enabled);

    public abstract void setEnableSpeaker(boolean enable);

    public abstract void setRing(Uri uri);

    public abstract String getRing();

    public abstract void setVibratorEnabled(boolean enabled);

    public abstract boolean isVibratorEnabled();

    public abstract void sendDtmf(char dtmf);
}

/*
 * Drives the SDK end to end under Robolectric in three steps: a channel join, mute and leave; an
 * outgoing PSTN call that is ended once it connects; and an incoming call that is answered and
 * ended. The anonymous handler prints every callback and records its name in heard. await pumps
 * the main looper until the wanted name or onError appears, so each engine call is followed by a
 * wait for the callback it should cause. Ids, server and numbers can each be overridden with a
 * system property; the defaults point at a local server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltanex.base.FYSipManager;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.internal.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's part, run under Robolectric (the Android host here) against the platform stand-in:
 * join a channel, mute another uid, leave; call a phone number and hang up; answer one incoming
 * call, played by the engine stand-in's far-end method. Every callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Filled only by print and emptied by await at the start of each wait; it holds callback
     * names, not their arguments.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * Every override funnels into print, so await can match on the callback's method name.
     */
    private final FYRtcEventHandler handler = new FYRtcEventHandler() {
        @Override
        public void onError(FYError error) {
            print("onError", error.getCode() + ", " + error.getMessage());
        }

        @Override
        public void onJoinChannelSuccess(String channelId, String uid) {
            print("onJoinChannelSuccess", channelId + ", " + uid);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            print("onLeaveChannel", "sent " + stats.sendBytes + " bytes");
        }

        @Override
        public void onOutgoingCall(String callee, String uid) {
            print("onOutgoingCall", callee + ", " + uid);
        }

        @Override
        public void onIncomingCall(String caller) {
            print("onIncomingCall", caller);
        }

        @Override
        public void onCallConnect(String uid) {
            print("onCallConnect", uid);
        }

        @Override
        public void onCallEnd(RtcStats stats) {
            print("onCallEnd", "sent " + stats.sendBytes + " bytes");
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            print("onRtcStats", stats.upBandWidth + " kbit/s up, " + stats.sendBytes + " bytes sent");
        }

        @Override
        public void onDialBackSuccess() {
            print("onDialBackSuccess", "");
        }

        @Override
        public void onDtmfReceived(char dtmf) {
            print("onDtmfReceived", String.valueOf(dtmf));
        }

        @Override
        public void onChannelMessage(String message) {
            print("onChannelMessage", message);
        }
    };

    @Test
    public void run() {
        String uid = System.getProperty("uid", "alice");
        // Set before create, so the platform requests that joinChannel starts go to this URL.
        SdkConfig.serverUrl = System.getProperty("server", "http://127.0.0.1:5070");
        FYRtcEngine engine = FYRtcEngine.create(RuntimeEnvironment.getApplication(),
                System.getProperty("appId", "demo-app"), System.getProperty("appToken", "demo-token"), handler);

        engine.joinChannel(System.getProperty("channel", "room1"), uid, null);
        // A failed or silent join (onError, or about 10 s with no callback) skips the rest of the
        // channel step; the PSTN step runs either way.
        if (await("onJoinChannelSuccess")) {
            engine.muteRemoteAudio(System.getProperty("other", "bob"), true);
            // The result is ignored: the channel message is waited for up to about 10 s, then the
            // step goes on regardless.
            await("onChannelMessage");
            // Keeps the channel open for 2500 ms, which is 50 pump steps of 50 ms, so statistics
            // and further channel messages can arrive.
            pump(2500);
            engine.leaveChannel();
            await("onLeaveChannel");
        }

        // Calls the phone number with uid as the caller and "100" as the shown number; null means
        // no extra data is sent.
        engine.dialPstn(System.getProperty("phone", "5551234"), uid, "100", null);
        if (await("onCallConnect")) {
            engine.endCall();
            await("onCallEnd");
        }

        FYSipManager.getLc().receiveCall("sip:" + System.getProperty("other", "bob") + "@127.0.0.1");
        if (await("onIncomingCall")) {
            engine.answerCall();
            await("onCallConnect");
            engine.endCall();
            await("onCallEnd");
        }
        // Drops the process-wide engine, so a later create builds a fresh one instead of rebinding
        // this one.
        FYRtcEngine.destroy();
    }

    private void print(String callback, String args) {
        System.out.println(callback + "(" + args + ")");
        heard.add(callback);
    }

    // runs the app's main loop until the callback (true) or an error (false) comes
    private boolean await(String callback) {
        // Clearing first means a name heard during an earlier step cannot satisfy this wait; only
        // callbacks printed from here on count.
        heard.clear();
        // At most 200 steps of 50 ms, about 10 s of both emulated and real time; an onError ends
        // the wait early.
        for (int i = 0; i < 200 && !heard.contains(callback) && !heard.contains("onError"); i++) {
            pump(50);
        }
        // False after an error or a timeout, which lets run skip the rest of a step.
        return heard.contains(callback);
    }

    private void pump(long millis) {
        // Rounds up to whole 50 ms steps: 120 gives three steps (t = 0, 50, 100).
        for (long t = 0; t < millis; t += 50) {
            // idleFor advances Robolectric's clock and runs the main-looper tasks that come due,
            // which is where the SDK's posted callbacks execute. The real sleep then gives
            // background threads (HTTP requests, the channel socket) time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

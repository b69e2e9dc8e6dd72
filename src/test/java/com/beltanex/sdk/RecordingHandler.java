/*
 * Turns each FYRtcEventHandler callback into one text line, adding the arguments the tests match
 * on. has searches those lines by prefix, and await waits up to 10 s for a match, calling idle
 * between checks. Lines are never removed on a match, so a test that repeats a callback must clear
 * events first.
 */
package com.beltanex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each callback as a line ("onError 300001", "onCallConnect alice", ...) and runs the
 * main looper until an expected one arrives.
 */
public class RecordingHandler extends FYRtcEventHandler {

    /**
     * Callbacks add to this list while the test thread reads it, so it is synchronized.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onError(FYError error) {
        events.add("onError " + error.getCode());
    }

    @Override
    public void onJoinChannelSuccess(String channelId, String uid) {
        events.add("onJoinChannelSuccess " + channelId + " " + uid);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        // The stats passed to this callback are not recorded, only that it happened.
        events.add("onLeaveChannel");
    }

    @Override
    public void onOutgoingCall(String callee, String uid) {
        events.add("onOutgoingCall " + callee + " " + uid);
    }

    @Override
    public void onIncomingCall(String caller) {
        events.add("onIncomingCall " + caller);
    }

    @Override
    public void onCallConnect(String uid) {
        events.add("onCallConnect " + uid);
    }

    @Override
    public void onCallEnd(RtcStats stats) {
        events.add("onCallEnd");
    }

    @Override
    public void onDialBackSuccess() {
        events.add("onDialBackSuccess");
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        // Only sendBytes is kept, which lets a test check the amount sent, for example "onRtcStats
        // 16000".
        events.add("onRtcStats " + stats.sendBytes);
    }

    @Override
    public void onDtmfReceived(char dtmf) {
        events.add("onDtmfReceived " + dtmf);
    }

    @Override
    public void onChannelMessage(String message) {
        events.add("onChannelMessage " + message);
    }

    public boolean has(String prefix) {
        // Iterating a synchronized list needs its lock held by hand, or a callback adding a line
        // could break the loop.
        synchronized (events) {
            for (String event : events) {
                // Matching by prefix lets "onOutgoingCall" match any such line, whatever its
                // arguments.
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void await(String prefix) {
        long end = System.currentTimeMillis() + 10000;
        while (!has(prefix)) {
            if (System.currentTimeMillis() > end) {
                // The failure message lists every line recorded so far.
                fail("no " + prefix + " in " + events);
            }
            idle(10);
        }
    }

    // runs what is due on the main looper, then lets other threads work for a while
    public static void idle(long millis) {
        // The looper is idled on both sides of the sleep, so that work other threads posted during
        // the sleep has run before idle returns.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

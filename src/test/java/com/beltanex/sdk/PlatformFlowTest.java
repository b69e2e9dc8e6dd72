/*
 * Runs the call flows that need the platform: a channel join with member and mute messages and
 * stats, a peer call, callee registration, PSTN calls, dial-back, a rejected token, cancelling a
 * dial, and media-server probing. Before each test a PlatformServer is started in-process, and the
 * SDK's server URL is pointed at it before the engine is created. After each test both are torn
 * down. Engine callbacks are awaited through RecordingHandler. The platform's own state (members,
 * online, mutes, invites, bridges, mediaIpSets) is polled with waitUntil, because it changes on
 * other threads.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltanex.base.BaseSipListener;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.platform.PlatformServer;
import com.beltanex.sdk.internal.SdkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call flows that go through the platform, with its stand-in started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformFlowTest {

    private PlatformServer platform;
    private final RecordingHandler handler = new RecordingHandler();
    private FYRtcEngine engine;

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer(0, "app", "token").start();
        // Set before create, so the engine built below uses this platform and not some other
        // server.
        SdkConfig.serverUrl = platform.getUrl();
        engine = FYRtcEngine.create(RuntimeEnvironment.getApplication(), "app", "token", handler);
    }

    @After
    public void tearDown() {
        FYRtcEngine.destroy();
        platform.stop();
    }

    @Test
    public void channelJoinMessagesMutesStatsAndLeave() throws Exception {
        // Bob and Carol enter room1 through raw HTTP before Alice joins, so the members message
        // lists them first, in join order.
        joinOtherDevice("bob");
        joinOtherDevice("carol");
        engine.joinChannel("room1", "alice", null);
        handler.await("onJoinChannelSuccess room1 alice");
        handler.await("onChannelMessage members bob,carol,alice");

        // Muting one member names that member. muteOtherRemoteAudio("bob") mutes everyone else
        // except the sender, which here is Carol. Unmuting all names Bob and Carol.
        engine.muteRemoteAudio("bob", true);
        handler.await("onChannelMessage mute true bob by alice");
        engine.muteOtherRemoteAudio("bob", true);
        handler.await("onChannelMessage mute true carol by alice");
        assertEquals(Boolean.TRUE, platform.mutes.get("room1/carol"));
        engine.muteAllRemoteAudio(false);
        handler.await("onChannelMessage mute false bob,carol by alice");
        assertEquals(Boolean.FALSE, platform.mutes.get("room1/bob"));

        // Moves the main looper's clock by 2000 ms. At the 8 bytes per millisecond that
        // FYSipCallStats counts, the stats then report 2000 × 8 = 16000 sent bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        handler.await("onRtcStats 16000");

        engine.leaveChannel();
        handler.await("onLeaveChannel");
        // Leaving reaches the platform asynchronously, so the test polls until only Bob and Carol
        // remain.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return platform.members("room1").equals("bob,carol");
            }
        });
    }

    @Test
    public void peerCallNeedsTheCalleeOnline() {
        // Bob has not been prepared yet, so the platform refuses the call and the engine reports
        // 301002.
        engine.dialPeer("bob", "alice", null);
        handler.await("onError 301002");

        engine.calleePrepare("bob");
        // The test waits until the platform sees Bob online; dialing any earlier could still fail
        // with 301002.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return platform.online.contains("bob");
            }
        });
        engine.dialPeer("bob", "alice", null);
        handler.await("onCallConnect alice");
        assertTrue(handler.has("onOutgoingCall bob alice"));
        engine.endCall();
        handler.await("onCallEnd");
    }

    @Test
    public void calleeIsRegisteredForSipOnlineTime() {
        // Bob's registration should last 5000 ms of main-looper time. The checks at 4900 ms and
        // then at 5000 ms pin down that boundary.
        platform.sipOnlineTime = 5000;
        // Copy-on-write lets waitUntil read the states while the SIP listener keeps adding to
        // them.
        final List<FYSipCore.RegistrationState> states = new CopyOnWriteArrayList<FYSipCore.RegistrationState>();
        FYSipManager.getInstance().addListener(new BaseSipListener() {
            @Override
            public void onRegistrationStateChanged(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
                states.add(state);
            }
        });
        engine.calleePrepare("bob");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(FYSipCore.RegistrationState.RegistrationOk);
            }
        });
        assertTrue(platform.online.contains("bob"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // Gives the network thread 200 ms of real time, so an early unregister would already show
        // at 4900 ms.
        RecordingHandler.idle(200);
        assertTrue(platform.online.contains("bob"));

        // The last 100 ms reaches 5000. Bob must then be cleared both in the registration states
        // and on the platform.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(FYSipCore.RegistrationState.RegistrationCleared);
            }
        });
        assertFalse(platform.online.contains("bob"));
    }

    @Test
    public void pstnCallConnectsOnlyToANumber() {
        // A number of digits connects. Dialing "555abc" afterwards is refused with 301003.
        engine.dialPstn("5551234", "alice", "100", null);
        handler.await("onCallConnect alice");
        assertTrue(handler.has("onOutgoingCall 5551234 alice"));
        engine.endCall();
        handler.await("onCallEnd");

        engine.dialPstn("555abc", "alice", "100", null);
        handler.await("onError 301003");
    }

    @Test
    public void dialBackBridgesTwoPhones() {
        engine.dialBack("5551234", "100", "5559876", "200", "alice", null);
        handler.await("onDialBackSuccess");
        // The platform records exactly one bridge, from the fourth argument's number to the
        // first's.
        assertEquals(Collections.singletonList("5559876>5551234"), platform.bridges);
    }

    @Test
    public void wrongTokenGetsThePlatformsError() {
        // create returns the existing engine (see EngineTest), so the field still refers to it,
        // now carrying the wrong token, and the platform rejects the join with 401001.
        FYRtcEngine.create(RuntimeEnvironment.getApplication(), "app", "wrong", handler);
        engine.joinChannel("room1", "alice", null);
        handler.await("onError 401001");
    }

    @Test
    public void endCallWhileTheTaskRunsPlacesNoCall() {
        // Cleared so that callId becoming non-null shows the dial task has reached that point
        // after endCall.
        SdkConfig.callId = null;
        engine.dialPstn("5551234", "alice", "100", null);
        // Ends the call right away, while the dial task is still out. The check below requires
        // that no invite is sent and no onOutgoingCall is reported afterwards.
        engine.endCall();
        handler.await("onCallEnd");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SdkConfig.callId != null;
            }
        });
        // Leaves 200 ms for any late invite to show up before the test checks that none did.
        RecordingHandler.idle(200);
        assertTrue(platform.invites.isEmpty());
        assertFalse(handler.has("onOutgoingCall"));
    }

    @Test
    public void probeReportsTheFastestMediaServerFirst() {
        platform.slowMediaServer = "127.0.0.2";
        engine.dialPstn("5551234", "alice", "100", null);
        handler.await("onCallConnect alice");
        assertEquals(Arrays.asList("ip=127.0.0.3,127.0.0.2"), platform.mediaIpSets);
        engine.endCall();
        handler.await("onCallEnd");

        // a filter reply without "ip=" skips the probe, and the call still goes out
        platform.mediaServers.clear();
        // Clearing the events keeps the next await from matching the first call's onCallConnect.
        handler.events.clear();
        engine.dialPstn("5551234", "alice", "100", null);
        handler.await("onCallConnect alice");
        // Still one entry: the second call placed no new media IP set, because the probe was
        // skipped.
        assertEquals(1, platform.mediaIpSets.size());
    }

    private void joinOtherDevice(String uid) throws Exception {
        // Joins and then sends the SIP invite with the returned callId, doing both steps the SDK
        // would do for a member.
        JSONObject reply = new JSONObject(post("/joinChannel", "appId=app&appToken=token&channelId=room1&uid=" + uid));
        post("/sip/invite", "callId=" + reply.getString("callId"));
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(platform.getUrl() + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        // HttpURLConnection throws when the response status signals an error, so a platform
        // refusal makes the helper throw instead of returning a body.
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }

    /**
     * Polls up to 10 s, idling the main looper about every 10 ms. fail throws an AssertionError,
     * which is not an Exception, so it passes this catch unwrapped; exceptions thrown by the
     * condition are rethrown wrapped.
     */
    private static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                RecordingHandler.idle(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

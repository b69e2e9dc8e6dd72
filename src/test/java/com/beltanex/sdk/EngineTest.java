/*
 * Drives FYRtcEngine on Robolectric through the paths that need no platform: engine create and
 * destroy, argument and state guards, an incoming call from ring to hang-up, far-end and
 * phone-state endings, ring and vibration settings, and log routing. Each test gets a fresh engine
 * bound to a RecordingHandler and destroys it afterwards. The far end is played through the
 * FYSipCore from FYSipManager.getLc(). Asynchronous callbacks are awaited by prefix rather than
 * checked at once.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.internal.AccountUtils;
import com.beltanex.sdk.internal.DeviceUtils;
import com.beltanex.sdk.internal.LogWriter;
import com.beltanex.sdk.internal.RtcEngineImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs that need no platform, run through FYRtcEngine as an app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private Application app;
    private final RecordingHandler handler = new RecordingHandler();
    private FYRtcEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from an engine bound to this handler, and later checks expect errors
        // and events to arrive here.
        engine = FYRtcEngine.create(app, "app", "token", handler);
    }

    @After
    public void tearDown() {
        // Without this, the next create would return the same instance, and state from one test
        // would leak into the next.
        FYRtcEngine.destroy();
    }

    @Test
    public void createRebindsAndDestroyReleases() {
        RecordingHandler second = new RecordingHandler();
        // A second create hands back the existing instance, but the engine now reports to the new
        // handler.
        assertSame(engine, FYRtcEngine.create(app, "app", "token2", second));
        engine.joinChannel("", "alice", null);
        // The error reaches only the handler from the latest create; the first handler stays
        // empty.
        assertEquals(Arrays.asList("onError 300001"), second.events);
        assertTrue(handler.events.isEmpty());

        FYRtcEngine.destroy();
        // After destroy the engine is no longer ready, and the following create builds a new
        // instance and makes it ready again.
        assertFalse(RtcEngineImpl.isEngineReady());
        assertNotSame(engine, FYRtcEngine.create(app, "app", "token", handler));
        assertTrue(RtcEngineImpl.isEngineReady());
    }

    @Test
    public void guardsReportErrors() {
        // These six calls run before any channel or call exists. The list is compared right after
        // them with no await, so each guard must already have recorded exactly one error, in call
        // order, by the time its call returns.
        engine.muteRemoteAudio("bob", true);
        engine.answerCall();
        engine.sendDtmf('1');
        engine.joinChannel("", "alice", null);
        engine.muteRemoteAudio("", true);
        // With no active network, the dialPeer below fails with 300003 and sends nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        engine.dialPeer("bob", "alice", null);
        assertEquals(Arrays.asList("onError 300002", "onError 300004", "onError 300002", "onError 300001",
                "onError 300001", "onError 300003"), handler.events);
    }

    @Test
    public void incomingCallRingsIsAnsweredAndEnded() {
        // The permission is granted first, because isVibratorEnabled only turns true once VIBRATE
        // is granted (see ringAndVibrationSettings).
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        engine.setVibratorEnabled(true);
        Uri ring = Uri.parse("content://media/ring/1");
        engine.setRing(ring);
        // Registers the ring URI as a 1000 ms clip with no preparation delay, so the shadow
        // MediaPlayer can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] ringer = new MediaPlayer[1];
        // Captures the MediaPlayer the engine creates for the ring, so the test can check that it
        // plays.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                ringer[0] = player;
            }
        });
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        FYSipCore lc = FYSipManager.getLc();

        // Plays the far end. The engine sees an incoming call whose caller is the user part of the
        // SIP address, "bob".
        lc.receiveCall("sip:bob@127.0.0.1:9");
        handler.await("onIncomingCall bob");
        // Ringing means the ring is playing and the vibrator is on. Answering must stop the
        // vibration.
        assertTrue(ringer[0].isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        engine.answerCall();
        handler.await("onCallConnect");
        assertFalse(shadowOf(vibrator).isVibrating());
        engine.muteLocalAudio(true);
        // Muting local audio is checked against the core's mic flag, and the speaker setting
        // against AudioManager.
        assertTrue(lc.isMicMuted());
        engine.setEnableSpeaker(true);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        engine.sendDtmf('5');
        // An outgoing digit is recorded by the core. A digit from the far end comes back through
        // onDtmfReceived.
        assertEquals("5", lc.getSentDtmf());
        lc.receiveDtmf('7');
        handler.await("onDtmfReceived 7");

        engine.endCall();
        handler.await("onCallEnd");
        // Ending the call must leave the core with no calls at all, not just report onCallEnd.
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void farEndDecliningIsAnError() {
        FYSipManager.getLc().receiveCall("sip:bob@127.0.0.1:9");
        handler.await("onIncomingCall bob");
        // A far-end hang-up that gives the reason "Call declined" is reported as error 301001 and
        // never as onCallEnd.
        FYSipManager.getLc().remoteHangUp("Call declined");
        handler.await("onError 301001");
        assertFalse(handler.has("onCallEnd"));

        // a hang-up with no reason is a plain end
        FYSipManager.getLc().receiveCall("sip:bob@127.0.0.1:9");
        // The second incoming call is not awaited. remoteHangUp ends every call the core holds, so
        // it also ends this one.
        FYSipManager.getLc().remoteHangUp("");
        handler.await("onCallEnd");
    }

    @Test
    public void phoneGoingOffHookEndsTheSipCall() {
        FYSipManager.getLc().receiveCall("sip:bob@127.0.0.1:9");
        handler.await("onIncomingCall bob");
        engine.answerCall();
        handler.await("onCallConnect");
        // A phone-state broadcast saying the phone went off hook must end the connected call
        // without any call to the engine.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        handler.await("onCallEnd");
    }

    @Test
    public void ringAndVibrationSettings() {
        engine.setRing(null);
        // Passing null clears the ring, and getRing then returns null.
        assertNull(engine.getRing());
        engine.setVibratorEnabled(true);
        // The flag alone is not enough: isVibratorEnabled stays false until VIBRATE is granted,
        // then turns true with no new call to setVibratorEnabled.
        assertFalse(engine.isVibratorEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        assertTrue(engine.isVibratorEnabled());
    }

    @Test
    public void logLinesReachTheSdkFileAndTheUserFileByLevel() throws Exception {
        File userFile = new File(app.getFilesDir(), "user.log");
        // Points the user log at a file in app storage, and sets its threshold at WARN so that
        // info lines are left out of it.
        LogWriter.setSdkLogPath(userFile.getPath());
        LogWriter.setUserLogLevel(Log.WARN);
        Logger.info("info-line");
        Logger.warn("warn-line");
        // The SDK log is named from the uid and today's yyyyMMdd date, inside the log directory
        // DeviceUtils returns.
        File sdkFile = new File(DeviceUtils.getLogDir(app),
                AccountUtils.getUid(app) + "_" + DeviceUtils.formatDate("yyyyMMdd") + "_android.log");
        // Lines are written off the test thread, so the test polls for up to 10 s until the warn
        // line appears in the user file.
        long end = System.currentTimeMillis() + 10000;
        while (!(userFile.exists() && read(userFile).contains("warn-line")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String sdk = read(sdkFile);
        // The SDK file keeps every level, so it must hold both the info line and a Warn entry. The
        // user file must hold only the warn line.
        assertTrue(sdk.contains("|Info|") && sdk.contains("info-line") && sdk.contains("|Warn|"));
        String user = read(userFile);
        assertTrue(user.contains("warn-line"));
        assertFalse(user.contains("info-line"));
    }

    private static String read(File file) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}

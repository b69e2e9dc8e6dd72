/*
 * Wraps one SIP core for the whole process. The core is built with this object as its listener, so
 * every engine callback lands in the overrides at the bottom; they start or stop ringing for
 * incoming calls and then fan the event out to the registered listeners. createInstance must run
 * before getInstance or getLc, and destroy clears the singleton before releasing the core. The
 * account, proxy and registration setters all act on the core's default proxy config, and
 * CallManager reads the PSTN flag when it places a call.
 */
package com.beltanex.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Vibrator;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PublishState;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.internal.SettingsStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide owner of the SIP engine: it holds the account, routes audio, rings for incoming
 * calls and hands every engine callback on to its listeners.
 */
public class FYSipManager extends BaseSipListener {

    /**
     * Null until createInstance and again after destroy; guarded by the class lock.
     */
    private static FYSipManager instance;

    private final Context context;
    private final FYSipCore lc;
    // copy-on-write, so a listener may add or remove listeners from inside a callback
    private final List<BaseSipListener> listeners = new CopyOnWriteArrayList<BaseSipListener>();
    private boolean pstnMode;

    private FYSipCall ringingCall;
    private MediaPlayer ringer;
    private Vibrator vibrator;

    private FYSipManager(Context context) {
        // Only the application context is kept, so an activity passed in is not held for the life
        // of the singleton.
        this.context = context.getApplicationContext();
        // Passing this makes the manager the core's listener.
        lc = FYSipCoreFactoryImpl.instance().createCore(this);
    }

    /**
     * A second call keeps the existing instance and ignores the new context.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new FYSipManager(context);
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized FYSipManager getInstance() {
        return instance;
    }

    /**
     * Needs a live instance: before createInstance or after destroy, getInstance returns null and
     * this line throws NullPointerException.
     */
    public static FYSipCore getLc() {
        return getInstance().lc;
    }

    public void addListener(BaseSipListener listener) {
        // A listener that is already present is not added again, so one event reaches it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BaseSipListener listener) {
        listeners.remove(listener);
    }

    /**
     * The singleton is cleared first so isInstantiated turns false. Ringing then stops, listeners
     * are dropped so no more events fan out, and the core itself is destroyed last.
     */
    public void destroy() {
        synchronized (FYSipManager.class) {
            instance = null;
        }
        stopRinging();
        listeners.clear();
        lc.destroy();
    }

    public boolean hasBuiltInEchoCanceller() {
        return AcousticEchoCanceler.isAvailable();
    }

    // the account starts unregistered; setOnline(true) registers it
    public void setAccount(String user, String password, String domain) {
        // For user alice and domain host, the identity becomes sip:alice@host.
        lc.setDefaultProxyConfig(lc.createProxyConfig("sip:" + user + "@" + domain, password));
    }

    public void setProxy(String proxy) {
        // With no account set there is no default config, and the proxy is dropped without any
        // message; setRegisterEnabled behaves the same way.
        FYSipProxyConfig cfg = lc.getDefaultProxyConfig();
        if (cfg != null) {
            cfg.setProxy(proxy);
        }
    }

    public void setPstnMode(boolean pstn) {
        pstnMode = pstn;
    }

    public boolean isPstnMode() {
        return pstnMode;
    }

    public void setRegisterEnabled(boolean enabled) {
        FYSipProxyConfig cfg = lc.getDefaultProxyConfig();
        if (cfg != null) {
            cfg.enableRegister(enabled);
        }
    }

    // online means registered, so that calls reach this device; refreshRegisters applies it
    public void setOnline(boolean online) {
        setRegisterEnabled(online);
    }

    /**
     * Any exception from the core is logged and turned into false, so callers only check the
     * return value.
     */
    public boolean acceptCallWithParams(FYSipCall call, FYSipCallParams params) {
        try {
            lc.acceptCallWithParams(call, params);
            return true;
        } catch (Exception e) {
            Logger.error("FYSipManager, accept call error:" + e.getMessage());
            return false;
        }
    }

    public void routeAudioToSpeaker() {
        audioManager().setSpeakerphoneOn(true);
    }

    public void routeAudioToReceiver() {
        audioManager().setSpeakerphoneOn(false);
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Ringtone and vibration are independent: a missing or failing ring URI still vibrates when
     * vibration is enabled.
     */
    private void startRinging(FYSipCall call) {
        ringingCall = call;
        String ring = SettingsStore.getRing(context);
        if (ring != null) {
            try {
                ringer = new MediaPlayer();
                ringer.setAudioStreamType(AudioManager.STREAM_RING);
                ringer.setDataSource(context, Uri.parse(ring));
                ringer.setLooping(true);
                ringer.prepare();
                ringer.start();
            } catch (Exception e) {
                Logger.warn("FYSipManager, ringtone error:" + e.getMessage());
            }
        }
        if (SettingsStore.isVibratorEnabled(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern {0, 1000, 1000} with repeat index 1 starts at once and then alternates
            // 1000 ms on and 1000 ms off until cancel.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 1);
        }
    }

    private void stopRinging() {
        // Each part is checked for null, so with nothing ringing this only clears ringingCall.
        ringingCall = null;
        if (ringer != null) {
            ringer.release();
            ringer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onCallStateChanged(FYSipCall call, FYSipCall.State state, String message) {
        // Only the call that started ringing can stop it: any later state of that call silences
        // it, while state changes of other calls leave it ringing.
        if (state == FYSipCall.State.IncomingReceived) {
            startRinging(call);
        } else if (call == ringingCall) {
            stopRinging();
        }
        // Listeners are told after the ringer has been updated, so ringing has already started or
        // stopped when they see the event.
        for (BaseSipListener listener : listeners) {
            listener.onCallStateChanged(call, state, message);
        }
    }

    @Override
    public void onRegistrationStateChanged(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
        for (BaseSipListener listener : listeners) {
            listener.onRegistrationStateChanged(cfg, state, message);
        }
    }

    @Override
    public void onPublishStateChanged(FYSipEvent ev, PublishState state, String data) {
        for (BaseSipListener listener : listeners) {
            listener.onPublishStateChanged(ev, state, data);
        }
    }

    @Override
    public void onDtmfReceived(int key) {
        for (BaseSipListener listener : listeners) {
            listener.onDtmfReceived(key);
        }
    }
}

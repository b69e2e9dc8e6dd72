/*
 * Drives voice calls for an app through a SIP stack: channel joins, peer and PSTN dials,
 * dial-back, incoming-call preparation, answering, muting, speaker routing and DTMF. Each public
 * call method checks engine readiness, network and arguments, stores the call data in static
 * SdkConfig fields, then hands off to TaskExecutor. onTaskSuccess applies the SIP account, proxy
 * and PSTN mode the task produced and starts a probe, and onProbeFinished places the outgoing SIP
 * call. The SIP listener turns call-state changes into event-handler callbacks and resets the
 * per-call state on release. The stopCallFlow flag, set by terminateCall, is checked and cleared
 * at each asynchronous step so a cancelled flow goes no further.
 */
package com.beltanex.sdk.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.beltanex.base.BaseSipListener;
import com.beltanex.base.CallManager;
import com.beltanex.base.FYSipManager;
import com.beltanex.base.SipUtils;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCallStats;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.mediastream.Version;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.FYRtcEventHandler.RtcStats;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.channel.ChannelMessenger;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskListener;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.task.TaskResult;

import java.lang.ref.WeakReference;

/**
 * rtc engine implementation
 */
public class RtcEngineImpl extends FYRtcEngine implements TaskListener,
        ProbeManager.ProbeFinishListener {

    /**
     * Holds the application context rather than the passed Context. doDestroy sets it to null.
     */
    private Context context;
    /**
     * Receives every callback. It is null after doDestroy, so each notify path checks it first.
     */
    private FYRtcEventHandler eventHandler;
    /**
     * Local user id for the current flow. setCurrentUid fills it, falling back to a default id
     * when the caller passes none.
     */
    private String currentUid;
    /**
     * Delivers the delayed REPORT_STATE and UNREGISTER_DELAY messages. doDestroy sets it to null,
     * after which clearMessages and scheduling do nothing.
     */
    private EngineHandler handler;

    // whether to stop the running call flow
    private boolean stopCallFlow;

    /**
     * Registered in the constructor for phone-state broadcasts and unregistered in doDestroy.
     */
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Shared messenger bound to the current event handler. It starts receiving only when a channel
     * call connects.
     */
    private ChannelMessenger channelMessenger;

    // whether a ringing or early media state was already seen for the current peer call
    private boolean ringbackPlayed;

    /**
     * The logger is created first so the rest of setup can log. sipListener is an instance field
     * initializer, so it already exists when it is added to the SIP manager here.
     */
    public RtcEngineImpl(Context ctx, String appId, String appToken, FYRtcEventHandler handler) {
        this.context = ctx.getApplicationContext();
        LogWriter.create(this.context);

        FYSipCoreFactoryImpl.init();
        // The SIP manager is a process-wide singleton. It is created only once, and a later engine
        // reuses it.
        if (!FYSipManager.isInstantiated())
            FYSipManager.createInstance(this.context);
        FYSipManager.getInstance().addListener(sipListener);

        // Handler's no-argument constructor binds to the calling thread's Looper, so the engine
        // must be built on a thread that has one.
        this.handler = new EngineHandler(this);
        applyCredentials(appId, appToken, handler);
        // One log line with SDK, device, echo-canceller, media and OS versions, useful for
        // matching logs to devices.
        String info = "fycloud/" + getVersion() + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.DEVICE + ";" +
                (FYSipManager.getInstance().hasBuiltInEchoCanceller() ? "has built-in EC;" : "has no built-in EC;")
                + Version.getVersionInfo()
                + ";Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;
        Logger.notice("RtcEngine info, " + info);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateReceiver = new PhoneStateReceiver();
        // Registered on the application context, which doDestroy also uses to unregister.
        this.context.registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * Swaps the app credentials and event handler without rebuilding the SIP stack.
     */
    public void updateCredentials(String appId, String appToken, FYRtcEventHandler handler) {
        applyCredentials(appId, appToken, handler);
    }

    /**
     * appId and appToken are static SdkConfig fields, so every engine instance sees the latest
     * values. setEventHandler returns the messenger itself, which is kept for later release.
     */
    private void applyCredentials(String appId, String appToken, FYRtcEventHandler handler) {
        SdkConfig.appId = appId;
        SdkConfig.appToken = appToken;
        this.eventHandler = handler;
        this.channelMessenger = ChannelMessenger.getInstance().setEventHandler(this.eventHandler);
    }

    /**
     * Order matters: the listener is removed before the manager is destroyed, and pending messages
     * are cleared while handler is still set. The finally block nulls the references even if an
     * earlier step throws.
     */
    public void doDestroy() {
        Logger.notice("invoke doDestroy()");

        try {
            if (isEngineReady()) {
                FYSipManager.getInstance().removeListener(sipListener);
                FYSipManager.getInstance().destroy();
            }

            // Must run before the finally block nulls handler. Otherwise clearMessages would skip
            // removal and queued stats or unregister messages would still be delivered.
            clearMessages(REPORT_STATE);
            clearMessages(UNREGISTER_DELAY);
            channelMessenger.release();
            // Clearing the flag makes the next engine reload its SDK config.
            SdkConfig.configLoaded = false;

            LogWriter.getInstance().destroy();

            // unregister PhoneStateReceiver
            try {
                context.unregisterReceiver(phoneStateReceiver);
            } catch (Exception e) {
                Logger.error("RtcEngine, unregister PhoneStateReceiver error:" + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error("RtcEngine, doDestroy() error:" + e.getMessage());
        } finally {
            context = null;
            eventHandler = null;
            handler = null;
            channelMessenger = null;
        }
    }

    /**
     * For example, a null or "" uid stores AccountUtils' default uid, while "u42" is stored as
     * given.
     */
    private void setCurrentUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            // use default uid
            currentUid = AccountUtils.getDefaultUid(context);
        } else {
            currentUid = uid;
        }
        Logger.debug("====>>> Set current uid: " + currentUid);
    }

    @Override
    public void joinChannel(String channelId, String uid, FYOptionData option) {
        Logger.notice("invoke joinChannel(), channelId=" + channelId + ", uid=" + uid + ", option=" + option);
        CallType.setChannel();
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }
        if (TextUtils.isEmpty(channelId)) {
            this.reportError(300001, "channelId is empty");
            return;
        }

        setCurrentUid(uid);
        // Clears any cancel left by an earlier terminateCall, so this new flow is not dropped at
        // its first checkpoint.
        stopCallFlow = false;

        // init sdk config
        SdkConfig.channelId = channelId;

        TaskExecutor.joinChannel(this, context, channelId, currentUid, option);
    }

    @Override
    public void dialPeer(String calleeUid, String callerUid, FYOptionData option) {
        Logger.notice("invoke dialPeer(), calleeUid=" + calleeUid + ", callerUid=" + callerUid + ", option=" + option);
        CallType.setPeer();
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }
        if (TextUtils.isEmpty(calleeUid)) {
            this.reportError(300001, "calleeUid is empty");
            return;
        }

        setCurrentUid(callerUid);

        // init sdk config
        SdkConfig.calleeId = calleeUid;

        stopCallFlow = false;
        // Resets the ringback marker so the first ringing or early-media state of this call does
        // not stop the local ringback.
        ringbackPlayed = false;
        TaskExecutor.dialPeer(this, context, calleeUid, currentUid, option);
    }

    @Override
    public void dialPstn(String calleePhone, String callerUid, String displayNum, FYOptionData option) {
        Logger.notice("invoke dialPstn(), calleeNumber=" + calleePhone + ", callerUid=" + callerUid + ", display=" + displayNum + ", option="
                + option);
        CallType.setPstn();
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }
        if (TextUtils.isEmpty(calleePhone)) {
            this.reportError(300001, "calleeNumber is empty");
            return;
        }

        setCurrentUid(callerUid);

        // init sdk config
        SdkConfig.calleeId = calleePhone;
        stopCallFlow = false;
        TaskExecutor.dialPstn(this, context, calleePhone, currentUid, displayNum, option);
    }

    /**
     * dialBack sets no call type and does not reset stopCallFlow; its success arrives as
     * TaskNames.DIAL_BACK.
     */
    @Override
    public void dialBack(String calleePhone, String callDisplayNumber, String callerPhone, String pilotNumber,
                            String callerUid, FYOptionData option) {
        Logger.notice("invoke dialBack(), calleeNumber=" + calleePhone + ", calleeDisplay=" + callDisplayNumber
                + ", callerNumber=" + callerPhone
                + ", callerDisplay=" + pilotNumber + ", callerUid=" + callerUid + ", option=" + option);
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }
        if (TextUtils.isEmpty(calleePhone)) {
            this.reportError(300001, "calleeNumber is empty");
            return;
        }
        if (TextUtils.isEmpty(callerPhone)) {
            this.reportError(300001, "callerNumber is empty");
            return;
        }

        setCurrentUid(callerUid);

        // init sdk config
        SdkConfig.calleeId = calleePhone;
        TaskExecutor.dialBack(this, context, calleePhone, callDisplayNumber,
                callerPhone, pilotNumber, option);
    }

    @Override
    public void calleePrepare(String callerUid) {
        Logger.notice("invoke calleePrepare(), callerUid=" + callerUid);
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }

        setCurrentUid(callerUid);

        // Raised before the task starts so the preparation runs with needSipOnline set.
        SdkConfig.needSipOnline = true;
        stopCallFlow = false;
        TaskExecutor.calleePrepare(this, context, callerUid);
    }

    @Override
    public void leaveChannel() {
        // Shares terminateCall with endCall. notifyCallEnded later picks onLeaveChannel or
        // onCallEnd from CallType.
        Logger.notice("invoke leaveChannel()");
        terminateCall();
    }

    @Override
    public void endCall() {
        Logger.notice("invoke endCall()");
        terminateCall();
    }

    @Override
    public void answerCall() {
        Logger.notice("invoke answerCall()");
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        FYSipCall call = lc.getCurrentCall();
        if (call == null) {
            FYSipCall[] calls = lc.getCalls();
            for (FYSipCall aCall : calls)
                if (null != aCall && FYSipCall.State.IncomingReceived == aCall.getState())
                    call = aCall;
            if (call == null) {
                this.reportError(300004, "No call to answer");
                return;
            }
        }

        // Answers audio-only and requests low bandwidth on slow links. If params cannot be
        // created, null is passed on to acceptCallWithParams.
        FYSipCallParams params = lc.createCallParams(call);
        if (params != null) {
            params.setVideoEnabled(false);
            if (!SipUtils.isHighBandwidthConnection(context)) {
                params.enableLowBandwidth(true);
                Logger.info("Low bandwidth enabled in call params");
            }
        } else {
            Logger.error("RtcEngine, Could not create call params for call");
        }
        if (!FYSipManager.getInstance().acceptCallWithParams(call, params)) {
            Logger.notice("RtcEngine, Answer call failed");
            this.reportError(300004, "Answer call failed");
        }
    }

    @Override
    public void muteRemoteAudio(String uid, boolean muted) {
        Logger.notice("invoke muteRemoteAudio(), uid=" + uid + ", enabled=" + muted);
        if (TextUtils.isEmpty(uid)) {
            this.reportError(300001, "uid is empty");
            return;
        }
        muteUsersAudio(uid, "single", muted);
    }

    @Override
    public void muteOtherRemoteAudio(String uid, boolean muted) {
        Logger.notice("invoke muteOtherRemoteAudio(), uid=" + uid + ", enabled=" + muted);
        if (TextUtils.isEmpty(uid)) {
            this.reportError(300001, "uid is empty");
            return;
        }
        muteUsersAudio(uid, "other", muted);
    }

    @Override
    public void muteAllRemoteAudio(boolean muted) {
        Logger.notice("invoke muteAllRemoteAudio(), enabled=" + muted);
        muteUsersAudio(currentUid, "all", muted);
    }

    private void muteUsersAudio(String uid, String type, boolean muted) {
        // Remote muting is a channel-only feature, so peer and PSTN calls get 300002.
        if (!isEngineReady()) {
            this.reportError(300000, "Engine not ready");
            return;
        }
        if (!DeviceUtils.isNetworkConnected(context)) {
            this.reportError(300003, "Network not connect");
            return;
        }
        if (!CallType.isChannel()) {
            this.reportError(300002, "Not in channel");
            return;
        }

        TaskExecutor.muteRemoteAudio(this, context, uid, type, muted);
    }

    @Override
    public void muteLocalAudio(boolean enabled) {
        Logger.notice("invoke muteLocalAudio(), enabled=" + enabled);
        try {
            if (isInCall()) {
                FYSipManager.getLc().muteMic(enabled);
            } else {
                Logger.warn("muteLocalAudio failed, not in channel or call.");
            }
        } catch (Exception e) {
            Logger.error("RtcEngine, muteLocalAudio error:" + e.getMessage());
        }
    }

    @Override
    public void setEnableSpeaker(boolean enable) {
        Logger.notice("invoke setEnableSpeaker(), enabled=" + enable);
        try {
            if (isInCall()) {
                if (enable) {
                    FYSipManager.getInstance().routeAudioToSpeaker();
                } else {
                    FYSipManager.getInstance().routeAudioToReceiver();
                }
            } else {
                Logger.warn("setEnableSpeaker failed, not in channel or call.");
            }
        } catch (Exception e) {
            Logger.error("RtcEngine, setEnableSpeaker error:" + e.getMessage());
        }
    }

    @Override
    public void setRing(Uri uri) {
        Logger.notice("invoke setRing(), ringtone=" + uri);
        String uriStr;
        if (uri == null)
            uriStr = "no_ring";
        else
            uriStr = uri.toString();
        SettingsStore.setRing(context, uriStr);
    }

    @Override
    public String getRing() {
        Logger.notice("invoke getRing()");
        return SettingsStore.getRing(context);
    }

    @Override
    public void setVibratorEnabled(boolean enabled) {
        Logger.notice("invoke setVibratorEnabled(), enabled=" + enabled);
        SettingsStore.setVibratorEnabled(context, enabled);
    }

    @Override
    public boolean isVibratorEnabled() {
        Logger.notice("invoke isVibratorEnabled()");
        return SettingsStore.isVibratorEnabled(context);
    }

    @Override
    public void sendDtmf(char dtmf) {
        Logger.notice("invoke sendDtmf(), dtmf=" + dtmf);
        if (!isInCall()) {
            this.reportError(300002, "Not in call");
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        lc.sendDtmf(dtmf);
        lc.playDtmf(dtmf, 100);
    }

    /**
     * stopCallFlow is set before the readiness check, so a task or probe still in flight is
     * abandoned even if the engine is not ready. The flag also lets an end requested mid-setup
     * stop the outgoing call from being placed.
     */
    private void terminateCall() {
        stopCallFlow = true;
        Logger.notice("RtcEngine, ====>>> terminateCall set mStopCallFlow true");
        stopStatsReport();
        if (!isEngineReady()) {
            this.reportError(300000, "FYRtcEngine not ready");
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        FYSipCall call = lc.getCurrentCall();
        // With a live call, the end reaches the app later through the CallEnd state. With no call
        // at all, no SIP event will come, so onLeaveChannel or onCallEnd is sent here with empty
        // stats.
        if (call != null) {
            Logger.debug("====>>> terminateCall, currentCall != null");
            lc.terminateCall(call);
        } else if (lc.getCallsNb() > 0) {
            Logger.notice("RtcEngine, currentCall is null, CallsNb > 0, terminate all call!");
            lc.terminateAllCalls();
        } else {
            Logger.debug("====>>> terminateCall, no call, just handleCallEnd");
            notifyCallEnded(new RtcStats());
        }
    }

    /**
     * Static, so callers without an engine reference can check it. Ready means only that the SIP
     * manager singleton exists.
     */
    public static boolean isEngineReady() {
        return FYSipManager.isInstantiated();
    }

    private boolean isInCall() {
        return isEngineReady() && FYSipManager.getLc().isIncall();
    }

    /**
     * Reached only from onProbeFinished. The callId comes from SdkConfig, presumably filled by the
     * task, and is passed to the call manager so later state events match the filter in
     * onCallStateChanged.
     */
    private void startOutgoingCall(String address) {
        if (!isEngineReady()) {
            notifyError(new FYError(300000, "Engine not ready"));
            return;
        }
        if (TextUtils.isEmpty(address)) {
            notifyError(new FYError(300005, "Callee is empty"));
            return;
        }

        String callId = SdkConfig.callId;
        Logger.notice("RtcEngine, newOutgoingCall (" + CallType.getName() + ") , callee:" + address + ", callId:" + callId);
        try {
            FYSipCore lc = FYSipManager.getLc();
            // The display name is set to the raw callee string, so the remote address shows it
            // unchanged.
            FYSipAddress lAddress = lc.interpretUrl(address);
            lAddress.setDisplayName(address);

            boolean isLowBandwidth = !SipUtils.isHighBandwidthConnection(context);
            CallManager.getInstance().newOutgoingCall(lAddress, false, isLowBandwidth, callId);
        } catch (Exception e) {
            Logger.error("RtcEngine, newOutgoingCall error:" + e.getMessage());
            this.reportError(300005, "Call outgoing error");
        }
    }

    @Override
    public void onTaskFailed(int code, FYError error) {
        Logger.error("RtcEngine, " + TaskNames.nameOf(code) + ", onTaskFailed=" + error);
        // joinChannel, dialPeer and dialPstn reset the call type and callId on failure so later
        // SIP events are not filtered against a stale callId; calleePrepare leaves them as they are.
        if (code == TaskNames.JOIN_CHANNEL || code == TaskNames.DIAL_PEER || code == TaskNames.DIAL_PSTN) {
            CallType.setIdle();
            stopCallFlow = false;
            SdkConfig.callId = null;
        }
        notifyError(error);
    }

    @Override
    public void onTaskSuccess(int code, TaskResult dataRes) {
        String name = TaskNames.nameOf(code);
        Logger.debug(name + " onTaskSuccess");
        // For the four call tasks, a terminateCall() made while the task ran sets stopCallFlow; the
        // success is then swallowed and the flag is cleared so the next call flow is not aborted
        // too.
        if (code == TaskNames.DIAL_PEER || code == TaskNames.DIAL_PSTN || code == TaskNames.JOIN_CHANNEL
                || code == TaskNames.CALLEE_PREPARE) {
            if (stopCallFlow) {
                Logger.notice("RtcEngine, ====>>> mStopCallFlow true in TaskSuccess, return.");
                stopCallFlow = false;
                return;
            }
            // Applies the SIP credentials and proxy left in SdkConfig. PSTN mode follows CallType,
            // which calleePrepare never sets, so for it the previous call's type applies.
            FYSipManager.getInstance().setAccount(SdkConfig.sipUser, SdkConfig.sipPassword, SdkConfig.sipDomain);
            FYSipManager.getInstance().setProxy(SdkConfig.sipProxy);
            FYSipManager.getInstance().setPstnMode(CallType.isPstn());

            // Only the tasks other than calleePrepare register this engine as probe listener, so only
            // they lead from onProbeFinished to startOutgoingCall.
            if (code == TaskNames.CALLEE_PREPARE) {
                ProbeManager.getInstance().setAction(1).startProbe();
            } else {
                ProbeManager.getInstance().setListener(this).setAction(2).startProbe();
            }
            // Called right after the probe is started, in both branches, so the rest of the flow
            // goes on alongside the probe.
            TaskExecutor.continueCallFlow(this, context);
        } else if (code == TaskNames.DIAL_BACK) {
            notifyDialBackSuccess();
        }
    }

    @Override
    public void onProbeFinished() {
        if (stopCallFlow) {
            Logger.notice("RtcEngine, ====>>> mStopCallFlow true in onProbeFinished, return.");
            // Consumes the cancel so the next call flow starts clean.
            stopCallFlow = false;
        } else {
            startOutgoingCall(SdkConfig.sipCallee);
        }
        ProbeManager.getInstance().setListener(null);
    }

    // message types handled by EngineHandler
    private static final int REPORT_STATE = -1;
    /**
     * Message codes for EngineHandler. They are cleared by code in clearMessages and doDestroy.
     */
    private static final int UNREGISTER_DELAY = -2;

    /**
     * Registered with the SIP manager in the constructor and removed in doDestroy. It maps SIP
     * events to event-handler calls and updates the shared call state.
     */
    private BaseSipListener sipListener = new BaseSipListener() {

        @Override
        public void onDtmfReceived(int key) {
            if (eventHandler != null) {
                eventHandler.onDtmfReceived((char) key);
            }
        }

        @Override
        public void onRegistrationStateChanged(FYSipProxyConfig cfg, FYSipCore.RegistrationState cstate, String smessage) {
            Logger.debug("=====>>>registrationState:" + cstate + ", msg:" + smessage);
            if (cstate == FYSipCore.RegistrationState.RegistrationOk) {
                Logger.info("=====>>>CallType:" + CallType.getName() + ", sipOnlineTime:" + SdkConfig.sipOnlineTime);
                if (handler != null && !handler.hasMessages(UNREGISTER_DELAY))
                    handler.sendEmptyMessageDelayed(UNREGISTER_DELAY, SdkConfig.sipOnlineTime);
            } else if (cstate == FYSipCore.RegistrationState.RegistrationFailed) {
                Logger.error("RtcEngine, Sip register Error, message=" + smessage);
            }
        }

        /*Call state notification*/
        @Override
        public void onCallStateChanged(FYSipCall call, FYSipCall.State cstate, String smessage) {
            // Events for other calls are dropped when a callId is set. For example, with "A" set,
            // an event for "B" is ignored. With no callId set, every call passes, including
            // unsolicited incoming calls.
            String callId = call.getCallId();
            String curCallId = SdkConfig.callId;
            if (curCallId != null && !curCallId.equals(callId)) {
                Logger.verbose("Not this call, curCallId:" + curCallId + ", callId:" + callId);
                return;
            }
            String peerName = "";
            FYSipAddress remoteAddress = call.getRemoteAddress();
            if (remoteAddress != null)
                peerName = remoteAddress.getDisplayName();
            if (peerName == null)
                peerName = SipUtils.getUsernameFromAddress(remoteAddress.asStringUriOnly());

            Logger.debug("call state=" + cstate + ", peerName=" + peerName + " msg:" + smessage);
            Logger.debug("call sCallType=" + CallType.getName());
            // Channel calls get no onOutgoingCall, and their start is reported at Connected as
            // onJoinChannelSuccess.
            if (cstate == FYSipCall.State.OutgoingInit) { // Call out
                if (eventHandler != null && (CallType.isPeer() || CallType.isPstn())) {
                    eventHandler.onOutgoingCall(SdkConfig.calleeId, currentUid);
                }
            } else if (cstate == FYSipCall.State.IncomingReceived) { // Call in
                // The pending unregistration is cancelled so the SIP registration stays up while
                // the incoming call rings and is answered.
                CallType.setIncoming();
                clearMessages(UNREGISTER_DELAY);
                if (eventHandler != null) {
                    eventHandler.onIncomingCall(peerName);
                }
            } else if (cstate == FYSipCall.State.Error) { // Error
                Logger.error("RtcEngine, Sip State Error, message=" + smessage);
                // just according to sipSDK message to get error info
                reportCallError(smessage);
            } else if (cstate == FYSipCall.State.CallEnd) { // Call ended
                // the other side declined the call
                if (smessage != null && smessage.startsWith("Call declined")) {
                    notifyError(new FYError(301001, "Call declined"));
                } else {
                    notifyCallEnded(collectCallStats(call));
                }
            } else if (cstate == FYSipCall.State.Connected) {
                // Stats reporting starts only when a handler exists to receive it. Channel calls
                // also start the messenger before reporting the join.
                if (eventHandler != null) {
                    if (CallType.isChannel()) {
                        Logger.info("======###====>>>> startRecvTcpMsg tcp:" + SdkConfig.tcpAddress);
                        channelMessenger.startReceiving();
                        eventHandler.onJoinChannelSuccess(SdkConfig.channelId, currentUid);
                    } else {
                        eventHandler.onCallConnect(currentUid);
                    }
                    startStatsReport();
                }
            } else if (cstate == FYSipCall.State.OutgoingEarlyMedia || cstate == FYSipCall.State.OutgoingRinging) {
                // Applies only to peer calls. The first ringing or early-media state just sets the
                // marker, and any later one stops the local ringback. For example, EarlyMedia then
                // Ringing stops it at Ringing.
                if (CallType.isPeer()) {
                    if (ringbackPlayed) {
                        DeviceUtils.stopLocalRingback(context);
                    }
                    ringbackPlayed = true;
                }
            } else if (cstate == FYSipCall.State.CallReleased) {
                // Resets all per-call state, then disables registration and refreshes it, so the
                // device goes offline until the next flow.
                CallType.setIdle();
                SdkConfig.channelId = null;
                SdkConfig.callId = null;
                SdkConfig.calleeId = null;
                stopCallFlow = false;
                ringbackPlayed = false;
                refreshRegistration(false);
                stopStatsReport();
            }
        }
    };

    /**
     * Maps SIP reason phrases to error codes. All matches ignore case except "Not Online", which
     * must match exactly. Any other or null message, for example "Server Internal Error", becomes
     * 301000. The literal is the receiver, so a null message does not throw.
     */
    private void reportCallError(String message) {
        int errorReason;
        if ("Call declined".equalsIgnoreCase(message)) {
            errorReason = 301001;
        } else if ("Not Online".equals(message)) {
            errorReason = 301002;
        } else if ("Request Timeout".equalsIgnoreCase(message)) {
            errorReason = 301004;
        } else if ("Busy here".equalsIgnoreCase(message)) {
            errorReason = 301005;
        } else if ("Forbidden".equalsIgnoreCase(message)) {
            errorReason = 301006;
        } else if ("Temporarily unavailable".equalsIgnoreCase(message)) {
            errorReason = 301007;
        } else if ("Request terminated".equalsIgnoreCase(message)) {
            errorReason = 301009;
        } else if ("Not Found".equalsIgnoreCase(message)) {
            errorReason = 301003;
        } else if ("Interval too brief".equalsIgnoreCase(message)) {
            errorReason = 301008;
        } else {
            errorReason = 301000;
        }
        notifyError(new FYError(errorReason, message));
    }

    /**
     * Shorthand that builds an FYError from a code and message.
     */
    private void reportError(int errorReason, String message) {
        notifyError(new FYError(errorReason, message));
    }

    private void notifyError(FYError error) {
        if (eventHandler != null) {
            eventHandler.onError(error);
        }
    }

    /**
     * Picks the callback from CallType, so a channel call ends with onLeaveChannel and a peer or
     * PSTN call with onCallEnd.
     */
    private void notifyCallEnded(RtcStats stats) {
        if (eventHandler != null) {
            if (CallType.isChannel()) {
                Logger.info("========###======>>>> CALL_CHANNEL handleCallEnd");
                eventHandler.onLeaveChannel(stats);
            } else {
                eventHandler.onCallEnd(stats);
            }
        }
    }

    private void notifyDialBackSuccess() {
        if (eventHandler != null) {
            eventHandler.onDialBackSuccess();
        }
    }

    /**
     * Any pending report is removed first, so only one 2000 ms chain runs. reportStats keeps the
     * chain going.
     */
    private void startStatsReport() {
        Logger.debug("=====>>> start ReportRtcStats");
        if (handler != null) {
            clearMessages(REPORT_STATE);
            handler.sendEmptyMessageDelayed(REPORT_STATE, 2000L);
        }
    }

    private void stopStatsReport() {
        Logger.debug("=====>>> stop ReportRtcStats");
        clearMessages(REPORT_STATE);
    }

    /**
     * Reschedules itself every 2000 ms only while in a call. The chain stops on its own once the
     * call is gone, or when stopStatsReport removes it.
     */
    private void reportStats() {
        if (isInCall()) {
            if (eventHandler != null) {
                eventHandler.onRtcStats(collectCallStats(FYSipManager.getLc().getCurrentCall()));
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(REPORT_STATE, 2000L);
            }
        }
    }

    /**
     * Any exception, for example a null call or missing audio stats, yields a fresh RtcStats
     * instead of failing the caller. The jitter buffer size is only logged.
     */
    private RtcStats collectCallStats(FYSipCall call) {
        try {
            FYSipCallStats audioStats = call.getAudioStats();
            RtcStats stats = new RtcStats();
            stats.downBandWidth = audioStats.getDownloadBandwidth();
            stats.upBandWidth = audioStats.getUploadBandwidth();
            stats.sendLossRate = audioStats.getSenderLossRate();
            stats.recvLossRate = audioStats.getReceiverLossRate();
            stats.sendBytes = audioStats.getSentBytes();
            stats.recvBytes = audioStats.getRecvBytes();
            Logger.debug("=====>> Jitter Buffer Size:" + audioStats.getJitterBufferSize());
            return stats;
        } catch (Exception e) {
            Logger.error("RtcEngine, getRtcStats error:" + e.getMessage());
            return new RtcStats();
        }
    }

    /**
     * No-op once handler is null after doDestroy.
     */
    private void clearMessages(int message) {
        if (handler != null && handler.hasMessages(message)) {
            handler.removeMessages(message);
        }
    }

    /**
     * Runs only while the SIP manager exists. The enable flag is applied first, so the refresh
     * uses the new setting.
     */
    private void refreshRegistration(boolean enabled) {
        if (isEngineReady()) {
            FYSipManager.getInstance().setRegisterEnabled(enabled);
            FYSipManager.getLc().refreshRegisters();
        }
    }

    /**
     * Static, and holds the engine only weakly, so queued delayed messages do not keep a discarded
     * engine alive. Messages that arrive after the engine is collected are dropped.
     */
    private static class EngineHandler extends Handler {

        private WeakReference<RtcEngineImpl> engineRef;

        private EngineHandler(RtcEngineImpl engine) {
            engineRef = new WeakReference<RtcEngineImpl>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            if (engineRef == null) return;
            RtcEngineImpl engine = engineRef.get();
            if (engine == null) return;
            if (msg.what == UNREGISTER_DELAY) {
                Logger.debug("=====>>> receive unregister delay msg");
                engine.refreshRegistration(false);
            } else if (msg.what == REPORT_STATE) {
                engine.reportStats();
            }
        }
    }

}

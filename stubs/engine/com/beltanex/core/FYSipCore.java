/*
 * STAND-IN (stubs/) for the native SIP/media engine, which cannot be had here. It keeps calls, the
 * account and mic state in memory and reports every change to its listener on the main
 * thread. What would go over SIP (REGISTER, PUBLISH, INVITE, BYE) goes to the platform as one small
 * HTTP request each, at the host:port of the SIP address, and the platform's answer decides the
 * outcome. No audio flows. What only a far end can start comes through receiveCall, receiveDtmf and
 * remoteHangUp, which the example and the tests call in the far end's place.
 */
package com.beltanex.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.beltanex.base.BaseSipListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FYSipCore {

    public enum RegistrationState {
        RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private interface Reply {
        void onReply(int status, String body);
    }

    private final BaseSipListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    // one thread, so the requests reach the platform in the order they were made
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final List<FYSipCall> calls = new CopyOnWriteArrayList<FYSipCall>();
    private FYSipCall currentCall;
    private FYSipProxyConfig proxyConfig;
    private boolean micMuted;
    private final StringBuilder sentDtmf = new StringBuilder();

    FYSipCore(BaseSipListener listener) {
        this.listener = listener;
    }

    public FYSipProxyConfig createProxyConfig(String identity, String password) {
        return new FYSipProxyConfig(interpretUrl(identity), password);
    }

    public void setDefaultProxyConfig(FYSipProxyConfig cfg) {
        proxyConfig = cfg;
    }

    public FYSipProxyConfig getDefaultProxyConfig() {
        return proxyConfig;
    }

    public FYSipAddress interpretUrl(String url) {
        return SipAddressFactory.getInstance().createAddress(url);
    }

    public FYSipCallParams createCallParams(FYSipCall call) {
        return new FYSipCallParams();
    }

    public FYSipCall getCurrentCall() {
        return currentCall;
    }

    public FYSipCall[] getCalls() {
        return calls.toArray(new FYSipCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public boolean isIncall() {
        return currentCall != null;
    }

    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void sendDtmf(char dtmf) {
        sentDtmf.append(dtmf);
    }

    // the digits sent to the far end so far
    public String getSentDtmf() {
        return sentDtmf.toString();
    }

    public void playDtmf(char dtmf, int durationMillis) {
        // no loudspeaker here
    }

    public void stopRinging() {
        // no loudspeaker here, so no local ringback to stop
    }

    public void inviteAddressWithParams(FYSipAddress to, FYSipCallParams params) {
        String callId = params.getCallId() == null ? UUID.randomUUID().toString() : params.getCallId();
        final FYSipCall call = new FYSipCall(callId, to, true);
        calls.add(call);
        currentCall = call;
        changeState(call, FYSipCall.State.OutgoingInit, "Starting outgoing call");
        String from = proxyConfig == null ? "" : proxyConfig.getIdentity().asStringUriOnly();
        send(to.getDomain(), "/sip/invite", "callId=" + Uri.encode(callId) + "&from=" + Uri.encode(from)
                + "&to=" + Uri.encode(to.asStringUriOnly()) + "&sdp=" + Uri.encode(params.describe()), new Reply() {
            @Override
            public void onReply(int status, String body) {
                if (call.state != FYSipCall.State.OutgoingInit) {
                    return; // ended while the invite was out
                }
                if (status == 200) {
                    changeState(call, FYSipCall.State.OutgoingRinging, "Remote ringing");
                    call.connectedAt = SystemClock.elapsedRealtime();
                    changeState(call, FYSipCall.State.Connected, "Connected");
                } else {
                    changeState(call, FYSipCall.State.Error, body);
                    release(call);
                }
            }
        });
    }

    public void acceptCallWithParams(FYSipCall call, FYSipCallParams params) {
        if (call == null || call.state != FYSipCall.State.IncomingReceived) {
            throw new IllegalStateException("No incoming call to accept");
        }
        currentCall = call;
        call.connectedAt = SystemClock.elapsedRealtime();
        changeState(call, FYSipCall.State.Connected, "Connected");
    }

    public void terminateCall(FYSipCall call) {
        if (call.state == FYSipCall.State.CallEnd || call.state == FYSipCall.State.CallReleased) {
            return;
        }
        if (call.outgoing) {
            send(call.getRemoteAddress().getDomain(), "/sip/bye", "callId=" + Uri.encode(call.getCallId()), null);
        }
        changeState(call, FYSipCall.State.CallEnd, "Call terminated");
        release(call);
    }

    public void terminateAllCalls() {
        for (FYSipCall call : calls) {
            terminateCall(call);
        }
    }

    /**
     * Registers the default account when its register flag is on, unregisters it when the flag is
     * off and it is registered.
     */
    public void refreshRegisters() {
        final FYSipProxyConfig cfg = proxyConfig;
        if (cfg == null || cfg.isRegisterEnabled() == cfg.registered) {
            return;
        }
        final boolean register = cfg.isRegisterEnabled();
        send(cfg.getServer(), "/sip/register", "user=" + Uri.encode(cfg.getIdentity().getUserName())
                + "&password=" + Uri.encode(cfg.getPassword()) + "&expires=" + (register ? 3600 : 0), new Reply() {
            @Override
            public void onReply(int status, String body) {
                if (status == 200) {
                    cfg.registered = register;
                    listener.onRegistrationStateChanged(cfg, register ? RegistrationState.RegistrationOk
                            : RegistrationState.RegistrationCleared, body);
                } else {
                    listener.onRegistrationStateChanged(cfg, RegistrationState.RegistrationFailed, body);
                }
            }
        });
    }

    public FYSipEvent publish(FYSipAddress resource, String eventName, int expires, FYSipContent content) {
        final FYSipEvent event = new FYSipEvent(eventName);
        String body = content == null || content.getText() == null ? "" : content.getText();
        send(resource.getDomain(), "/sip/publish", "user=" + Uri.encode(resource.getUserName()) + "&event="
                + Uri.encode(eventName) + "&body=" + Uri.encode(body), new Reply() {
            @Override
            public void onReply(int status, String body) {
                listener.onPublishStateChanged(event, status == 200 ? PublishState.Ok : PublishState.Error, body);
            }
        });
        return event;
    }

    public void destroy() {
        network.shutdownNow();
        calls.clear();
        currentCall = null;
    }

    // ---- the far end's part ----

    public FYSipCall receiveCall(String fromUri) {
        FYSipCall call = new FYSipCall(UUID.randomUUID().toString(), interpretUrl(fromUri), false);
        calls.add(call);
        changeState(call, FYSipCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public void receiveDtmf(final char dtmf) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onDtmfReceived(dtmf);
            }
        });
    }

    // the far end ends every call, with reason as its SIP reason ("Call declined", ...)
    public void remoteHangUp(String reason) {
        for (FYSipCall call : calls) {
            changeState(call, FYSipCall.State.CallEnd, reason);
            release(call);
        }
    }

    // ---- internals ----

    private void release(FYSipCall call) {
        calls.remove(call);
        if (currentCall == call) {
            currentCall = null;
        }
        changeState(call, FYSipCall.State.CallReleased, "Call released");
    }

    private void changeState(final FYSipCall call, final FYSipCall.State state, final String message) {
        call.state = state;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onCallStateChanged(call, state, message);
            }
        });
    }

    /**
     * POSTs the form to http://hostPort/path off the main thread; the status and the reason text
     * (the body) come back on the main thread.
     */
    private void send(final String hostPort, final String path, final String form, final Reply reply) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String body;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostPort + path).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    status = conn.getResponseCode();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    body = scanner.hasNext() ? scanner.next() : "";
                    scanner.close();
                    conn.disconnect();
                } catch (SocketTimeoutException e) {
                    status = 408;
                    body = "Request Timeout";
                } catch (Exception e) {
                    status = 503;
                    body = "Service Unavailable";
                }
                if (reply != null) {
                    final int s = status;
                    final String b = body;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            reply.onReply(s, b);
                        }
                    });
                }
            }
        });
    }
}

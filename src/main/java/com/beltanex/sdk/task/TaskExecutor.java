/*
 * Turns each SDK operation into one form POST to the platform. The public methods only name the
 * task code and its parameters; run encodes them, hands the network work to a background executor,
 * loads the platform config first if it has not been loaded yet, and writes the SIP account, call
 * id and channel address from the reply into SdkConfig. Results come back on the main thread, as
 * onTaskSuccess with the parsed reply or as onTaskFailed with an FYError. Tasks share state only
 * through SdkConfig, so a later task reads the callId and other values that an earlier reply
 * stored.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.net.Uri;

import com.beltanex.base.BaseExecutor;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.internal.SdkConfig;
import com.beltanex.sdk.model.ConfigVo;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Platform tasks. Each runs off the main thread: it loads the platform config once, sends one
 * request to SdkConfig.serverUrl with the app's credentials, copies the reply into SdkConfig and
 * reports to its listener on the main thread.
 */
public class TaskExecutor {

    // the platform could not be reached, or its reply could not be read
    private static final int REQUEST_FAILED = 300006;

    public static void joinChannel(TaskListener listener, Context context, String channelId, String uid,
                                   FYOptionData option) {
        run(listener, context, TaskNames.JOIN_CHANNEL, option, "channelId", channelId, "uid", uid);
    }

    public static void calleePrepare(TaskListener listener, Context context, String uid) {
        run(listener, context, TaskNames.CALLEE_PREPARE, null, "uid", uid);
    }

    public static void dialPeer(TaskListener listener, Context context, String calleeUid, String callerUid,
                                FYOptionData option) {
        run(listener, context, TaskNames.DIAL_PEER, option, "calleeUid", calleeUid, "callerUid", callerUid);
    }

    public static void dialPstn(TaskListener listener, Context context, String calleePhone, String callerUid,
                                String displayNum, FYOptionData option) {
        run(listener, context, TaskNames.DIAL_PSTN, option, "calleePhone", calleePhone, "callerUid", callerUid,
                "displayNum", displayNum);
    }

    public static void dialBack(TaskListener listener, Context context, String calleePhone, String calleeDisplay,
                                String callerPhone, String callerDisplay, FYOptionData option) {
        run(listener, context, TaskNames.DIAL_BACK, option, "calleePhone", calleePhone, "calleeDisplay",
                calleeDisplay, "callerPhone", callerPhone, "callerDisplay", callerDisplay);
    }

    public static void muteRemoteAudio(TaskListener listener, Context context, String uid, String type,
                                       boolean muted) {
        // The call id is read when this method runs, not when the request is sent, so it is the
        // one that the last completed task stored.
        run(listener, context, TaskNames.MUTE_REMOTE_AUDIO, null, "callId", SdkConfig.callId, "uid", uid,
                "type", type, "muted", String.valueOf(muted));
    }

    // tells the platform that call SdkConfig.callId goes on to SIP
    public static void continueCallFlow(TaskListener listener, Context context) {
        run(listener, context, TaskNames.CONTINUE_CALL_FLOW, null, "callId", SdkConfig.callId);
    }

    private static void run(final TaskListener listener, final Context context, final int code,
                            FYOptionData option, String... args) {
        // Built once and used twice: as the query of the config GET and as the start of the task's
        // form body.
        final String auth = "appId=" + encode(SdkConfig.appId) + "&appToken=" + encode(SdkConfig.appToken);
        StringBuilder form = new StringBuilder(auth);
        // args alternate key and value: keys go in as given, and values are URL-encoded, with null
        // as empty. joinChannel with "room1" and "alice" adds &channelId=room1&uid=alice. An odd
        // count makes args[i + 1] throw here, on the caller's thread, before any request is made.
        for (int i = 0; i < args.length; i += 2) {
            form.append('&').append(args[i]).append('=').append(encode(args[i + 1]));
        }
        if (option != null) {
            // A null extraData is sent as an empty extraData field.
            form.append("&extraData=").append(encode(option.getExtraData()));
        }
        final String body = form.toString();
        com.beltanex.sdk.util.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked on every task: until it reads true, each task first GETs /config and
                    // passes the reply to SdkConfig.init.
                    if (!SdkConfig.configLoaded) {
                        JSONObject config = request("/config?" + auth, null);
                        // A reply with no code counts as a failure because of the -1 default, and
                        // the FYError then carries optInt's default of 0 as its code. The listener
                        // is told the task's own code, not a code for the config request.
                        if (config.optInt("code", -1) != 0) {
                            fail(listener, code, new FYError(config.optInt("code"), config.optString("message")));
                            return;
                        }
                        SdkConfig.init(context, new ConfigVo(config));
                    }
                    final JSONObject reply = request("/" + TaskNames.nameOf(code), body);
                    if (reply.optInt("code", -1) != 0) {
                        fail(listener, code, new FYError(reply.optInt("code"), reply.optString("message")));
                        return;
                    }
                    // Each field keeps its previous value when the reply leaves it out, so a reply
                    // without tcpAddress keeps the address an earlier task stored for
                    // ChannelMessenger.
                    SdkConfig.sipUser = reply.optString("sipUser", SdkConfig.sipUser);
                    SdkConfig.sipPassword = reply.optString("sipPassword", SdkConfig.sipPassword);
                    SdkConfig.sipDomain = reply.optString("sipDomain", SdkConfig.sipDomain);
                    SdkConfig.sipProxy = reply.optString("sipProxy", SdkConfig.sipProxy);
                    SdkConfig.sipCallee = reply.optString("sipCallee", SdkConfig.sipCallee);
                    SdkConfig.callId = reply.optString("callId", SdkConfig.callId);
                    SdkConfig.vosUserId = reply.optString("vosUserId", SdkConfig.vosUserId);
                    SdkConfig.sipOnlineTime = reply.optLong("sipOnlineTime", SdkConfig.sipOnlineTime);
                    SdkConfig.tcpAddress = reply.optString("tcpAddress", SdkConfig.tcpAddress);
                    // The SdkConfig writes above happen before this post, so the listener can read
                    // the new values.
                    BaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskSuccess(code, new TaskResult(reply));
                        }
                    });
                } catch (Exception e) {
                    // Any exception ends up here as REQUEST_FAILED carrying the exception's
                    // message: an unreachable server, an HTTP error status, unreadable JSON or a
                    // failing SdkConfig.init.
                    Logger.error(TaskNames.nameOf(code) + " request error:" + e.getMessage());
                    fail(listener, code, new FYError(REQUEST_FAILED, "Platform request failed: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Posts to the main thread, so failures reach the listener on the same thread as successes.
     */
    private static void fail(final TaskListener listener, final int code, final FYError error) {
        BaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onTaskFailed(code, error);
            }
        });
    }

    // GET when body is null, else a form POST; the platform answers with a JSON object
    private static JSONObject request(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SdkConfig.serverUrl + path).openConnection();
        // Connecting and each read are limited to 10 s.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP status of 400 or above this throws IOException, which run turns into
            // REQUEST_FAILED.
            InputStream in = conn.getInputStream();
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token; an empty body gives "", and JSONObject then throws.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return new JSONObject(text);
        } finally {
            // Runs on success and on failure alike.
            conn.disconnect();
        }
    }

    private static String encode(String value) {
        // Uri.encode escapes everything except letters, digits and _-!.~'()*, so a space becomes
        // %20, and & or = inside a value cannot break the form.
        return value == null ? "" : Uri.encode(value);
    }
}

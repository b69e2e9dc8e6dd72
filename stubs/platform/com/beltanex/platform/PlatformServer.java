/*
 * STAND-IN (stubs/) for the cloud platform that the SDK and its SIP engine talk to; not the real
 * service. It keeps its state in memory and computes every answer from it:
 *  - HTTP on 127.0.0.1:PORT: GET /config and POST /<task> for the SDK's tasks (appId and appToken
 *    checked), POST /sip/register|publish|invite|bye for the engine stand-in (reason text as body);
 *  - TCP on 127.0.0.1 (the tcpAddress it hands out): a channel member names its callId in a line,
 *    then gets one line per channel event (members, join, leave, mute);
 *  - media servers: UDP on 127.0.0.2 and 127.0.0.3 at PORT, each answering a 16-byte probe with
 *    its own IPv4 in bytes 4..7.
 * Run: java stubs/platform/com/beltanex/platform/PlatformServer.java PORT APPID TOKEN
 * Tests start it in-process on a free port (PORT 0).
 */
package com.beltanex.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer {

    /** A call, or a callee's preparation, with the SIP account made for it. */
    private static class Call {
        final String callId, kind, uid, target, sipUser, sipPassword;
        volatile Socket pipe;

        Call(String callId, String kind, String uid, String target) {
            this.callId = callId;
            this.kind = kind;
            this.uid = uid;
            this.target = target;
            this.sipUser = "u" + callId;
            this.sipPassword = UUID.randomUUID().toString().substring(0, 8);
        }
    }

    private final String appId, appToken, address;
    private final HttpServer http;
    private final ServerSocket tcp;
    private final List<DatagramSocket> media = new ArrayList<DatagramSocket>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    private final Map<String, Call> accounts = new ConcurrentHashMap<String, Call>();
    private final Map<String, List<Call>> channels = new ConcurrentHashMap<String, List<Call>>();
    private boolean printRequests;

    // what the platform has recorded, and the settings a test may change
    public final Set<String> online = ConcurrentHashMap.newKeySet();
    public final Map<String, Boolean> mutes = new ConcurrentHashMap<String, Boolean>();
    public final List<String> invites = new CopyOnWriteArrayList<String>();
    public final List<String> mediaIpSets = new CopyOnWriteArrayList<String>();
    public final List<String> bridges = new CopyOnWriteArrayList<String>();
    public final List<String> mediaServers = new CopyOnWriteArrayList<String>(Arrays.asList("127.0.0.2", "127.0.0.3"));
    public volatile String slowMediaServer;
    public volatile long sipOnlineTime = 60000;

    public PlatformServer(int port, String appId, String appToken) throws IOException {
        this.appId = appId;
        this.appToken = appToken;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        address = "127.0.0.1:" + port;
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        for (String ip : mediaServers) {
            media.add(new DatagramSocket(new InetSocketAddress(ip, port)));
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public PlatformServer start() {
        http.start();
        daemon(new Runnable() {
            @Override
            public void run() {
                acceptMembers();
            }
        });
        for (final DatagramSocket socket : media) {
            daemon(new Runnable() {
                @Override
                public void run() {
                    answerProbes(socket);
                }
            });
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (DatagramSocket socket : media) {
            socket.close();
        }
    }

    public String getUrl() {
        return "http://" + address;
    }

    // the uids in a channel, in the order they joined
    public String members(String channelId) {
        List<String> uids = new ArrayList<String>();
        for (Call member : channels.getOrDefault(channelId, new ArrayList<Call>())) {
            uids.add(member.uid);
        }
        return String.join(",", uids);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        q.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String[] reply;
        try {
            reply = path.startsWith("/sip/") ? sip(path.substring(5), q) : new String[]{"200", task(path.substring(1), q)};
        } catch (RuntimeException e) {
            reply = new String[]{"500", "Server Internal Error"};
        }
        if (printRequests) {
            System.out.println(path + " " + q.getOrDefault("callId", q.getOrDefault("event", "")) + " -> " + reply[0] + " " + reply[1]);
        }
        byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String task(String name, Map<String, String> q) {
        if (!appId.equals(q.get("appId")) || !appToken.equals(q.get("appToken"))) {
            return json("code", 401001, "message", "Invalid appId or appToken");
        }
        switch (name) {
            case "config":
                return json("code", 0, "serverUrl", getUrl(), "serverAddress", "127.0.0.1", "serverTime",
                        System.currentTimeMillis(), "sipAddress", address, "udpProbeTimeout", 1000,
                        "publishTimeout", 2000, "sipTimeout", 10000, "logLevel", "info", "timeFormat", "8601");
            case "joinChannel":
                return open("channel", q.get("uid"), q.get("channelId"));
            case "calleePrepare":
                return open("prepare", q.get("uid"), q.get("uid"));
            case "dialPeer":
                return open("peer", q.get("callerUid"), q.get("calleeUid"));
            case "dialPstn":
                return open("pstn", q.get("callerUid"), q.get("calleePhone"));
            case "dialBack":
                if (!digits(q.get("calleePhone")) || !digits(q.get("callerPhone"))) {
                    return json("code", 404001, "message", "Not Found");
                }
                bridges.add(q.get("callerPhone") + ">" + q.get("calleePhone"));
                return json("code", 0);
            case "muteRemoteAudio":
                return mute(calls.get(q.get("callId")), q.get("uid"), q.get("type"), "true".equals(q.get("muted")));
            case "continueCallFlow":
                return calls.containsKey(q.get("callId")) ? json("code", 0) : json("code", 404002, "message", "Unknown call");
            default:
                return json("code", 404000, "message", "Unknown request " + name);
        }
    }

    private String open(String kind, String uid, String target) {
        if (isEmpty(uid) || isEmpty(target)) {
            return json("code", 400001, "message", "Missing uid or callee");
        }
        Call call = new Call(String.valueOf(ids.incrementAndGet()), kind, uid, target);
        calls.put(call.callId, call);
        accounts.put(call.sipUser, call);
        return json("code", 0, "callId", call.callId, "sipUser", call.sipUser, "sipPassword", call.sipPassword,
                "sipDomain", address, "sipProxy", "sip:" + address, "sipCallee", "sip:" + target + "@" + address,
                "vosUserId", call.sipUser, "tcpAddress", "127.0.0.1:" + tcp.getLocalPort(), "sipOnlineTime", sipOnlineTime);
    }

    // single: uid; other: everyone but uid and the one who asks; all: everyone but the one who asks (uid)
    private String mute(Call by, String uid, String type, boolean muted) {
        List<Call> members = by == null ? null : channels.get(by.target);
        if (members == null || !members.contains(by)) {
            return json("code", 403001, "message", "Not in channel");
        }
        List<String> who = new ArrayList<String>();
        if ("single".equals(type)) {
            who.add(uid);
        } else {
            for (Call member : members) {
                if (!member.uid.equals(uid) && member != by) {
                    who.add(member.uid);
                }
            }
        }
        for (String each : who) {
            mutes.put(by.target + "/" + each, muted);
        }
        tell(by.target, "mute " + muted + " " + String.join(",", who) + " by " + by.uid);
        return json("code", 0);
    }

    private String[] sip(String method, Map<String, String> q) {
        Call call;
        switch (method) {
            case "register":
                call = accounts.get(q.getOrDefault("user", ""));
                if (call == null || !call.sipPassword.equals(q.get("password"))) {
                    return new String[]{"403", "Forbidden"};
                }
                if ("0".equals(q.get("expires"))) {
                    online.remove(call.uid);
                } else {
                    online.add(call.uid);
                }
                return new String[]{"200", "OK"};
            case "publish":
                if (!accounts.containsKey(q.getOrDefault("user", ""))) {
                    return new String[]{"403", "Forbidden"};
                }
                if ("media-ip-filter".equals(q.get("event"))) {
                    return new String[]{"200", mediaServers.isEmpty() ? "no media server" : "ip=" + String.join(",", mediaServers)};
                }
                if ("media-ip-set".equals(q.get("event"))) {
                    mediaIpSets.add(q.getOrDefault("body", "").trim());
                    return new String[]{"200", ""};
                }
                return new String[]{"489", "Bad Event"};
            case "invite":
                call = calls.get(q.getOrDefault("callId", ""));
                if (call == null) {
                    return new String[]{"481", "Call Does Not Exist"};
                }
                invites.add(call.callId);
                if ("channel".equals(call.kind)) {
                    channels.putIfAbsent(call.target, new CopyOnWriteArrayList<Call>());
                    channels.get(call.target).add(call);
                    tell(call.target, "join " + call.uid);
                } else if ("peer".equals(call.kind) && !online.contains(call.target)) {
                    return new String[]{"480", "Not Online"};
                } else if ("pstn".equals(call.kind)
                        && !(q.getOrDefault("to", "").endsWith(";user=phone") && digits(call.target))) {
                    return new String[]{"404", "Not Found"};
                }
                return new String[]{"200", "OK"};
            case "bye":
                call = calls.remove(q.getOrDefault("callId", ""));
                if (call != null && channels.containsKey(call.target) && channels.get(call.target).remove(call)) {
                    tell(call.target, "leave " + call.uid);
                    close(call.pipe);
                }
                return new String[]{"200", "OK"};
            default:
                return new String[]{"405", "Method Not Allowed"};
        }
    }

    // a member's messenger names its callId; it is then told who is in the channel
    private void acceptMembers() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                socket.setSoTimeout(5000);
                String callId = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Call call = callId == null ? null : calls.get(callId);
                if (call == null || !channels.containsKey(call.target)) {
                    close(socket);
                } else {
                    call.pipe = socket;
                    write(call, "members " + members(call.target));
                }
            } catch (IOException e) {
                // closed, or a member that named no call
            }
        }
    }

    private void tell(String channelId, String line) {
        for (Call member : channels.get(channelId)) {
            write(member, line);
        }
    }

    private void write(Call member, String line) {
        Socket pipe = member.pipe;
        if (pipe != null) {
            try {
                synchronized (pipe) {
                    pipe.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                close(pipe);
            }
        }
    }

    private void answerProbes(DatagramSocket socket) {
        byte[] self = socket.getLocalAddress().getAddress();
        while (!socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(new byte[16], 16);
                socket.receive(probe);
                if (socket.getLocalAddress().getHostAddress().equals(slowMediaServer)) {
                    // Only the server named in slowMediaServer waits a fixed 300 ms before
                    // answering, an added delay that a real media server would not insert on
                    // purpose.
                    Thread.sleep(300);
                }
                byte[] answer = probe.getData().clone();
                System.arraycopy(self, 0, answer, 4, 4);
                socket.send(new DatagramPacket(answer, 16, probe.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean digits(String s) {
        return !isEmpty(s) && s.matches("[0-9]+");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":");
            Object value = pairs[i + 1];
            sb.append(value instanceof Number ? value.toString()
                    : "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return sb.append('}').toString();
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), args[1], args[2]);
        server.printRequests = true;
        server.start();
        System.out.println("platform stand-in: " + server.getUrl() + " (appId " + args[1] + "), channel messages on 127.0.0.1:"
                + server.tcp.getLocalPort() + ", media servers " + server.mediaServers + " at port " + args[0]);
    }
}

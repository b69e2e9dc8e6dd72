/*
 * Keeps at most one TCP connection to the platform's channel address. startReceiving closes any
 * previous socket; a background task then connects, writes the current call id as the first line
 * and reads lines until the server closes or release closes the socket. Each line is posted to the
 * main thread and given to whichever handler is set when it is delivered. The address and call id
 * are read from SdkConfig, so a task reply must have stored them before startReceiving is called.
 */
package com.beltanex.sdk.channel;

import android.text.TextUtils;

import com.beltanex.base.BaseExecutor;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.internal.SdkConfig;
import com.beltanex.sdk.util.TaskExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Receives the platform's channel messages: one TCP connection to SdkConfig.tcpAddress, named
 * with the call's id, each line handed to the app's onChannelMessage on the main thread.
 */
public class ChannelMessenger {

    private static ChannelMessenger instance;

    /**
     * Volatile because the app's thread sets it and the main thread reads it at delivery.
     */
    private volatile FYRtcEventHandler eventHandler;
    private Socket socket;

    public static synchronized ChannelMessenger getInstance() {
        if (instance == null) {
            instance = new ChannelMessenger();
        }
        return instance;
    }

    public ChannelMessenger setEventHandler(FYRtcEventHandler handler) {
        eventHandler = handler;
        return this;
    }

    public synchronized void startReceiving() {
        // Closing the old socket first makes the old reader's readLine throw, which ends that
        // thread before the new connection starts.
        release();
        final String address = SdkConfig.tcpAddress;
        final String callId = SdkConfig.callId;
        if (TextUtils.isEmpty(address)) {
            Logger.warn("ChannelMessenger, no tcp address");
            return;
        }
        // The socket is created and stored here, under the lock, so a release that follows at once
        // can close it even before it has connected.
        final Socket s = new Socket();
        socket = s;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Host and port are split at the last colon, so "host:7000" gives host "host"
                    // and port 7000; an address without a colon throws in substring and is only
                    // logged. The connect gives up after 10000 ms.
                    int colon = address.lastIndexOf(':');
                    s.connect(new InetSocketAddress(address.substring(0, colon),
                            Integer.parseInt(address.substring(colon + 1))), 10000);
                    OutputStream out = s.getOutputStream();
                    // The first line written is the call id, as SdkConfig held it when
                    // startReceiving ran.
                    out.write((callId + "\n").getBytes("UTF-8"));
                    out.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        deliver(line);
                    }
                } catch (Exception e) {
                    // Timeouts, refused connections and a socket closed by release all end the
                    // reader here, logged at info level.
                    Logger.info("ChannelMessenger, connection closed: " + e.getMessage());
                }
            }
        });
    }

    private void deliver(final String line) {
        Logger.debug("ChannelMessenger, receive:" + line);
        BaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, so a handler cleared between the null check and the call
                // cannot cause a NullPointerException; lines that arrive while no handler is set
                // are dropped.
                FYRtcEventHandler handler = eventHandler;
                if (handler != null) {
                    handler.onChannelMessage(line);
                }
            }
        });
    }

    /**
     * Synchronized with startReceiving, so a close cannot interleave with a new socket being
     * stored; with no socket this does nothing.
     */
    public synchronized void release() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Logger.warn("ChannelMessenger, close error:" + e.getMessage());
            }
            socket = null;
        }
    }
}

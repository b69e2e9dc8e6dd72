/*
 * Picks the fastest-answering media server from a list by sending a small UDP probe to every
 * address at once and taking the first reply. start handles empty or single-entry lists directly.
 * Otherwise it binds a socket on a random local port, starts a one-shot receiver thread and a
 * main-thread timeout, then fans the sends out through TaskExecutor. Whichever of the receiver or
 * the timeout comes first runs finish, which closes the socket and reports a comma list with the
 * best address moved to the front.
 */
package com.beltanex.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.Logger;
import com.beltanex.sdk.util.TaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/*
 * 描述：UDP获取最佳IP
 */
class MediaServerProbe {
	interface ProbeListener {
		void onBestIp(String result);
	}

	private ProbeListener listener;

	private Handler mainHandler;

	/**
	 * Each probe is 16 bytes: these 4 header bytes, the 4 address octets, then zero padding. Bytes
	 * 4 to 7 of the reply are read back as the winning address.
	 */
	private final byte[] probeHeader = new byte[] { (byte) 0x81, 0x00, 0x00, 0x01 };

	private final int packetSize = 16;

	private final int timeoutMsg = 102;

	private long startMillis;
	private int probePort;

	private ArrayList<String> ipList = new ArrayList<String>();
	private String bestIp;
	private DatagramSocket probeSocket;

	private volatile boolean running = true;

	MediaServerProbe(ProbeListener l) {
		listener = l;
		mainHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == timeoutMsg) {
					onTimeout();
				}
			}
		};
		// Requires SdkConfig.sipAddress in host:port form; the probe goes to that same port on
		// every media server.
		String portStr = SdkConfig.sipAddress.split(":")[1];
		probePort = Integer.parseInt(portStr);
		Logger.info("MSProbe, Get MediaServer probe port=" + probePort);
	}

	void start(String[] ipArray) {
		if (ipArray == null || ipArray.length == 0) {
			finish();
			return;
		}
		ipList = new ArrayList<String>();
		Collections.addAll(ipList, ipArray);
		// A single candidate needs no probing and is reported as it stands, so ["a"] gives "ip=a".
		if (ipList.size() == 1) {
			bestIp = ipList.get(0);
			Logger.verbose("msIpList.size=1, set bestIp=" + bestIp);
			finish();
			return;
		}
		// start probe
		try {
			Random r = new Random();
			int i = 1;
			while (true) {
				// The local port is drawn from 5000 to 8999. A bind failure is retried with a new
				// port, giving up after four attempts in all.
				int port = r.nextInt(4000) + 5000;
				try {
					probeSocket = new DatagramSocket(port);
					Logger.verbose("Get probe socket random local port=" + port);
				} catch (Exception e) {
					if (i <= 3) {
						Logger.debug("Get probe socket random port count:" + i, e);
						i++;
						continue;
					}
					Logger.warn("MSProbe, Probe socket init error:"
							+ e.getMessage());
					finish();
					return;
				}
				break;
			}
			startReceiverAndSend();
		} catch (Exception e2) {
			Logger.error("MSProbe, startProbe error", e2);
			finish();
		}
	}

	private void startReceiverAndSend() {
		// start receiver
		ProbeReceiver receiver = new ProbeReceiver();
		receiver.start();
		startMillis = System.currentTimeMillis();
		// Armed before any send, so servers that never answer still end the probe after
		// SdkConfig.udpProbeTimeout.
		mainHandler.sendEmptyMessageDelayed(timeoutMsg,
				SdkConfig.udpProbeTimeout);

		// start send
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Each address is sent from its own TaskExecutor task, so probes to all servers go
				// out concurrently. A copy is walked, as finish() may remove the best IP meanwhile.
				for (final String ip : new ArrayList<String>(ipList)) {
					TaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							sendProbe(ip);
						}
					});
				}
			}
		});
		thread.start();

	}

	private void sendProbe(String ip) {
		try {
			ByteBuffer bb = ByteBuffer.allocate(packetSize);
			bb.put(probeHeader);
			String[] atoms = ip.split("\\.");
			for (int i = 0; i < atoms.length; i++) {
				String ipComponentString = atoms[i];
				if (ipComponentString != null && ipComponentString.length() > 0) {
					byte ipComponent = (byte) Integer
							.parseInt(ipComponentString);
					bb.put(ipComponent);
				}
			}
			for (int i = 8; i < packetSize; i++) {
				bb.put((byte) 0x00);
			}
			DatagramPacket dp = new DatagramPacket(bb.array(), packetSize,
					InetAddress.getByName(ip), probePort);
			probeSocket.send(dp);
		} catch (Exception e) {
			Logger.warn("MSProbe, Probe udp send error:" + e.getMessage());
		}
	}

	private class ProbeReceiver extends Thread {
		@Override
		public void run() {
			// Handles a single datagram only. Once finish closes the socket, a receive still
			// blocked fails and is just logged.
			byte[] result = new byte[packetSize];
			try {
				if (running) {
					DatagramPacket dp = new DatagramPacket(result,
							result.length);
					probeSocket.receive(dp);
					ByteBuffer bb = ByteBuffer.wrap(result);
					String ip1 = String.valueOf(bb.get(4) & 0xFF);
					String ip2 = String.valueOf(bb.get(5) & 0xFF);
					String ip3 = String.valueOf(bb.get(6) & 0xFF);
					String ip4 = String.valueOf(bb.get(7) & 0xFF);
					bestIp = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
					Logger.verbose("ProbeDatagramReceiver, receive:"
							+ bestIp);
					finish();
				}
			} catch (Throwable e) {
				Logger.warn("MSProbe, Probe recv udp error:" + e.getMessage());
			}
		}
	}

	private void onTimeout() {
		Logger.warn("MSProbe, Probe media server timeout");
		running = false;
		finish();
	}

	private synchronized void finish() {
		// The receiver and the timeout may both get here; only the first one reports.
		if (mainHandler == null) {
			return;
		}
		cancelTimeout();

		long endMillis = System.currentTimeMillis();
		long duration = (endMillis - startMillis);
		Logger.debug("Probe end, duration=" + duration);

		if (probeSocket != null) {
			if (!probeSocket.isClosed()) {
				probeSocket.close();
			}
			probeSocket = null;
		}

		Logger.info("MSProbe, Get best media server ip="
				+ bestIp);

		// add bestIp into ipList
		StringBuilder sb = new StringBuilder();
		sb.append("ip=");
		if (!TextUtils.isEmpty(bestIp)) {
			sb.append(bestIp);
			// The comma test runs before the removal, so [a,b] with best b gives "ip=b,a". A best
			// address not in the list is put in front of all the entries.
			if (ipList.size() > 1) {
				sb.append(",");
			}
			if (ipList.contains(bestIp)) {
				ipList.remove(bestIp);
			}
		}
		Iterator<String> iterator = ipList.iterator();
		while (iterator.hasNext()) {
			String ip = iterator.next();
			sb.append(ip);
			if (iterator.hasNext()) {
				sb.append(",");
			}
		}

		// Runs on whichever thread called finish: the receiver thread, or the main thread when the
		// timeout fires.
		listener.onBestIp(sb.toString());
	}

	private void cancelTimeout() {
		if (mainHandler != null) {
			if (mainHandler.hasMessages(timeoutMsg)) {
				mainHandler.removeMessages(timeoutMsg);
			}
			// Nulling the handler is what makes a second finish return at once.
			mainHandler = null;
		}
	}

}

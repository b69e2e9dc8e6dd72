/*
 * Drives one media-server probe round as a chain of asynchronous steps. MediaFilterPublisher
 * fetches candidate addresses, MediaServerProbe picks the best by UDP, and MediaSetPublisher
 * reports the result back; a filter failure jumps straight to finishProbe. A static inProbe flag
 * lets only one round run at a time. The action set beforehand decides whether the end
 * re-registers SIP or calls the listener.
 */
package com.beltanex.sdk.internal;

import android.text.TextUtils;

import com.beltanex.base.BaseExecutor;
import com.beltanex.base.FYSipManager;
import com.beltanex.sdk.Logger;

class ProbeManager {

	interface ProbeFinishListener {
		void onProbeFinished();
	}

	private static ProbeManager instance;

	private static volatile boolean inProbe = false;

	private int action;

	private ProbeFinishListener listener;

	private String sipAddress;
	private String vosUserId;
	private String timeFormat;

	private ProbeManager() {
	}

	static ProbeManager getInstance() {
		if (instance == null) {
			instance = new ProbeManager();
		}
		return instance;
	}

	/**
	 * Both setters return the singleton so they can be chained before startProbe.
	 */
	ProbeManager setListener(ProbeFinishListener l) {
		listener = l;
		return instance;
	}

	// 1 表示 SipOnline
	ProbeManager setAction(int action) {
		this.action = action;
		return instance;
	}

	void startProbe() {
		if (inProbe) {
			Logger.debug("====>>> sInProbe true, ignore.");
			return;
		}

		// Set before any check, so each early return has to go through finishProbe to clear it.
		inProbe = true;

		if (TextUtils.isEmpty(SdkConfig.sipAddress)) {
			Logger.warn("probe, sipAddress is empty");
			finishProbe();
			return;
		}
		if (TextUtils.isEmpty(SdkConfig.vosUserId)) {
			Logger.warn("probe, vosUserId is empty");
			finishProbe();
			return;
		}

		// Copied once, so every later step of this round uses the same values even if SdkConfig is
		// reassigned meanwhile.
		sipAddress = SdkConfig.sipAddress;
		vosUserId = SdkConfig.vosUserId;
		timeFormat = SdkConfig.timeFormat;

		Logger.verbose("==== ProbeManager start");

		// 音视频参数获取probe
		if (SdkConfig.udpProbeTimeout <= 0) {
			Logger.info("Probe, udpProbeTimeout="
					+ SdkConfig.udpProbeTimeout
					+ ", do not probe.");
			finishProbe();
		} else {
			MediaFilterPublisher publisher = new MediaFilterPublisher(
					mediaFilterListener);
			publisher.requestIpList(sipAddress, vosUserId, timeFormat);
		}
	}

	private MediaFilterPublisher.MediaFilterListener mediaFilterListener = new MediaFilterPublisher.MediaFilterListener() {
		@Override
		public void onIpList(String[] ipArray) {
			Logger.debug("=== onMediaFilterSuccess, goto probe");
			MediaServerProbe probe = new MediaServerProbe(probeListener);
			probe.start(ipArray);
		}

		@Override
		public void onError(int errCode) {
			Logger.error("onMediaFilterFailed, errCode=" + errCode);
			finishProbe();
		}
	};

	private MediaServerProbe.ProbeListener probeListener = new MediaServerProbe.ProbeListener() {
		@Override
		public void onBestIp(String result) {
			Logger.debug("=== onMediaProbeResult, result:" + result);
			// finish probe
			MediaSetPublisher setPublisher = new MediaSetPublisher(
					setPublisherListener);
			setPublisher.publishMediaIp(sipAddress, vosUserId, result);
		}
	};

	private MediaSetPublisher.SetPublisherListener setPublisherListener = new MediaSetPublisher.SetPublisherListener() {
		@Override
		public void onFinished() {
			Logger.debug("=== onMediaSetFinished");
			finishProbe();
		}
	};

	private void finishProbe() {
		inProbe = false;
		// The end handling runs inline on the main thread; from any other thread it is handed to
		// BaseExecutor.
		if (DeviceUtils.isMainThread()) {
			handleProbeFinished();
		} else {
			BaseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					handleProbeFinished();
				}
			});
		}
	}

	private void handleProbeFinished() {
		// With action 1, needSipOnline is cleared even when the engine is not ready, so a skipped
		// re-registration is not retried here, and the listener is not called.
		if (action == 1) {
			Logger.debug("===> handleProbeFinished, Action SipOnline, needSipOnline:"
					+ SdkConfig.needSipOnline);

			// 探测完网络环境后， 判断是否需要重连网络
			if (SdkConfig.needSipOnline) {
				if (RtcEngineImpl.isEngineReady()) {
					FYSipManager.getInstance().setOnline(true);
					FYSipManager.getLc().refreshRegisters();
				}
				SdkConfig.needSipOnline = false;
			}
		} else {
			if (listener != null) {
				listener.onProbeFinished();
			}
		}
	}

}

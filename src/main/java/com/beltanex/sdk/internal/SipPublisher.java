/*
 * Base for one-shot SIP publish requests. A subclass calls setPublishTimeout and publish, then
 * gets the outcome through onPublishState or onPublishTimeout. publish registers the object as a
 * SIP listener, sends a text/plain body and arms a main-thread timer. A final Ok or Error state, a
 * timeout, or a send failure each remove the listener and cancel the timer.
 */
package com.beltanex.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltanex.base.BaseExecutor;
import com.beltanex.base.BaseSipListener;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipContent;
import com.beltanex.core.FYSipContentImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.PublishState;
import com.beltanex.core.SipAddressFactory;
import com.beltanex.sdk.Logger;

/*
 * 描述：发布消息 基类
 */
abstract class SipPublisher extends BaseSipListener {

	private Handler handler;
	private long publishStartMillis;
	/**
	 * Used when setPublishTimeout is not called. setPublishTimeout raises anything below 100 to
	 * 100, so 40 becomes 100.
	 */
	private long timeoutMillis = 999;

	private final int timeoutMsg = 101;

	SipPublisher() {
		super();
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == timeoutMsg) {
					Logger.error("handle Publisher timeout msg");
					// The timeout is reported to the subclass first, then the object is removed
					// from FYSipManager's listeners.
					onPublishTimeout();
					destroy();
				}
			}
		};
	}

	abstract void onPublishState(PublishState state, String data);

	abstract void onPublishTimeout();

	void setPublishTimeout(long millis) {
		if (millis < 100) {
			Logger.debug("Publish setTimeOutMills < 100, set to 100.");
			millis = 100;
		}
		timeoutMillis = millis;
	}

	@Override
	public void onPublishStateChanged(FYSipEvent ev, PublishState state, String data) {
		Logger.info("Publisher, PublishStateChanged:" + state + ", data:"
				+ data);
		// Only Ok and Error end the request. Other states are still passed to the subclass while
		// the timer keeps running.
		if (state == PublishState.Error || state == PublishState.Ok) {
			cancelTimer();
			destroy();

			long end = System.currentTimeMillis();
			Logger.debug("===>>> Publish finish, duration=" + (end - publishStartMillis));
		}
		onPublishState(state, data);
	}

	void publish(final String sipAddress,
				  final String vosUserId, final String event, final String data) {
		// doPublish runs inline on the main thread; from any other thread it is handed to
		// BaseExecutor.
		if (DeviceUtils.isMainThread()) {
			doPublish(sipAddress, vosUserId, event, data);
		} else {
			BaseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					doPublish(sipAddress, vosUserId, event, data);
				}
			});
		}
	}

	private void doPublish(final String sipAddress,
						   final String vosUserId, final String event, String data) {
		try {
			// Registered before sending so a state change that arrives right after publish is not
			// missed.
			FYSipManager.getInstance().addListener(this);
			String addr = "sip:" + vosUserId + "@" + sipAddress;
			FYSipAddress resource = SipAddressFactory.getInstance().createAddress(addr);
			Logger.verbose("Create FYSipAddress:" + resource
					+ ", vosUserId:" + vosUserId);

			if (data != null) {
				// A CRLF is appended, so "network=x" is sent as "network=x\r\n", while a null body
				// is sent as null.
				data += "\r\n";
			}
			byte[] dataBytes = data == null ? null : data.getBytes();
			Logger.info("Publisher, Publish, send data:" + data);
			FYSipContent content = new FYSipContentImpl("text", "plain",
					dataBytes, "UTF-8");
			publishStartMillis = System.currentTimeMillis();
			FYSipEvent sipEvent = FYSipManager.getLc().publish(resource, event, 0, content);
			Logger.verbose("FYSipEvent:" + sipEvent + ", "
					+ sipEvent.getEventName());
			Logger.verbose("Publish current timeout millis:" + timeoutMillis);
			// The timer starts only after publish returns. If any step above throws, the publisher
			// detaches and the subclass gets the Error state.
			startTimer();
		} catch (Exception e) {
			Logger.warn("Publisher, Publish error:" + e.getMessage());
			destroy();
			onPublishState(PublishState.Error, e.getMessage());
		}
	}

	private void startTimer() {
		if (handler != null) {
			cancelTimer();
			handler.sendEmptyMessageDelayed(timeoutMsg, timeoutMillis);
		}
	}

	private void cancelTimer() {
		if (handler != null && handler.hasMessages(timeoutMsg)) {
			handler.removeMessages(timeoutMsg);
		}
	}

	private void destroy() {
		try {
			FYSipManager.getInstance().removeListener(this);
			cancelTimer();
			// With the handler gone, later startTimer and cancelTimer calls do nothing.
			handler = null;
		} catch (Exception e) {
			Logger.warn("Publisher, Publish destroy error:" + e.getMessage());
		}
	}

}

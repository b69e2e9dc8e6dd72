/*
 * Publishes the chosen media address list as a media-ip-set event. It signals the listener once
 * the attempt ends, whether it succeeded, failed or timed out, so the caller moves on whatever the
 * outcome.
 */
package com.beltanex.sdk.internal;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.Logger;

/*
 * 描述：发布消息，设置最佳IP
 */
class MediaSetPublisher extends SipPublisher {

	interface SetPublisherListener {
		void onFinished();
	}

	private SetPublisherListener listener;

	MediaSetPublisher(SetPublisherListener l) {
		super();
		listener = l;
	}

	void publishMediaIp(String sipAddress, String vosUserId, String data) {
		setPublishTimeout(SdkConfig.publishTimeoutMillis);
		String event = "media-ip-set";
		Logger.info("MediaSetPublisher, publish send data:" + data);
		publish(sipAddress, vosUserId, event, data);
	}

	@Override
	void onPublishState(PublishState state, String data) {
		// Other states are ignored and wait for Ok, Error or the timeout.
		if (state == PublishState.Ok) {
			notifyFinished();
		} else if (state == PublishState.Error) {
			notifyFinished();
		}
	}

	@Override
	void onPublishTimeout() {
		Logger.warn("MediaSetPublisher timeout");
		notifyFinished();
	}

	private void notifyFinished() {
		if (listener != null) {
			listener.onFinished();
		}
	}

}

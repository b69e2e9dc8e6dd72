/*
 * Asks the SIP server for candidate media server addresses by publishing a media-ip-filter event.
 * It turns the reply into one listener call: a string array on success, or a negative error code
 * otherwise.
 */
package com.beltanex.sdk.internal;

import android.text.TextUtils;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.Logger;

/*
 * 描述：发布消息，filter获取IP列表（服务器地址列表）
 */
class MediaFilterPublisher extends SipPublisher {

	interface MediaFilterListener {
		void onIpList(String[] ipArray);
		void onError(int errCode);
	}

	private MediaFilterListener listener;

	MediaFilterPublisher(MediaFilterListener l) {
		super();
		listener = l;
	}

	void requestIpList(String sipAddress, String vosUserId, String ispId) {
		setPublishTimeout(SdkConfig.publishTimeoutMillis);
		String event = "media-ip-filter";
		// The third argument is sent as network=<value>; ProbeManager passes SdkConfig.timeFormat
		// here.
		String data = "network=" + ispId;
		publish(sipAddress, vosUserId, event, data);
	}

	@Override
	void onPublishState(PublishState state, String data) {
		if (state == PublishState.Ok) {
			if (TextUtils.isEmpty(data)) {
				// ip is null, return by vos
				notifyError(-3);
			} else {
				Logger.info("MediaFilter, get ip list:" + data);
				// Example: "ip=a,b,c" yields three entries. Empty data gives -3, any other prefix
				// gives -4, a publish error gives -1 and a timeout gives -2.
				if (data.startsWith("ip=")) {
					String ipStr = data.substring(3);
					String[] ipArray = ipStr.split(",");
					notifyIpList(ipArray);
				} else {
					// invalid data
					notifyError(-4);
				}
			}
		} else if (state == PublishState.Error) {
			// publish error
			notifyError(-1);
		}
	}

	@Override
	void onPublishTimeout() {
		// publish timeout
		notifyError(-2);
	}

	private void notifyIpList(String[] ipArray) {
		if (listener != null) {
			listener.onIpList(ipArray);
		}
	}

	private void notifyError(int errCode) {
		if (listener != null) {
			listener.onError(errCode);
		}
	}
}

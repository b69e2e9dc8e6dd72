/*
 * Process-wide settings kept in public static fields, with defaults until init copies the
 * server-supplied ConfigVo into the network-related ones. The call and SIP account fields are only
 * declared here.
 */
package com.beltanex.sdk.internal;

import android.content.Context;

import com.beltanex.sdk.model.ConfigVo;

public class SdkConfig {
	public static String serverUrl;
	public static String serverAddress;
	public static String appId;

	public static String vosUserId;
	public static long serverTimeOffset;
	public static String sipAddress; // host:port
	public static int sipTimeoutMillis = 10000;
	public static int publishTimeoutMillis = 1000;

	// UDP地址探测需要的响应时间
	public static int udpProbeTimeout = 2000;

	// 网络类型
	public static int networkType = -1;

	// 日志等级
	public static String logLevel = "info";

	public static String timeFormat = "8601";
	public static boolean configLoaded = false;

	// 确定是否需要重连SIP
	public static volatile boolean needSipOnline = false;

	public static String appToken;
	public static String channelId;
	public static String callId;
	public static String calleeId;
	public static long sipOnlineTime;
	public static String sipUser;
	public static String sipPassword;
	public static String sipDomain;
	public static String sipProxy;
	public static String sipCallee;
	public static String tcpAddress;

	// 用配置对象初始化各项参数
	public static void init(Context context, ConfigVo configVo) {
		// Positive when the server clock is ahead. For example, server 1000500 against local
		// 1000000 gives 500 ms to add to local time.
		serverTimeOffset = configVo.getServerTime() - System.currentTimeMillis();
		serverUrl = configVo.getServerUrl();
		serverAddress = configVo.getServerAddress();
		udpProbeTimeout = configVo.getUdpProbeTimeout();
		logLevel = configVo.getLogLevel();
		sipAddress = configVo.getSipAddress();
		sipTimeoutMillis = configVo.getSipTimeout();
		publishTimeoutMillis = configVo.getPublishTimeout();
		timeFormat = configVo.getTimeFormat();
        networkType = DeviceUtils.getNetworkType(context);
		// Set last, so it turns true only after every field above has been assigned without an
		// exception.
		configLoaded = true;
	}
}

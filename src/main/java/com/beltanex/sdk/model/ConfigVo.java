/*
 * Parses the platform's /config reply once into read-only values. Each field is read with a
 * fallback, so a partial reply still gives a complete object; TaskExecutor passes the result to
 * SdkConfig.init.
 */
package com.beltanex.sdk.model;

import com.beltanex.sdk.internal.SdkConfig;

import org.json.JSONObject;

/**
 * The platform's config reply; a field it leaves out keeps the SDK's default.
 */
public class ConfigVo {

    private final long serverTime;
    private final String serverUrl;
    private final String serverAddress;
    private final int udpProbeTimeout;
    private final String logLevel;
    private final String sipAddress;
    private final int sipTimeout;
    private final int publishTimeout;
    private final String timeFormat;

    public ConfigVo(JSONObject json) {
        // Without a server time, the local clock at parse time is used.
        serverTime = json.optLong("serverTime", System.currentTimeMillis());
        // The fallback is whatever SdkConfig.serverUrl holds during parsing, so a reply without
        // this field keeps the URL the request was sent to.
        serverUrl = json.optString("serverUrl", SdkConfig.serverUrl);
        // This field and sipAddress default to null, so code that uses them must cope with their
        // absence.
        serverAddress = json.optString("serverAddress", null);
        // optInt also accepts numbers sent as strings, such as "3000"; a value that is not numeric
        // falls back to the default.
        udpProbeTimeout = json.optInt("udpProbeTimeout", 2000);
        logLevel = json.optString("logLevel", "info");
        sipAddress = json.optString("sipAddress", null);
        sipTimeout = json.optInt("sipTimeout", 10000);
        publishTimeout = json.optInt("publishTimeout", 1000);
        timeFormat = json.optString("timeFormat", "8601");
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getUdpProbeTimeout() {
        return udpProbeTimeout;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public int getSipTimeout() {
        return sipTimeout;
    }

    public int getPublishTimeout() {
        return publishTimeout;
    }

    public String getTimeFormat() {
        return timeFormat;
    }
}

/*
 * Each public method picks an Android log level and funnels into log. log always writes to logcat
 * under one tag, and also passes the line to the LogWriter when its level meets the threshold set
 * by SdkConfig.logLevel.
 */
package com.beltanex.sdk;

import android.util.Log;

import com.beltanex.sdk.internal.LogWriter;
import com.beltanex.sdk.internal.SdkConfig;

/**
 * SDK log: every line goes to logcat, and to the log files when its level is at or above
 * SdkConfig.logLevel.
 */
public class Logger {

    private static final String TAG = "FYRtc";

    public static void verbose(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public static void verbose(String msg, Throwable th) {
        log(Log.VERBOSE, msg, th);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public static void debug(String msg, Throwable th) {
        log(Log.DEBUG, msg, th);
    }

    public static void info(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void info(String msg, Throwable th) {
        log(Log.INFO, msg, th);
    }

    // notice marks the app's own calls into the SDK; it is written at info level
    public static void notice(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void notice(String msg, Throwable th) {
        log(Log.INFO, msg, th);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public static void warn(String msg, Throwable th) {
        log(Log.WARN, msg, th);
    }

    public static void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    public static void error(String msg, Throwable th) {
        log(Log.ERROR, msg, th);
    }

    private static void log(int level, String msg, Throwable th) {
        // Logcat gets the stack trace appended to the message, while the file writer receives the
        // message and the throwable separately.
        Log.println(level, TAG, th == null ? msg : msg + "\n" + Log.getStackTraceString(th));
        // The threshold is recomputed on every call, so a change to SdkConfig.logLevel takes
        // effect at once; with "warn", info lines reach logcat only.
        if (level >= fileLevel()) {
            LogWriter writer = LogWriter.getInstance();
            // Without a writer instance there is no file logging; logcat output is not affected.
            if (writer != null) {
                writer.log(level, msg, th);
            }
        }
    }

    private static int fileLevel() {
        // Case-insensitive, so "WARN" and "warn" both give Log.WARN; null, unknown names and
        // "info" give Log.INFO.
        String name = SdkConfig.logLevel == null ? "" : SdkConfig.logLevel.toLowerCase();
        switch (name) {
            case "verbose":
                return Log.VERBOSE;
            case "debug":
                return Log.DEBUG;
            case "warn":
                return Log.WARN;
            case "error":
                return Log.ERROR;
            default:
                return Log.INFO;
        }
    }
}

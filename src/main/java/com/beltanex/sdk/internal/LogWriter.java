/*
 * Writes formatted log lines to files from a background thread. create starts a HandlerThread and
 * binds the single instance to its looper. log builds a pipe-separated line on the caller's thread
 * and posts it as a message. handleMessage then appends it to a per-user daily SDK file and, if
 * the level passes the user filter, to a user-chosen file. destroy quits the looper and resets the
 * static user settings.
 */
package com.beltanex.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/*
 * 描述：日志写入器
 */
public class LogWriter extends Handler {

	/**
	 * Set by create. getInstance only logs and returns null if create has not run or destroy has
	 * cleared it.
	 */
	private static LogWriter instance;
	/**
	 * Held weakly so the writer does not keep the context alive; once the context is collected,
	 * getSdkLogFile returns null and the SDK file is skipped.
	 */
	private WeakReference<Context> contextRef;

	private final static int WRITE_LOG_MSG = 1;

	private static volatile String userLogPath;
	/**
	 * Compared with Android Log level constants. The default DEBUG lets DEBUG and higher levels
	 * into the user file, while destroy raises the filter to ERROR.
	 */
	private static volatile int userLogLevel = Log.DEBUG;

	public static LogWriter create(Context context) {
		if (instance == null) {
			HandlerThread ht = new HandlerThread("LogWriter");
			ht.start();
			instance = new LogWriter(ht.getLooper(), context);
		}
		return instance;
	}

	/**
	 * Quitting the looper discards messages still queued, and because instance is nulled, a later
	 * create builds a fresh thread.
	 */
	void destroy() {
		try {
			if (contextRef != null) {
				contextRef.clear();
				contextRef = null;
			}
			instance = null;
			getLooper().quit();
		} catch (Exception e1) {
			Logger.warn("LogWriter, doDestroy() error:" + e1.getMessage());
		} finally {
			userLogPath = null;
			userLogLevel = Log.ERROR;
		}
	}

	public static LogWriter getInstance() {
		if (instance == null) {
			Log.e("LogWriter", "LogWriter instance() must be called after create().");
		}
		return instance;
	}

	private LogWriter(Looper looper, Context context) {
		super(looper);
		contextRef = new WeakReference<Context>(context);
	}

	public static void setSdkLogPath(String filePath) {
		userLogPath = filePath;
	}

	public static void setUserLogLevel(int filter) {
		userLogLevel = filter;
	}

	/**
	 * The whole line, timestamp included, is built on the calling thread, and only the file I/O
	 * runs on the writer thread. The level travels in arg1 so handleMessage can filter without
	 * parsing the line.
	 */
	public synchronized void log(int level, String msg, Throwable th) {
		String logString = buildLogLine(level, msg, th);
		Message message = obtainMessage(WRITE_LOG_MSG);
		message.arg1 = level;
		message.obj = logString;
		message.sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		if (WRITE_LOG_MSG == msg.what) {
			// save sdk log file
			int level = msg.arg1;
			String logString = (String) msg.obj;
			// Each target has its own try block, so a failure on the SDK file does not stop the
			// write to the user file.
			try {
				File sdkFile = getSdkLogFile();
				if (sdkFile != null && sdkFile.exists()) {
					writeLine(sdkFile, logString);
				}
			} catch (Exception e1) {
				Logger.error("write sdk log error:" + e1.getMessage());
			}

			// save user log file
			try {
				// Example: with the default filter DEBUG (3), an INFO (4) message is written and a
				// VERBOSE (2) one is not.
				if (level >= userLogLevel) {
					File userFile = getUserLogFile();
					if (userFile != null && userFile.exists()) {
						writeLine(userFile, logString);
					}
				}
			} catch (Exception e1) {
				Logger.error("write user log error:" + e1.getMessage());
			}
		}
	}

	private File getSdkLogFile() throws Exception {
		Context context = contextRef.get();
		if (context == null) return null;
		File logDir = DeviceUtils.getLogDir(context);
		if (logDir == null) return null;
		String uid = AccountUtils.getUid(context);
		// One file per uid per day, named uid_yyyyMMdd_android.log, in the device log directory.
		String fileName = uid + "_" + DeviceUtils.formatDate("yyyyMMdd")
				+ "_android.log";
		File logFile = new File(logDir, fileName);
		if (logFile.exists()) {
			// A file over 2097152 bytes (2 MiB) is truncated to empty before the new line is
			// appended, so its old content is dropped rather than rotated.
			if (logFile.length() > 2097152L) {
				FileWriter fileWriter = new FileWriter(logFile);
				fileWriter.write("");
				fileWriter.close();
			}
		} else {
			if (!logFile.createNewFile()) {
				return null;
			}
		}
		return logFile;
	}

	private static File getUserLogFile() throws Exception {
		if (TextUtils.isEmpty(userLogPath)) {
			return null;
		}
		File logFile = new File(userLogPath);
		if (!logFile.exists()) {
			if (!logFile.createNewFile()) {
				return null;
			}
		} else {
			if (logFile.length() > 2097152L) {
				FileWriter fileWriter = new FileWriter(logFile);
				fileWriter.write("");
				fileWriter.close();
			}
		}
		return logFile;
	}

	private void writeLine(File file, String msg) {
		FileOutputStream fos = null;
		PrintWriter writer = null;
		try {
			fos = new FileOutputStream(file, true);
			writer = new PrintWriter(fos);
			writer.println(msg);
			writer.flush();
			fos.flush();
			writer.close();
			fos.close();
		} catch (Exception e1) {
			Logger.error("writeLogToFile error:" + e1.getMessage());
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				Logger.error("writeLogToFile close writer error:" + e.getMessage());
			}
		}
	}

	// 拼凑日志细节
	private String buildLogLine(int level, String msg, Throwable th) {
		// time|appId|level|version|os|osVersion|model|appInfo|content
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceUtils.getTimeString());
		sb.append("|");
		sb.append(SdkConfig.appId);
		sb.append("|");
		sb.append(levelName(level));
		sb.append("|");
		sb.append(FYRtcEngine.getVersion());
		sb.append("|android|");
		sb.append(Build.VERSION.SDK_INT);
		sb.append("|");
		sb.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
		sb.append("|");
		sb.append(DeviceUtils.getAppInfo(contextRef.get()));
		sb.append("|");
		sb.append(msg);

		if (th != null) {
			sb.append("\n");
			sb.append(Log.getStackTraceString(th));
		}
		return sb.toString();
	}

	// 获取等级名
	private String levelName(int level) {
		String levelName;
    	// Only INFO, WARN and ERROR get their own labels; DEBUG, VERBOSE and any other level are
    	// labelled Info.
    	switch (level) {
    		case Log.INFO:
    			levelName = "Info";
    			break;
			case Log.WARN:
				levelName = "Warn";
				break;
			case Log.ERROR:
				levelName = "Error";
				break;
    		default :
    			levelName = "Info";
    			break;
    	}
    	return levelName;
	}
}

/*
 * Static helpers with no state of their own. Network queries all go through activeNetwork, time
 * strings go through formatDate with the offset from SdkConfig, and stopLocalRingback reaches the
 * SIP core only when the engine reports ready.
 */
package com.beltanex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beltanex.base.FYSipManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Device facts and helpers shared by the engine.
 */
public class DeviceUtils {

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network; callers treat both
		// cases as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	// ConnectivityManager.TYPE_*, or -1 without a network
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? -1 : info.getType();
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static File getLogDir(Context context) {
		File dir = new File(context.getFilesDir(), "fyrtc_log");
		// An existing directory is returned as it is; a failed mkdirs gives null, which callers
		// must check before writing logs.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	// the server's time: the local clock plus the offset taken from the platform's config
	public static String formatDate(String pattern) {
		// With an offset of 1500, a local clock at 12:00:00.000 formats as 12:00:01.500. Locale.US
		// keeps digits in ASCII and names in English whatever the device locale is, and the
		// device's default time zone applies.
		return new SimpleDateFormat(pattern, Locale.US).format(
				new Date(System.currentTimeMillis() + SdkConfig.serverTimeOffset));
	}

	public static String getTimeString() {
		// Only the exact string "8601" selects the ISO form, with a T separator and a numeric zone
		// offset; anything else, null included, gives the space-separated form without a zone.
		if ("8601".equals(SdkConfig.timeFormat)) {
			return formatDate("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		return formatDate("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static String getAppInfo(Context context) {
		if (context == null) {
			return "";
		}
		// A failed package lookup still returns the package name, only without the version.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return context.getPackageName() + " " + info.versionName;
		} catch (Exception e) {
			return context.getPackageName();
		}
	}

	public static void stopLocalRingback(Context context) {
		// getLc dereferences the manager instance directly, so it is only reached once the engine
		// reports ready.
		if (RtcEngineImpl.isEngineReady()) {
			FYSipManager.getLc().stopRinging();
		}
	}
}

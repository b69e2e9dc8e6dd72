/*
 * Persists ring and vibration choices in one private SharedPreferences file. The file is opened
 * lazily from the application context and cached for the process.
 */
package com.beltanex.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.beltanex.sdk.Logger;

/*
 *  描述：持久化铃声、震动等设置
 */
public class SettingsStore {

	private static SharedPreferences prefs;

	// 获取SharedPreferences
	static synchronized SharedPreferences getPrefs(Context mContext) {
		if (prefs == null) {
			prefs = mContext.getApplicationContext().getSharedPreferences(
					"fy_rtc_config",
					Context.MODE_PRIVATE);
		}
		return prefs;
	}

	// 获取SharedPreferences.Editor
	private static synchronized SharedPreferences.Editor getEditor(Context ctx) {
		return getPrefs(ctx).edit();
	}

	public static void setRing(Context ctx, String ring) {
		// commit writes synchronously on the calling thread. The stored string may be "no_ring" to
		// mean silence.
		getEditor(ctx).putString("feiyu_ring", ring).commit();
	}

	// 获取铃声路径
	public static String getRing(Context ctx) {
		String ring = getPrefs(ctx).getString("feiyu_ring", Settings.System.DEFAULT_RINGTONE_URI.toString());
		Logger.verbose("getRing == ring:" + ring);
		// Without a stored value the system default ringtone URI is returned, while "no_ring" in
		// any letter case returns null.
		if ("no_ring".equalsIgnoreCase(ring)) {
			return null;
		}
		return ring;
	}

	public static void setVibratorEnabled(Context ctx,
			boolean value) {
		getEditor(ctx).putBoolean("feiyu_vibrator_enabled", value).commit();
	}

	// 获取震动是否打开
	public static boolean isVibratorEnabled(Context ctx) {
		boolean hasVibrator = DeviceUtils.hasPermission(ctx, "android.permission.VIBRATE");
		// Enabled only when DeviceUtils.hasPermission reports the VIBRATE permission; the
		// preference itself defaults to true.
		return hasVibrator
				&& getPrefs(ctx).getBoolean("feiyu_vibrator_enabled", true);
	}

}

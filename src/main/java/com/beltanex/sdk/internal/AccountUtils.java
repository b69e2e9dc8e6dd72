/*
 * Generates this device's uid on first use and stores it, so every later call from any part of the
 * SDK returns the same value; getUid does the same lookup.
 */
package com.beltanex.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/*
 * The uid of this device, made once and kept in the SDK's preferences.
 */
public class AccountUtils {

	public static synchronized String getDefaultUid(Context context) {
		SharedPreferences prefs = SettingsStore.getPrefs(context);
		String uid = prefs.getString("feiyu_default_uid", null);
		if (uid == null) {
			// A random UUID without hyphens is 32 hex characters and its first 16 are kept; commit
			// writes them synchronously before the value is returned.
			uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			prefs.edit().putString("feiyu_default_uid", uid).commit();
		}
		return uid;
	}

	// the uid that names the SDK log file
	public static String getUid(Context context) {
		return getDefaultUid(context);
	}
}

/*
 * Reacts to phone-state broadcasts: every state is logged, and only the off-hook state, with a
 * ready engine and at least one SIP call, terminates all SIP calls.
 */
package com.beltanex.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.Logger;

/*
 * Ends the SIP call when a phone (GSM) call goes off-hook.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Logger.info("PhoneStateReceiver, phone state:" + state);
		// Ringing and idle states are only logged; calling equals on the constant also copes with
		// a broadcast that has no state extra.
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && RtcEngineImpl.isEngineReady()) {
			FYSipCore lc = FYSipManager.getLc();
			if (lc.getCallsNb() > 0) {
				Logger.notice("PhoneStateReceiver, phone off-hook, terminate SIP calls");
				lc.terminateAllCalls();
			}
		}
	}
}

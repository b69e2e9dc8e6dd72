/*
 * Builds parameters for one outgoing call and asks the shared SIP core to invite the address; it
 * needs FYSipManager to exist and reads its PSTN flag on every call.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;

/**
 * Places outgoing calls.
 */
public class CallManager {

    private static CallManager instance;

    /**
     * Created lazily under the class lock; it holds no state, so every caller shares one instance.
     */
    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * The call takes the platform's callId as its id; in PSTN mode the callee is a telephone
     * number (user=phone).
     */
    public void newOutgoingCall(FYSipAddress address, boolean videoEnabled, boolean lowBandwidth, String callId) {
        FYSipCore lc = FYSipManager.getLc();
        FYSipCallParams params = lc.createCallParams(null);
        params.setVideoEnabled(videoEnabled);
        params.enableLowBandwidth(lowBandwidth);
        params.setCallId(callId);
        if (FYSipManager.getInstance().isPstnMode()) {
            // This changes the caller's address object itself, so the parameter stays on it after
            // the call.
            address.setUriParam("user", "phone");
        }
        lc.inviteAddressWithParams(address, params);
    }
}

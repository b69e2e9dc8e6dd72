/*
 * Base type for SIP event receivers: FYSipManager extends it to take the core's callbacks and
 * forwards each one to the listeners added with addListener. Those listeners extend this class too
 * and override only the events they need.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PublishState;

/**
 * The SIP engine's callbacks, all on the main thread; each does nothing unless overridden.
 */
public class BaseSipListener {

    public void onCallStateChanged(FYSipCall call, FYSipCall.State state, String message) {
    }

    public void onRegistrationStateChanged(FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
    }

    public void onPublishStateChanged(FYSipEvent ev, PublishState state, String data) {
    }

    public void onDtmfReceived(int key) {
    }
}

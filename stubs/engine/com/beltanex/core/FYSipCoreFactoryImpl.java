// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

import com.beltanex.base.BaseSipListener;

public class FYSipCoreFactoryImpl {

    private static FYSipCoreFactoryImpl instance;

    // the native engine loads its libraries here; the stand-in only makes the factory
    public static synchronized void init() {
        if (instance == null) {
            instance = new FYSipCoreFactoryImpl();
        }
    }

    public static synchronized FYSipCoreFactoryImpl instance() {
        return instance;
    }

    public FYSipCore createCore(BaseSipListener listener) {
        return new FYSipCore(listener);
    }
}

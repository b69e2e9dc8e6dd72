// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

public class SipAddressFactory {

    private static final SipAddressFactory instance = new SipAddressFactory();

    public static SipAddressFactory getInstance() {
        return instance;
    }

    public FYSipAddress createAddress(String uri) {
        return new FYSipAddress(uri);
    }
}

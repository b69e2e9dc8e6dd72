// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

/**
 * A SIP account: identity, password, optional proxy and whether it should be registered.
 */
public class FYSipProxyConfig {

    private final FYSipAddress identity;
    private final String password;
    private String proxy;
    private boolean registerEnabled;
    boolean registered;

    FYSipProxyConfig(FYSipAddress identity, String password) {
        this.identity = identity;
        this.password = password;
    }

    public FYSipAddress getIdentity() {
        return identity;
    }

    String getPassword() {
        return password;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void enableRegister(boolean enabled) {
        registerEnabled = enabled;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    // host:port that REGISTER goes to: the proxy's, else the identity's domain
    String getServer() {
        return proxy == null || proxy.isEmpty() ? identity.getDomain() : new FYSipAddress(proxy).getDomain();
    }
}

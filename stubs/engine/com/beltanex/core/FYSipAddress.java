// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

/**
 * "sip:user@host:port;param=value"; the user part may be left out.
 */
public class FYSipAddress {

    private final String userName;
    private final String domain;
    private String params = "";
    private String displayName;

    FYSipAddress(String uri) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            params = rest.substring(semicolon);
            rest = rest.substring(0, semicolon);
        }
        int at = rest.indexOf('@');
        userName = at < 0 ? null : rest.substring(0, at);
        domain = rest.substring(at + 1);
    }

    public String getUserName() {
        return userName;
    }

    // host:port
    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUriParam(String name, String value) {
        params += ";" + name + "=" + value;
    }

    public String asStringUriOnly() {
        return "sip:" + (userName == null ? "" : userName + "@") + domain + params;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}

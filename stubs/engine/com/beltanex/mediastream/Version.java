// STAND-IN (stubs/): part of the SIP/media engine stand-in, see com.beltanex.core.FYSipCore.
package com.beltanex.mediastream;

public class Version {

    public static String getVersionInfo() {
        return "media stand-in 1.0";
    }
}

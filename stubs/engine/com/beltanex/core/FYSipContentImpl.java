// STAND-IN (stubs/): part of the SIP/media engine stand-in, see FYSipCore.
package com.beltanex.core;

import java.nio.charset.Charset;

public class FYSipContentImpl implements FYSipContent {

    private final String text;

    public FYSipContentImpl(String type, String subtype, byte[] data, String encoding) {
        text = data == null ? null : new String(data, Charset.forName(encoding));
    }

    @Override
    public String getText() {
        return text;
    }
}

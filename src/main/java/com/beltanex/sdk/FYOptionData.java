/*
 * Mutable holder for one optional string, which the task layer appends as extraData and sends as
 * an empty value when it is null.
 */
package com.beltanex.sdk;

/**
 * Per-call option; its extra data is handed to the platform with the call.
 */
public class FYOptionData {

    private String extraData;

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "FYOptionData{extraData=" + extraData + "}";
    }
}

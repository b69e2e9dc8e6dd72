/*
 * Immutable pairing of a code and a message that is passed to onError: the platform's own code
 * when a reply reports failure, or 300006 when the platform could not be reached or read.
 */
package com.beltanex.sdk;

public class FYError {

    private final int code;
    private final String message;

    public FYError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FYError{code=" + code + ", message=" + message + "}";
    }
}

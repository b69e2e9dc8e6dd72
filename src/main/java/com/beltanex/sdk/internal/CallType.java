/*
 * Holds the process-wide current call kind as one of five integer states in a static
 * AtomicInteger, starting idle. The set methods log the change and overwrite whatever state was
 * there before. The is methods each compare against a single state, and getName maps the current
 * value to a lowercase label for logging.
 */
package com.beltanex.sdk.internal;

import com.beltanex.sdk.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class CallType {

	/**
	 * Shared by all threads. Each set replaces the value atomically, so a reader sees either the
	 * old or the new state.
	 */
	private static AtomicInteger callType = new AtomicInteger(CallType.TYPE_IDLE);

	private static final int TYPE_CHANNEL = -1;
	private static final int TYPE_IDLE = 0;
	private static final int TYPE_PEER = 1;
	private static final int TYPE_PSTN = 2;
	private static final int TYPE_INCOMING = 3;

	public static void setIdle() {
		Logger.verbose("--------------------->>> CallType changeToIdle");
        callType.getAndSet(TYPE_IDLE);
	}
	public static void setChannel() {
		Logger.verbose("--------------------->>> CallType changeToChannel");
        callType.getAndSet(TYPE_CHANNEL);
	}

	public static void setPeer() {
		Logger.verbose("--------------------->>> CallType changeToPeer");
        callType.getAndSet(TYPE_PEER);
	}

	public static void setPstn() {
		Logger.verbose("--------------------->>> CallType changeToPstn");
        callType.getAndSet(TYPE_PSTN);
	}

	public static void setIncoming() {
		Logger.verbose("--------------------->>> CallType changeToIncoming");
        callType.getAndSet(TYPE_INCOMING);
    }

	public static boolean isIdle() {
		return (callType.get() == TYPE_IDLE);
	}


    public static boolean isChannel() {
        return (callType.get() == TYPE_CHANNEL);
    }

	public static boolean isPeer() {
        return (callType.get() == TYPE_PEER);
	}

	public static boolean isPstn() {
        return (callType.get() == TYPE_PSTN);
	}

    /**
     * Maps the current state to its label; for example TYPE_PSTN (2) gives "pstn", and any value
     * outside the five constants gives "unknown".
     */
    public static String getName() {
        switch (callType.get()) {
            case TYPE_IDLE:
                return "idle";
            case TYPE_CHANNEL:
                return "channel";
			case TYPE_PEER:
                return "peer";
			case TYPE_PSTN:
                return "pstn";
			case TYPE_INCOMING:
                return "incoming";
            default:
                return "unknown";
        }
    }
}

/*
 * Maps a task's int code to the platform path it calls. The codes run 12 to 18 with no gaps, and
 * NAMES lists the paths in that same order.
 */
package com.beltanex.sdk.task;

/**
 * Task codes and the platform paths they call.
 */
public class TaskNames {

    public static final int JOIN_CHANNEL = 12;
    public static final int CALLEE_PREPARE = 13;
    public static final int DIAL_PEER = 14;
    public static final int DIAL_PSTN = 15;
    public static final int DIAL_BACK = 16;
    public static final int MUTE_REMOTE_AUDIO = 17;
    public static final int CONTINUE_CALL_FLOW = 18;

    /**
     * Kept in code order, because nameOf finds a name by its distance from JOIN_CHANNEL; a new
     * code needs its path added here at the matching index.
     */
    private static final String[] NAMES = {"joinChannel", "calleePrepare", "dialPeer", "dialPstn",
            "dialBack", "muteRemoteAudio", "continueCallFlow"};

    public static String nameOf(int code) {
        if (code >= JOIN_CHANNEL && code <= CONTINUE_CALL_FLOW) {
            // DIAL_PSTN is 15, so 15 - 12 = 3 selects "dialPstn".
            return NAMES[code - JOIN_CHANNEL];
        }
        // A code outside 12..18 still gets a name, for example 5 gives "task5".
        return "task" + code;
    }
}

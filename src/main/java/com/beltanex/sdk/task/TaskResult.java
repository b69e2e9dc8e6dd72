/*
 * Holds the JSON object the platform sent back for a task, as received, without reading it.
 */
package com.beltanex.sdk.task;

import org.json.JSONObject;

/**
 * The platform's reply to a task.
 */
public class TaskResult {

    private final JSONObject reply;

    public TaskResult(JSONObject reply) {
        this.reply = reply;
    }

    public JSONObject getReply() {
        return reply;
    }
}

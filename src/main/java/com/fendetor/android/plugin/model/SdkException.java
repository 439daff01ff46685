/*
 * Pairs an error code with a message, and toJSON renders both in the same code and message shape
 * the server uses for errors.
 */
package com.fendetor.android.plugin.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkException extends Exception {

    private final int code;

    public SdkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", getMessage());
        return json;
    }
}

// Stand-in for the Facebook SDK's GraphResponse: wraps the returned object for logging.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (object != null ? object : "no signed-in account") + "}";
    }
}

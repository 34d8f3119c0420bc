// Stand-in for the Facebook SDK's GraphRequest: a "me" request answered on the main looper from
// the facebook.* system properties of the signed-in account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The token is ignored: unlike the SDK, which asks the Graph API with it, this stub answers
     * from the signed-in account and system properties.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    // Stored only; every known field is returned.
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, whereas the SDK's executeAsync returns the running task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = me();
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    // null when no account is signed in.
    private static JSONObject me() {
        AccessToken token = LoginManager.getInstance().getSignedInToken();
        if (token == null) {
            return null;
        }
        String first = System.getProperty("facebook.first_name");
        String last = System.getProperty("facebook.last_name");
        String name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
        try {
            JSONObject me = new JSONObject();
            me.put("id", token.getUserId());
            if (first != null || last != null) {
                me.put("name", name);
            }
            me.putOpt("first_name", first);
            me.putOpt("last_name", last);
            me.putOpt("email", System.getProperty("facebook.email"));
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

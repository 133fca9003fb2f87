// Stand-in for the Facebook SDK's GraphRequest (com.facebook): the Graph "me" request, answered from
// this device's stand-in account (StandInAccount) for a valid token of that account, with the
// fields asked for ("email" only when the token has that permission). The callback runs on the
// main looper; without a valid token it gets no object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        try {
            JSONObject account = StandInAccount.load();
            String id = account.getString("id");
            if (accessToken == null || accessToken.isExpired() || !id.equals(accessToken.getUserId())
                    || !StandInAccount.tokenFor(id).equals(accessToken.getToken())) {
                Log.w("GraphRequest", "no valid access token for the account");
                return null;
            }
            String fields = parameters.getString("fields", "id,name");
            JSONObject me = new JSONObject();
            for (String field : fields.split(",")) {
                String name = field.trim().split("[.{]")[0];
                if (!account.has(name) || ("email".equals(name) && !accessToken.getPermissions().contains("email"))) {
                    continue;
                }
                me.put(name, account.get(name));
            }
            return me;
        } catch (IOException | JSONException e) {
            Log.w("GraphRequest", "stand-in account unreadable", e);
            return null;
        }
    }
}

// Stand-in for Parse's Facebook utilities (com.parse.ParseFacebookUtils, the parsefacebookutils
// library; the rest of com.parse is the real Parse SDK). Facebook sign-in with this device's
// stand-in account (com.facebook.StandInAccount): the account grants the permissions asked for,
// gets the access token "local-fb-<id>", which becomes the current AccessToken, and the user signs
// in on the Parse server with that Facebook authData, which the server's Facebook stand-in checks.
// No Facebook screen is opened, so no activity result belongs to this class.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Task;

public final class ParseFacebookUtils {

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private ParseFacebookUtils() {
    }

    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, LogInCallback callback) {
        Task<ParseUser> logIn;
        try {
            JSONObject account = StandInAccount.load();
            String id = account.getString("id");
            AccessToken accessToken = new AccessToken(StandInAccount.tokenFor(id), id, permissions,
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
            AccessToken.setCurrentAccessToken(accessToken);

            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
            Map<String, String> authData = new HashMap<>();
            authData.put("id", id);
            authData.put("access_token", accessToken.getToken());
            authData.put("expiration_date", iso8601.format(accessToken.getExpires()));
            logIn = ParseUser.logInWithInBackground("facebook", authData);
        } catch (IOException | JSONException e) {
            logIn = Task.forError(new ParseException(ParseException.OTHER_CAUSE,
                    "no Facebook account on this device: " + e.getMessage()));
        }
        return ParseTaskUtils.callbackOnMainThreadAsync(logIn, callback);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

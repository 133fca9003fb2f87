// Stand-in only (part of the Facebook SDK stand-in, com.facebook; the SDK has no such class): the
// Facebook account of this device. There is no Facebook server here, so the account's profile is a
// local JSON file, stubs/facebook-account.json under the working directory, or the file the system
// property "facebook.account" names. The file holds the Graph "me" fields (id, name, email, gender,
// picture.data.url); a picture url without a scheme names a file next to the account file.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandInAccount {

    private StandInAccount() {
    }

    /** The account's profile, as the Graph API would answer "me" with every field. */
    public static JSONObject load() throws IOException, JSONException {
        File file = new File(System.getProperty("facebook.account", "stubs/facebook-account.json")).getAbsoluteFile();
        JSONObject account = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        JSONObject pictureData = account.optJSONObject("picture") == null ? null
                : account.getJSONObject("picture").optJSONObject("data");
        if (pictureData != null && pictureData.has("url")) {
            String url = pictureData.getString("url");
            try {
                if (!url.isEmpty() && !new URI(url).isAbsolute()) {
                    pictureData.put("url", new File(file.getParentFile(), url).toURI().toString());
                }
            } catch (URISyntaxException e) {
                throw new IOException("bad picture url in " + file, e);
            }
        }
        return account;
    }

    /** The access token Facebook gives this device for the account with this id. */
    public static String tokenFor(String id) {
        return "local-fb-" + id;
    }
}

package zone.lofo.bookloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app runs under Robolectric with the Application its manifest names,
 * against the local Parse server (stubs/server, started by the README's test command).
 * Set-up data is written and read back with the master key over REST.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    static final String SERVER = "http://127.0.0.1:1337/parse";
    static final String APP_ID = "bookloud";
    static final String MASTER_KEY = "bookloud-master";

    /**
     * As on a device: the app is signed and holds the permissions its manifest asks for. Robolectric
     * grants them only after the Application started, so Parse is started again with them.
     */
    @Before
    public void installApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ParseTestReset.destroy();
        app.onCreate();
        // ButterKnife ignores clicks until the main looper runs its re-enable; a test may end before.
        Field clicks = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
    }

    @After
    public void resetParse() throws Exception {
        ParseUser.logOut();
        ParseTestReset.destroy();
    }

    /** Runs the main looper, where Parse delivers its callbacks, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets pending callbacks arrive for a moment. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity the given one started (its intent), or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Creates a verified user on the server and returns its objectId. */
    protected static String createUser(String username, String password, JSONObject fields) throws Exception {
        JSONObject body = fields == null ? new JSONObject() : new JSONObject(fields.toString());
        body.put("username", username).put("password", password);
        String id = rest("POST", "/users", body).getString("objectId");
        rest("PUT", "/users/" + id, new JSONObject().put("emailVerified", true));
        return id;
    }

    /** Signs the user in through the app's own Parse SDK, as the login screen does. */
    protected static ParseUser logIn(String username, String password) throws Exception {
        return ParseUser.logIn(username, password);
    }

    /** A master-key REST call to the local server; returns the answer's JSON. */
    protected static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8");
        if (code >= 400) {
            throw new AssertionError(method + " " + path + " -> " + code + " " + text);
        }
        return new JSONObject(text);
    }

    /** A pointer value for REST bodies and queries. */
    protected static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Objects of a class matching a where clause, read with the master key. */
    protected static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        String q = java.net.URLEncoder.encode(where.toString(), "UTF-8");
        return rest("GET", "/classes/" + className + "?where=" + q, null).getJSONArray("results");
    }

    /** The objects of a class matching a where clause, counted with the master key. */
    protected static int count(String className, JSONObject where) {
        try {
            return find(className, where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A phone of the user elsewhere: an installation of theirs, whose pushes the push stand-in records. */
    protected static void phoneOf(String userId) throws Exception {
        rest("POST", "/installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
                .put("deviceType", "android").put("user", pointer("_User", userId)));
    }

    /** The data of each push sent to the user's installations, oldest first (stubs/server/data/push.jsonl). */
    protected static List<JSONObject> pushesTo(String userId) {
        List<JSONObject> sent = new ArrayList<>();
        try {
            Path log = Paths.get("stubs/server/data/push.jsonl");
            for (String line : Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>()) {
                JSONObject push = new JSONObject(line);
                org.json.JSONArray to = push.getJSONArray("installations");
                for (int i = 0; i < to.length(); i++) {
                    if (userId.equals(to.getJSONObject(i).optString("user"))) {
                        sent.add(push.getJSONObject("data"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent;
    }

    /** The content text of the latest alert shown, or null. */
    protected static String alertText() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) {
                return ((SweetAlertDialog) shown.get(i)).getContentText();
            }
        }
        return null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

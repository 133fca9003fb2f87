/*
 * Exercises the local backend through the app's own Parse SDK. The first test checks that
 * Robolectric started BookloudApplication from the manifest and that a signUp followed by a query
 * reads the user back. The second seeds rows over REST for one user, calls each cloud function
 * with that user's ID, and compares the results with sums worked out from the seed. It also checks
 * side effects: a push written to a log file, a changed password, and verification mails counted
 * through SignInTest.mailsTo.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zone.lofo.bookloud.SignInTest.mailsTo;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The local backend through the app's own Parse SDK: the manifest's Application signs a user
 * up and reads it back, and each cloud function the app calls answers from data this test wrote.
 */
public class CloudFunctionsTest extends BackendTest {

    @Test
    public void theManifestsApplicationSignsAUserUpAndReadsItBack() throws Exception {
        // Robolectric builds the Application named in the manifest, and this asserts it is the
        // app's own class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BookloudApplication);
        String name = unique("signup");
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("pw1");
        user.put("displayName", "Sam");
        user.signUp();

        // A fresh query by objectId reads the user back from the server rather than reusing the
        // signed-up object.
        ParseUser back = ParseUser.getQuery().get(user.getObjectId());
        assertEquals(name, back.getUsername());
        assertEquals("Sam", back.getString("displayName"));
    }

    @Test
    public void eachCloudFunctionAnswersFromTheDataWritten() throws Exception {
        String name = unique("cloud");
        String id = createUser(name, "pw1", null);
        JSONObject me = pointer("_User", id);
        // Two transactions of 3 and 4 points, which userBookPoints must sum to 7.
        post("bookTransaction", new JSONObject().put("user", me).put("points", 3));
        post("bookTransaction", new JSONObject().put("user", me).put("points", 4));
        // Four auctions, one deleted and one private; getUserBookCount expects 2, so both flags
        // exclude a book from the count.
        post("auction", new JSONObject().put("manager", me));
        post("auction", new JSONObject().put("manager", me));
        post("auction", new JSONObject().put("manager", me).put("deleted", true));
        post("auction", new JSONObject().put("manager", me).put("isPrivate", true));
        // Coin amounts of 50 and -20, which net to the 30 that currentUserLofoCoins must return.
        post("lofoCoins", new JSONObject().put("user", me).put("amount", 50));
        post("lofoCoins", new JSONObject().put("user", me).put("amount", -20));
        // The two paid payments sum to 125, and currentUserTips leaves out the cashed-out 40.
        post("payment", new JSONObject().put("userObjectId", id).put("status", "paid").put("amount", 100));
        post("payment", new JSONObject().put("userObjectId", id).put("status", "paid").put("amount", 25));
        post("payment", new JSONObject().put("userObjectId", id).put("status", "cashedout").put("amount", 40));
        String device = UUID.randomUUID().toString();
        // An installation tied to this user with a random installationId, so the push check can
        // find this device in the log.
        rest("POST", "/installations", new JSONObject().put("installationId", device).put("deviceType", "android").put("user", me));

        // Each function here takes the user's objectId under the key userID.
        Map<String, Object> byUser = Collections.singletonMap("userID", id);
        assertEquals(7, (int) ParseCloud.<Integer>callFunction("userBookPoints", byUser));
        assertEquals(2, (int) ParseCloud.<Integer>callFunction("getUserBookCount", byUser));
        assertEquals(30, (int) ParseCloud.<Integer>callFunction("currentUserLofoCoins", byUser));
        assertEquals(125, (int) ParseCloud.<Integer>callFunction("currentUserTips", byUser));

        assertEquals("sent", ParseCloud.callFunction("notifyGroupOwner", byUser));
        // Polls the push log until this device's installationId appears in it.
        waitFor("the push", () -> pushes().contains(device));

        Map<String, Object> reset = new HashMap<>();
        reset.put("username", name);
        reset.put("password", "pw2");
        assertEquals("updated", ParseCloud.callFunction("resetPassword", reset));
        // Logging in with the new password shows that resetPassword changed it for this same user.
        assertEquals(id, ParseUser.logIn(name, "pw2").getObjectId());

        String email = unique("verify") + "@example.com";
        rest("POST", "/users", new JSONObject().put("username", email).put("password", "pw1").put("email", email));
        // Signing up with an email sends one verification mail; the resend must raise the count to
        // two.
        waitFor("the sign-up mail", () -> mailsTo(email).size() == 1);
        assertEquals("sent", ParseCloud.callFunction("ResendVerifyEmail", Collections.singletonMap("email", email)));
        waitFor("the mail sent again", () -> mailsTo(email).size() == 2);
    }

    private static void post(String className, JSONObject row) throws Exception {
        rest("POST", "/classes/" + className, row);
    }

    /**
     * Reads the whole push log from a path relative to the working directory. A missing or
     * unreadable file yields an empty string, so waitFor keeps polling instead of the test
     * failing.
     */
    private static String pushes() {
        try {
            return new String(Files.readAllBytes(new File("stubs/server/data/push.jsonl").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}

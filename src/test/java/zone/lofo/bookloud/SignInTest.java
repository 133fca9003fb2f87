/*
 * Tests sign-in flows on MainActivity, LoginUser, RegisterEmail and RegisterPhone against the
 * backend's REST API. The flows are Facebook sign-in saving the profile, forgotten passwords by
 * email and by SMS, resending the verification mail, and an unregistered address. It also holds
 * static helpers that other test classes import. click idles the main looper after each click,
 * message returns the newest SweetAlertDialog an action adds, and awaitStarted polls for the next
 * started activity. mailsTo reads mail JSON files from stubs/server/data/mail, and followLastMail
 * opens a mail's link over HTTP and checks the address is then verified.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 3 (Facebook sign-in through the stand-in) and job 6 (log in, forgot password through cloud
 * resetPassword, resend verification through cloud ResendVerifyEmail). Also the sign-in screens'
 * test helpers.
 */
public class SignInTest extends BackendTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookSignInSavesTheProfileAndGoesHome() throws Exception {
        // a fresh start for the stand-in account, and a registered user to number the new one after
        JSONObject fb = new JSONObject().put("id", "100000000000001").put("access_token", "local-fb-100000000000001")
                .put("expiration_date", "2030-01-01T00:00:00.000Z");
        // Posting authData to /users returns the account for that Facebook id, creating it if
        // needed; deleting it makes the app's sign-in create a fresh user.
        String old = rest("POST", "/users", new JSONObject().put("authData", new JSONObject().put("facebook", fb))).getString("objectId");
        rest("DELETE", "/users/" + old, null);
        // A user with userID 1 exists, so the new user's userID is expected to be numbered above
        // it.
        createUser(unique("numbered"), "pw1", new JSONObject().put("userID", 1));

        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        click(main, R.id.buttonFB);
        awaitStarted(main, HomePage.class);

        // The profile is read back from the server rather than from the cached ParseUser.
        JSONObject saved = rest("GET", "/users/" + ParseUser.getCurrentUser().getObjectId(), null);
        assertEquals("lofo.reader@example.com", saved.getString("email2"));
        assertEquals("Lofo Reader", saved.getString("actualName"));
        assertEquals("Lofo Reader", saved.getString("displayName"));
        assertEquals("100000000000001", saved.getString("facebookID"));
        assertEquals("female", saved.getString("gender"));
        assertEquals("facebook", saved.getString("loginType"));
        assertEquals("user", saved.getString("userType"));
        assertTrue(saved.getInt("userID") > 1);
        // Only the end of the file name is compared, since the server may prefix stored file
        // names.
        assertTrue(saved.getJSONObject("imageFile").getString("name").endsWith("profile_pic.jpg"));
    }

    @Test
    public void forgotPasswordSetsANewOneThenTheUserLogsInByEmail() throws Exception {
        String email = unique("forgot") + "@example.com";
        // Created with loginType email, which leads to one sign-up mail that the test waits for
        // before anything else.
        createUser(email, "old-pw", new JSONObject().put("email", email).put("loginType", "email"));
        waitFor("the sign-up mail", () -> mailsTo(email).size() == 1);
        LoginUser login = start(LoginUser.class, new Intent());
        type(login, R.id.loginUsername, email);

        // No password has been typed yet, so OK must answer with err_valid_password.
        assertEquals(login.getString(R.string.err_valid_password), message(() -> click(login, R.id.loginOK)).getContentText());

        click(login, R.id.labelForgotPW);
        Intent reset = awaitStarted(login, RegisterEmail.class);
        assertTrue(reset.getBooleanExtra("updatePasswordOnly", false));
        RegisterEmail screen = start(RegisterEmail.class, reset);
        type(screen, R.id.registerEmailPW, "new-pw");
        type(screen, R.id.registerEmailPW2, "new-pw");
        // After the new password is saved, the screen asks for verification again, and the server
        // row shows emailVerified false until the link is followed.
        assertEquals(screen.getString(R.string.msg_verify_again),
                message(() -> click(screen, R.id.buttonRegisterEmailOK)).getContentText());

        assertFalse(find("_User", new JSONObject().put("username", email)).getJSONObject(0).getBoolean("emailVerified"));
        // One sign-up mail already exists, so passing 1 waits for the second mail and follows its
        // link.
        followLastMail(email, 1);
        logInThroughTheScreen(email, "new-pw", email);
    }

    @Test
    public void resendVerificationMailsTheLinkAgain() throws Exception {
        String email = unique("resend") + "@example.com";
        // Created straight through REST, so the address starts unverified and login is refused
        // until the link is followed.
        rest("POST", "/users", new JSONObject().put("username", email).put("password", "pw1").put("email", email)
                .put("loginType", "email"));
        waitFor("the first mail", () -> mailsTo(email).size() == 1);
        LoginUser login = start(LoginUser.class, new Intent());
        type(login, R.id.loginUsername, email);
        type(login, R.id.loginPW, "pw1");

        assertEquals(login.getString(R.string.err_email_unverified), message(() -> click(login, R.id.loginOK)).getContentText());

        // The resend alert is matched by its title, not its content text.
        SweetAlertDialog sent = message(() -> click(login, R.id.labelResendVerification));
        assertEquals(login.getString(R.string.sent), sent.getTitleText());
        followLastMail(email, 1);
        logInThroughTheScreen(email, "pw1", email);
    }

    @Test
    public void resendingForAnUnregisteredAddressNamesIt() throws Exception {
        String email = unique("nobody") + "@example.com";
        LoginUser login = start(LoginUser.class, new Intent());
        type(login, R.id.loginUsername, email);
        // The message is the typed address, a space, then err_register_first.
        assertEquals(email + " " + login.getString(R.string.err_register_first),
                message(() -> click(login, R.id.labelResendVerification)).getContentText());
        // Neither a user nor a mail may exist for the unregistered address afterwards.
        assertEquals(0, find("_User", new JSONObject().put("username", email)).length());
        assertTrue(mailsTo(email).isEmpty());
    }

    @Test
    public void phoneUserChangesThePasswordBySmsThenLogsInByPhone() throws Exception {
        String national = RegisterTest.newNationalNumber();
        // Phone usernames are the country code, a dash and the national number, while the user
        // types "+852 " plus the number.
        String username = "852-" + national;
        createUser(username, "old-pw", new JSONObject().put("loginType", "phone").put("countryCode", "852").put("phone", national));
        LoginUser login = start(LoginUser.class, new Intent());
        type(login, R.id.loginUsername, "+852 " + national);
        click(login, R.id.labelForgotPW);
        Intent reset = awaitStarted(login, RegisterPhone.class);
        // The reset screen receives the username converted from the typed "+852 national" form.
        assertEquals(username, reset.getStringExtra("username"));

        RegisterPhone phone = RegisterTest.startRegisterPhone(reset);
        click(phone, R.id.buttonSendCode);
        // The SMS code is looked up by the number without the space, "+852" followed by the
        // national number.
        type(phone, R.id.registerPhonePasscode, RegisterTest.smsCodeSentTo(phone, "+852" + national));
        click(phone, R.id.buttonDoneCode);
        RegisterPhonePassword password = start(RegisterPhonePassword.class, awaitStarted(phone, RegisterPhonePassword.class));
        type(password, R.id.registerPhonePassword, "new-pw");
        // A mismatched confirmation is tried first to check err_pw_unmatch; the matching one is
        // entered next.
        type(password, R.id.registerPhonePassword2, "new-pv");
        assertEquals(password.getString(R.string.err_pw_unmatch), message(() -> click(password, R.id.buttonPassword)).getContentText());
        type(password, R.id.registerPhonePassword2, "new-pw");
        assertEquals(password.getString(R.string.msg_pw_updated), message(() -> click(password, R.id.buttonPassword)).getContentText());

        logInThroughTheScreen("+852 " + national, "new-pw", username);
    }

    /** Logs in on the LoginUser screen and checks that HomePage opens for that user. */
    static void logInThroughTheScreen(String typed, String password, String username) {
        LoginUser login = start(LoginUser.class, new Intent());
        type(login, R.id.loginUsername, typed);
        type(login, R.id.loginPW, password);
        click(login, R.id.loginOK);
        awaitStarted(login, HomePage.class);
        assertTrue(login.isFinishing());
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
    }

    // ---------- helpers of the sign-in tests

    /** Clicks a view and lets the main looper run (ButterKnife takes no second click before that). */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text, with no focus change, unlike TippingTest.type.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Does the action and returns the message dialog it leads to. */
    static SweetAlertDialog message(Runnable action) {
        // Counting first means a dialog left from an earlier step is not returned; the wait ends
        // only once the action adds a new one.
        int before = messages().size();
        action.run();
        waitFor("a message", () -> messages().size() > before);
        List<SweetAlertDialog> shown = messages();
        return shown.get(shown.size() - 1);
    }

    private static List<SweetAlertDialog> messages() {
        List<SweetAlertDialog> shown = new ArrayList<>();
        // Robolectric's shown-dialog list holds every kind of dialog, so it is filtered down to
        // SweetAlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog) {
                shown.add((SweetAlertDialog) dialog);
            }
        }
        return shown;
    }

    /** Waits for the next screen started and checks which it is. */
    static Intent awaitStarted(Activity from, Class<?> expected) {
        // A lambda cannot assign a local, so the intent found during the wait is kept in a
        // one-element array.
        Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (next[0] = nextStarted(from)) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The mails the mail stand-in wrote to this address, oldest first. */
    static List<JSONObject> mailsTo(String address) {
        List<JSONObject> mails = new ArrayList<>();
        File[] files = new File("stubs/server/data/mail").listFiles();
        // listFiles returns null when the mail directory does not exist, and no mails then means
        // an empty list.
        if (files == null) {
            return mails;
        }
        // Files compare by path name, and the oldest-first order relies on this sort.
        Arrays.sort(files);
        try {
            for (File file : files) {
                JSONObject mail = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (address.equals(mail.optString("to"))) {
                    mails.add(mail);
                }
            }
        } catch (Exception e) {
            // Read or parse failures become AssertionError, so callers inside waitFor lambdas need
            // not handle checked exceptions.
            throw new AssertionError(e);
        }
        return mails;
    }

    /** Waits for a mail to the address beyond the first `before`, and opens its link as a browser would. */
    static void followLastMail(String address, int before) throws Exception {
        waitFor("a mail to " + address, () -> mailsTo(address).size() > before);
        List<JSONObject> mails = mailsTo(address);
        // The newest mail's link is fetched with a plain GET, as a browser would open it, and must
        // answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(mails.get(mails.size() - 1).getString("link")).openConnection();
        assertEquals(200, c.getResponseCode());
        // The user found by email must now be verified.
        assertTrue(find("_User", new JSONObject().put("email", address)).getJSONObject(0).getBoolean("emailVerified"));
    }
}

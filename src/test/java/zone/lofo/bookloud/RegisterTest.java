/*
 * Runs the sign-up flows end to end against the backend. Each screen is started from the intent
 * its predecessor launched. Email sign-up passes through name, method and email screens, checks
 * the stored _User row, then follows the mailed link and logs in. Phone sign-up types a number,
 * reads the SMS code back from the outbox file, and finishes on the password screen. The SMS
 * helpers first make sure a "record" row of type sns exists, then wait for RegisterPhone to
 * replace its SNS client with one built from that row.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zone.lofo.bookloud.SignInTest.awaitStarted;
import static zone.lofo.bookloud.SignInTest.click;
import static zone.lofo.bookloud.SignInTest.followLastMail;
import static zone.lofo.bookloud.SignInTest.logInThroughTheScreen;
import static zone.lofo.bookloud.SignInTest.message;
import static zone.lofo.bookloud.SignInTest.type;

import android.content.Intent;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 4 (register with email, verified through the mailed link) and job 5 (register with phone by SMS code). */
public class RegisterTest extends BackendTest {

    @Test
    public void registerWithEmailFollowTheMailThenLogIn() throws Exception {
        String email = unique("reader") + "@example.com";
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        click(main, R.id.buttonRegister);
        RegisterDisplayName name = start(RegisterDisplayName.class, awaitStarted(main, RegisterDisplayName.class));
        // Confirming with an empty display name must show the error dialog and go no further.
        assertEquals(name.getString(R.string.err_display_name), message(() -> click(name, R.id.buttonDisplayNameOK)).getContentText());
        type(name, R.id.registerDisplayName, "Ada");
        click(name, R.id.buttonDisplayNameOK);
        RegisterMethod method = start(RegisterMethod.class, awaitStarted(name, RegisterMethod.class));
        click(method, R.id.buttonEmail);
        RegisterEmail screen = start(RegisterEmail.class, awaitStarted(method, RegisterEmail.class));
        type(screen, R.id.registerEmail, email);
        type(screen, R.id.registerEmailPW, "pw-one");
        type(screen, R.id.registerEmailPW2, "pw-two");
        assertEquals(screen.getString(R.string.err_pw_unmatch), message(() -> click(screen, R.id.buttonRegisterEmailOK)).getContentText());

        type(screen, R.id.registerEmailPW2, "pw-one");
        SweetAlertDialog welcome = message(() -> click(screen, R.id.buttonRegisterEmailOK));
        assertEquals(screen.getString(R.string.msg_welcome_verify), welcome.getContentText());
        JSONObject user = find("_User", new JSONObject().put("username", email)).getJSONObject(0);
        assertEquals("Ada", user.getString("displayName"));
        assertEquals("email", user.getString("loginType"));
        // The account is stored right away, but unverified. Confirming the welcome dialog returns
        // to the main screen with nobody logged in.
        assertFalse(user.getBoolean("emailVerified"));
        welcome.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        awaitStarted(screen, MainActivity.class);
        assertNull(ParseUser.getCurrentUser());

        followLastMail(email, 0);
        logInThroughTheScreen(email, "pw-one", email);
    }

    @Test
    public void registerWithPhoneBySmsCodeThenLogInByPhone() throws Exception {
        // The number is typed as "+852 " plus the national part. The same number appears as "+852"
        // plus the national part in the SMS and as "852-" plus the national part in the username.
        String national = newNationalNumber();
        RegisterMethod method = start(RegisterMethod.class, new Intent().putExtra("displayName", "Bo"));
        click(method, R.id.buttonPhone);
        RegisterPhone phone = startRegisterPhone(awaitStarted(method, RegisterPhone.class));
        type(phone, R.id.registerEmail, "+852 " + national);
        click(phone, R.id.buttonSendCode);
        String code = smsCodeSentTo(phone, "+852" + national);

        // The wrong code is always different from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        type(phone, R.id.registerPhonePasscode, code.equals("0000") ? "1111" : "0000");
        click(phone, R.id.buttonDoneCode);
        assertEquals(phone.getString(R.string.err_sms_wrong), ShadowToast.getTextOfLatestToast());

        type(phone, R.id.registerPhonePasscode, code);
        click(phone, R.id.buttonDoneCode);
        RegisterPhonePassword password = start(RegisterPhonePassword.class, awaitStarted(phone, RegisterPhonePassword.class));
        type(password, R.id.registerPhonePassword, "pw-phone");
        type(password, R.id.registerPhonePassword2, "pw-phone");
        assertEquals(password.getString(R.string.msg_welcome), message(() -> click(password, R.id.buttonPassword)).getContentText());

        JSONObject user = find("_User", new JSONObject().put("username", "852-" + national)).getJSONObject(0);
        assertEquals("Bo", user.getString("displayName"));
        assertEquals("phone", user.getString("loginType"));
        assertEquals("852", user.getString("countryCode"));
        assertEquals(national, user.getString("phone"));
        logInThroughTheScreen("+852 " + national, "pw-phone", "852-" + national);
    }

    @Test
    public void anSmsThatCannotBeSentSaysSoAndCanBeSentAgain() throws Exception {
        RegisterPhone phone = startRegisterPhone(new Intent().putExtra("displayName", "Cy"));
        // The client is swapped for one with no keys so that sending the SMS fails.
        phone.snsClient[0] = new AmazonSNSClient(); // no keys yet, as before the record has been read
        type(phone, R.id.registerEmail, "+852 " + newNationalNumber());
        click(phone, R.id.buttonSendCode);
        TextView[] bar = new TextView[1];
        // A one-element array carries the found view out of the lambda. The snackbar text view
        // exists only once the error has been shown.
        waitFor("the error", () -> (bar[0] = phone.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) != null);
        assertEquals(phone.getString(R.string.oops) + " " + phone.getString(R.string.err_send_sms), bar[0].getText().toString());
        // After the failure the send button must be enabled again, so the user can retry.
        assertTrue(phone.findViewById(R.id.buttonSendCode).isEnabled());
    }

    // ---------- SMS helpers

    /** A Hong Kong mobile number's national part that no test used before. */
    static String newNationalNumber() {
        // Produces "9" and then seven digits, zero-padded. nextInt gives 0 to 9999999, so 42
        // becomes "90000042" and the result is always eight digits.
        return String.format("9%07d", new Random().nextInt(10000000));
    }

    /** Starts RegisterPhone and waits until it has read the SNS keys from class "record". */
    static RegisterPhone startRegisterPhone(Intent intent) throws Exception {
        // The sns record is created only if none exists, so repeated runs share one row.
        if (find("record", new JSONObject().put("type", "sns")).length() == 0) {
            rest("POST", "/classes/record", new JSONObject().put("type", "sns").put("mouse", "test-key-id").put("cow", "test-secret"));
        }
        ActivityController<RegisterPhone> controller = Robolectric.buildActivity(RegisterPhone.class, intent);
        // The client is captured before setup runs onCreate. The wait below can then tell, by
        // identity, when the screen has built its keyed client.
        AmazonSNSClient unkeyed = controller.get().snsClient[0];
        RegisterPhone screen = controller.setup().get();
        waitFor("the SMS keys", () -> screen.snsClient[0] != unkeyed);
        return screen;
    }

    /** The 4-digit code in the last SMS the SNS stand-in got for this number; waits until its timer runs. */
    static String smsCodeSentTo(RegisterPhone screen, String e164) {
        String[] code = new String[1];
        waitFor("an SMS to " + e164, () -> (code[0] = lastCode(e164)) != null);
        // The code is returned only after the timer label has text, so the screen has finished
        // handling the send.
        waitFor("the code's timer", () -> !((TextView) screen.findViewById(R.id.timerLabel)).getText().toString().isEmpty());
        return code[0];
    }

    private static String lastCode(String e164) {
        // This relative path resolves against the test's working directory. A missing file means
        // no SMS has been sent yet.
        File outbox = new File("stubs/server/data/sms-outbox.jsonl");
        String code = null;
        try {
            if (!outbox.exists()) {
                return null;
            }
            List<String> lines = Files.readAllLines(outbox.toPath());
            // Every line is scanned and later matches overwrite earlier ones, so the newest SMS to
            // this number wins.
            for (String line : lines) {
                if (!line.endsWith("}")) {
                    continue; // still being written
                }
                JSONObject sms = new JSONObject(line);
                // The word boundaries take only a standalone run of four digits, never four digits
                // inside a longer number.
                Matcher digits = Pattern.compile("\\b(\\d{4})\\b").matcher(sms.getString("message"));
                if (e164.equals(sms.getString("phoneNumber")) && digits.find()) {
                    code = digits.group(1);
                }
            }
        } catch (Exception e) {
            // Any read or JSON error fails the test directly instead of looking like "no SMS yet".
            throw new AssertionError(e);
        }
        return code;
    }
}

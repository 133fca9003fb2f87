/*
 * Drives the Me tab's settings screen under Robolectric against a live backend. Each test creates
 * a member and signs in. openSettings then opens settings through the Me fragment's button, and
 * the test taps rows, checking the screen each row starts, the extras it carries and the rows it
 * leaves on the server. openSettings keeps the home activity and the settings intent in fields, so
 * the referral test can later pass the settings result back to home. The tests cover the privacy
 * switches, terms and about pages, password and membership routing, a bug report, logout, and
 * referral codes that are accepted or refused.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.Fragments.MeSettingsAbout;
import zone.lofo.bookloud.Fragments.MeSettingsActivity;
import zone.lofo.bookloud.Fragments.MeSettingsWebview;

/** The settings opened from the Me tab: privacy, pages, password, membership, bugs, referral code, logout. */
public class SettingsTest extends MeAreaTest {

    /**
     * Set by openSettings and read after the settings screen finishes, when its result has to be
     * delivered to this home activity with the intent that started it.
     */
    private HomePage home;
    private Intent settingsIntent;

    /**
     * Must run before home or settingsIntent is used. It signs in, starts HomePage, taps the
     * settings button in FragmentMe's view and checks that the started intent targets
     * MeSettingsActivity before starting it.
     */
    private MeSettingsActivity openSettings(String me) throws Exception {
        signIn(me);
        home = home();
        // FragmentMe is looked up among the support fragment manager's fragments, so its view must
        // already exist when home() returns.
        tap(fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class).getView().findViewById(R.id.settingsButton));
        settingsIntent = nextStarted(home);
        assertEquals(MeSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        return start(MeSettingsActivity.class, settingsIntent);
    }

    /** Taps a row of the settings and returns the screen it starts. */
    private static Intent open(Activity settings, int row, Class<?> expected) {
        // The started screen is not run here; callers pass the returned intent to start when they
        // need the screen itself. The class-name assertion makes a mis-wired row fail at once.
        tap(settings.findViewById(row));
        Intent started = nextStarted(settings);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void privacySwitchesPagesPasswordMembershipAndBugReport() throws Exception {
        String me = unique("set");
        // An email member with emailSetting true, so the email switch is expected to load on and
        // the phone switch off.
        String meId = member(me, new JSONObject().put("loginType", "email").put("emailSetting", true));
        MeSettingsActivity settings = openSettings(me);
        Switch email = settings.findViewById(R.id.switchEmail);
        Switch phone = settings.findViewById(R.id.switchPhone);
        // The switch states appear only after the screen has loaded the user, so the test waits
        // for email before checking phone.
        waitFor("switches", email::isChecked);
        assertFalse(phone.isChecked());
        tap(phone);
        // The effect of the tap is checked on the server: the member's _User row is polled until
        // phoneSetting reads true.
        waitFor("phone shown to others", () -> get("_User", meId).optBoolean("phoneSetting"));

        MeSettingsWebview terms = start(MeSettingsWebview.class, open(settings, R.id.labelTerms, MeSettingsWebview.class));
        assertEquals(str(R.string.termsOfService), terms.getTitle().toString());
        // The web page is checked through the shadow's last loaded URL, which must equal the terms
        // URL resource.
        assertEquals(str(R.string.url_terms), shadowOf((WebView) terms.findViewById(R.id.settingsWebview)).getLastLoadedUrl());
        MeSettingsAbout about = start(MeSettingsAbout.class, open(settings, R.id.labelAbout, MeSettingsAbout.class));
        // Read from the package manager so the expected text follows the build's versionName,
        // shown after the word "Version".
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());

        Intent password = open(settings, R.id.labelPassword, RegisterEmail.class);
        // The password row reuses RegisterEmail in password-only email mode and hands it the
        // signed-in username.
        assertTrue(password.getBooleanExtra("updatePasswordOnly", false) && password.getBooleanExtra("isEmail", false));
        assertEquals(me, password.getStringExtra("username"));
        open(settings, R.id.labelMembership, VirtualShopActivity2.class);

        // no mail app on this device: the in-app bug report opens instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric refuses intents no registered activity handles,
        // so the bug row is expected to fall back to ReportBugsActivity.
        ReportBugsActivity bugs = start(ReportBugsActivity.class, open(settings, R.id.labelReportBugs, ReportBugsActivity.class));
        ((EditText) bugs.findViewById(R.id.inputedBug)).setText("The map is blank " + me);
        tap(bugs.findViewById(R.id.buttonSendBug));
        // Sending shows an alert that the test confirms before polling for the saved report.
        confirm(alert());
        // The description carries the unique member name, so the query matches only this test's
        // report, and waiting for exactly one row also catches a duplicate save.
        JSONObject report = new JSONObject().put("description", "The map is blank " + me);
        waitFor("bug report", () -> rows("bugReport", report).length() == 1);
        assertEquals(meId, rows("bugReport", report).getJSONObject(0).getJSONObject("user").getString("objectId"));
    }

    @Test
    public void logoutReturnsToTheLauncher() throws Exception {
        String me = unique("out");
        // No extra fields, so this member starts without a referral code or quota of its own.
        String meId = member(me, null);
        MeSettingsActivity settings = openSettings(me);
        // the Me tab has saved my new referral code and quota by the time I find the logout button
        waitFor("Me tab saves", () -> get("_User", meId).has("referralCode") && get("_User", meId).has("numFriendQuota"));
        settle(300);
        tap(settings.findViewById(R.id.logoutButton));
        // Logout finishes the settings screen; after that, MainActivity must be started with
        // loggedOut set and Parse must hold no current user.
        waitFor("logged out", settings::isFinishing);
        Intent next = nextStarted(settings);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("loggedOut", false));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void referralCodeOfAnOlderMemberAddsFriendSlots() throws Exception {
        // An older member is created first with its own code: "k" plus five characters of a unique
        // string.
        String ownerId = member(unique("old"), new JSONObject().put("referralCode", "k" + unique("").substring(0, 5)));
        String code = get("_User", ownerId).getString("referralCode");
        String me = unique("new");
        String meId = member(me, null);
        MeSettingsActivity settings = openSettings(me);
        Intent started = open(settings, R.id.labelReferralCode, ReferralCodeActivity.class);
        ReferralCodeActivity referral = start(ReferralCodeActivity.class, started);
        ((EditText) referral.findViewById(R.id.referralCode)).setText(code.toUpperCase());
        tap(referral.findViewById(R.id.btnDone));
        waitFor("accepted", () -> alert() != null && str(R.string.msg_referralcode_entered).equals(alert().getContentText()));
        // The credit row is matched by type, the member who entered the code and the code's owner.
        JSONObject credit = new JSONObject().put("type", "referral").put("codeEntered", pointer("_User", meId))
                .put("codeOwner", pointer("_User", ownerId));
        assertEquals(3, rows("friendQuota", credit).getJSONObject(0).getInt("amount"));

        // Confirming the acceptance alert ends ReferralCodeActivity with RESULT_OK. That result is
        // passed on by hand: referral to settings, then settings to home.
        confirm(alert());
        assertEquals(Activity.RESULT_OK, shadowOf(referral).getResultCode());
        deliver(settings, started, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        // Settings finishes on the OK result, and its own result code is then delivered to home
        // with the intent openSettings kept.
        deliver(home, settingsIntent, shadowOf(settings).getResultCode(), null);
        TextView quota = fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class)
                .getView().findViewById(R.id.friendQuota);
        // The Me tab must refresh the friend quota after the result; the test expects 6 for this
        // member.
        waitFor("quota on the Me tab", () -> quota.getText().toString().equals("6"));
    }

    @Test
    public void unknownOrOwnReferralCodeIsRefused() throws Exception {
        String me = unique("rc");
        // This member owns a code, so the second attempt below can enter its own code.
        String meId = member(me, new JSONObject().put("referralCode", "m" + unique("").substring(0, 5)));
        signIn(me);
        // Started directly, without the settings screen, because only the refusals are checked.
        ReferralCodeActivity referral = start(ReferralCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReferralCodeActivity.class));
        EditText input = referral.findViewById(R.id.referralCode);

        // A "zz" prefix with six unique characters, so it cannot equal the "k"- or "m"-prefixed
        // codes these tests create.
        input.setText("zz" + unique("").substring(0, 6));
        tap(referral.findViewById(R.id.btnDone));
        waitFor("refused", () -> alert() != null && str(R.string.err_referral_not_found).equals(alert().getContentText()));
        input.setText(get("_User", meId).getString("referralCode"));
        tap(referral.findViewById(R.id.btnDone));
        // An alert already exists from the first refusal, so only its text is waited on.
        waitFor("refused", () -> str(R.string.err_referralcode_your_own).equals(alert().getContentText()));
        settle(300);
        // After both refusals, no friendQuota row may name this member as the one who entered a
        // code; the pause gives a late write time to appear.
        assertEquals(0, rows("friendQuota", new JSONObject().put("codeEntered", pointer("_User", meId))).length());
    }
}

/*
 * Checks what MainActivity does at launch, depending on the saved Parse user and the loggedOut
 * extra, and what an anonymous visitor meets on HomePage. A saved login makes MainActivity start
 * HomePage and finish. With loggedOut, the user is cleared and the three-page intro pager stays.
 * An anonymous visitor tapping a member tab gets LoginAnonymous while the pager stays on its first
 * page, and that screen leads to registration, login or a cancelled result.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zone.lofo.bookloud.SignInTest.awaitStarted;
import static zone.lofo.bookloud.SignInTest.click;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;

/** Job 1 (opening the app with a saved user, or with "loggedOut") and job 2 (what a visitor may not do). */
public class StartTest extends BackendTest {

    @Test
    public void savedUserGoesStraightHome() throws Exception {
        String name = unique("saved");
        createUser(name, "pw1", null);
        // Logging in before the launch leaves a saved current user for MainActivity to find.
        logIn(name, "pw1");

        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));

        awaitStarted(main, HomePage.class);
        assertTrue(main.isFinishing());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void loggedOutExtraEndsTheSessionAndShowsTheIntro() throws Exception {
        String name = unique("leaver");
        createUser(name, "pw1", null);
        logIn(name, "pw1");

        // The extra is passed while a user is logged in, so clearing the user is MainActivity's
        // doing.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("loggedOut", true));

        assertNull(ParseUser.getCurrentUser());
        // Nothing is started and the activity stays open, showing the intro.
        assertNull(nextStarted(main));
        assertFalse(main.isFinishing());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.titleViewPager)).getAdapter().getCount());
    }

    @Test
    public void visitorTappingAMemberTabGetsLoginAnonymous() throws Exception {
        // Anonymous login runs in the background, hence the wait for a current user.
        ParseAnonymousUtils.logInInBackground();
        waitFor("visitor sign-in", () -> ParseUser.getCurrentUser() != null);
        HomePage home = start(HomePage.class, new Intent());
        // For a visitor, HomePage first starts AgreementActivity; taking it here leaves the tab's
        // launch as the next started activity.
        awaitStarted(home, AgreementActivity.class);

        ViewGroup tabs = home.findViewById(R.id.ntb_horizontal);
        // The third child of the tab strip is tapped as a member-only tab.
        tabs.getChildAt(2).performClick();

        Intent ask = awaitStarted(home, LoginAnonymous.class);
        // The pager must stay on page 0 rather than switch to the tapped tab.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());

        LoginAnonymous login = start(LoginAnonymous.class, ask);
        // Register and login each start their screens without finishing LoginAnonymous, so all
        // three buttons are tried on one instance.
        click(login, R.id.buttonRegister);
        awaitStarted(login, RegisterDisplayName.class);
        click(login, R.id.buttonLogin);
        awaitStarted(login, LoginUser.class);
        click(login, R.id.buttonCancel);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}

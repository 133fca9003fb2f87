/*
 * Drives HomePage under Robolectric with a signed-in member or an anonymous visitor, built through
 * member and home. It checks the five-tab pager and tab bar, the banner, the agreement and
 * location screens started on resume, the sign-in prompt for visitors, the update dialog driven by
 * the server config, and the double Back exit. Started screens are read with nextStarted rather
 * than run, and settle or idleFor lets posted work and delays finish between steps.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import cn.pedant.SweetAlert.SweetAlertDialog;

import devlight.io.library.ntb.NavigationTabBar;
import zone.lofo.bookloud.Adapter.MyFragmentPagerAdapter;
import zone.lofo.bookloud.Fragments.Browse.FragmentBrowse;
import zone.lofo.bookloud.Fragments.FragmentChat;
import zone.lofo.bookloud.Fragments.FragmentList;
import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.Fragments.FragmentPlus;

/** The home shell: tabs over the unswipable pager, the banner, the gates on resume, Back twice. */
public class HomePageTest extends BackendTest {

    /** A signed-in member; fields is added to the user's row (null for an agreed member with a location). */
    static ParseUser member(JSONObject fields) throws Exception {
        // With null the member has agreed and has a location, so no gate screen starts; an empty
        // object gives a member with neither. The displayName is put into the given object itself.
        JSONObject f = fields != null ? fields : new JSONObject().put("isAgreement", true)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.0).put("longitude", 121.5));
        String name = unique("home");
        createUser(name, "pw-" + name, f.put("displayName", name));
        // Returns the user logged in on this device, so the home screen opens as them.
        return logIn(name, "pw-" + name);
    }

    static ActivityController<HomePage> home() {
        ActivityController<HomePage> c = Robolectric.buildActivity(HomePage.class,
                new Intent(RuntimeEnvironment.getApplication(), HomePage.class)).setup();
        // Lets the work posted during setup run before the tests inspect the screen.
        settle(300);
        return c;
    }

    static View tab(HomePage home, int index) {
        return ((ViewGroup) home.findViewById(R.id.ntb_horizontal)).getChildAt(index);
    }

    @Test
    public void fiveTabsOverAnUnswipablePagerWithTheBanner() throws Exception {
        member(null);
        HomePage home = home().get();
        ViewPager pager = home.findViewById(R.id.vp_horizontal_ntb);
        MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter) pager.getAdapter();
        assertEquals(5, adapter.getCount());
        Class<?>[] pages = {FragmentBrowse.class, FragmentList.class, FragmentPlus.class, FragmentChat.class, FragmentMe.class};
        for (int i = 0; i < 5; i++) {
            assertEquals(pages[i], adapter.getItem(i).getClass());
            // getItem returns the same fragment on each call rather than a new one, and each is
            // already added.
            assertSame(adapter.getItem(i), adapter.getItem(i));
            assertTrue(adapter.getItem(i).isAdded());
        }
        String[] titles = home.getResources().getStringArray(R.array.titles_tab);
        NavigationTabBar bar = home.findViewById(R.id.ntb_horizontal);
        assertEquals(5, bar.getChildCount());
        // The title of the fifth tab sits at child 1 of the tab view's first child.
        assertEquals(titles[4], ((TextView) ((ViewGroup) ((ViewGroup) tab(home, 4)).getChildAt(0)).getChildAt(1)).getText());

        // a swipe does not move the pager; a tap on a tab does
        long t = SystemClock.uptimeMillis();
        // A drag from x 300 to x 20 within 100 ms; the pager is expected to stay on page 0.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
        assertEquals(0, pager.getCurrentItem());
        tab(home, 4).performClick();
        settle(200);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(adapter.getItem(4).hasOptionsMenu());
        assertFalse(adapter.getItem(0).hasOptionsMenu());

        // badges are switched off for the bar: none shows, even after the delayed showBadge calls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 5; i++) {
            // Child 1 of each tab view is taken as its badge here.
            assertEquals(View.GONE, ((ViewGroup) tab(home, i)).getChildAt(1).getVisibility());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
        // an agreed member with a location gets the one-time spotlight
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("introShown", false));
        // No gate screen starts for such a member.
        assertNull(nextStarted(home));
    }

    @Test
    public void paidVipSeesNoBanner() throws Exception {
        ParseUser user = member(null);
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("group", "paid-vip"));
        // Refreshes the local user so the home screen reads the new group.
        user.fetch();
        HomePage home = home().get();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void agreementThenLocationGatesOnResume() throws Exception {
        ParseUser user = member(new JSONObject());
        ActivityController<HomePage> c = home();
        // Without agreement the agreement screen starts first; a second resume starts nothing
        // more.
        Intent next = nextStarted(c.get());
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        c.pause().resume();
        assertNull(nextStarted(c.get()));

        // agreed, but no location yet: the location screen, once
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("isAgreement", true));
        // fetch makes the local user see the agreement before the next resume.
        user.fetch();
        c.pause().resume();
        assertEquals(SelectMyLocation.class.getName(), nextStarted(c.get()).getComponent().getClassName());
        c.pause().resume();
        // The location screen starts only once, and the spotlight flag stays unset while the
        // member has no location.
        assertNull(nextStarted(c.get()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(c.get()).getBoolean("introShown", false));
    }

    @Test
    public void visitorTappingAMemberTabIsAskedToSignIn() throws Exception {
        ParseAnonymousUtils.logInInBackground();
        waitFor("visitor", () -> ParseUser.getCurrentUser() != null);
        HomePage home = home().get();
        // Discards the agreement screen an anonymous visitor is sent to, so the next started
        // screen is the tab's.
        nextStarted(home);   // the agreement screen
        tab(home, 2).performClick();
        settle(200);
        assertEquals(LoginAnonymous.class.getName(), nextStarted(home).getComponent().getClassName());
        // The pager does not move to the member-only tab.
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
    }

    @Test
    public void updateDialogOnlyWhenTheMinimumVersionIsAboveTheApps() throws Exception {
        member(null);
        assertFalse(updateOffered(false));   // the minimum is the app's own version
        // Raises the minimum above the app's version in the server config.
        rest("PUT", "/config", new JSONObject().put("params", new JSONObject().put("minAppVersion", "1.1")));
        try {
            assertTrue(updateOffered(false));
            assertFalse(updateOffered(true));    // the screen exits before the answer comes
        } finally {
            // Deletes the key again with a Delete op so later tests see no minimum.
            rest("PUT", "/config", new JSONObject().put("params",
                    new JSONObject().put("minAppVersion", new JSONObject().put("__op", "Delete"))));
        }
    }

    /** Opens the home screen (asked to exit, or not), lets its version check end, and tells whether the update dialog shows. */
    private static boolean updateOffered(boolean exit) {
        // Counts the dialogs already shown so that only this screen's dialogs are scanned.
        int before = ShadowDialog.getShownDialogs().size();
        HomePage home = Robolectric.buildActivity(HomePage.class,
                new Intent(RuntimeEnvironment.getApplication(), HomePage.class).putExtra("Exit me", exit)).setup().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The version check runs on the AsyncTask pool, so this waits until no task is active or
        // queued; settle then lets the posted result reach the screen.
        waitFor("the version check", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        settle(100);
        for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            // Matches only a showing SweetAlertDialog titled with the version message.
            if (d instanceof SweetAlertDialog && d.isShowing()
                    && home.getString(R.string.msg_version_title).equals(((SweetAlertDialog) d).getTitleText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backTwiceExits() throws Exception {
        member(null);
        HomePage home = home().get();
        home.onBackPressed();
        assertEquals(home.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // after two seconds the first press is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // Two presses inside the window finish the screen.
        assertTrue(home.isFinishing());
    }
}

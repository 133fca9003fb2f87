/*
 * Each test creates a user and its target rows over REST, signs in, builds the link with
 * MyUtility.getShareUrl, and opens it through open. open first checks that the package manager
 * resolves the browsable VIEW intent to ParseDeepLinkActivity. The started intents are then popped
 * one by one with nextStarted and matched by class and extra. A link to an event that does not
 * exist must start nothing, and the screen must still finish.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Group.GroupEventPageActivity;
import zone.lofo.bookloud.Group.GroupMainActivity;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * Shared links, as MyUtility.getShareUrl builds them, opened from a browser: the system hands them
 * to ParseDeepLinkActivity, which opens the book, or the group and its event, above the home page
 * (the screens it started are read back top first).
 */
public class DeepLinkTest extends BackendTest {

    @Test
    public void aBookLinkOpensTheBookPage() throws Exception {
        String user = unique("eve");
        createUser(user, ChatTest.PW, ChatTest.profile("Eve " + user));
        String bookId = rest("POST", "/classes/auction", new JSONObject().put("title", unique("Book "))).getString("objectId");
        logIn(user, ChatTest.PW);

        ParseDeepLinkActivity link = open(MyUtility.getShareUrl("book", bookId));
        // The book page is popped first, then the home page.
        Intent book = nextStarted(link);
        assertEquals(AuctionPageActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(bookId, book.getStringExtra("auctionObjectId"));
        assertEquals(HomePage.class.getName(), nextStarted(link).getComponent().getClassName());
        // The link screen finishes itself after handing off.
        assertTrue(link.isFinishing());
    }

    @Test
    public void anEventLinkOpensTheGroupAndTheEvent() throws Exception {
        String user = unique("fay");
        createUser(user, ChatTest.PW, ChatTest.profile("Fay " + user));
        String groupId = rest("POST", "/classes/bookGroup", new JSONObject().put("title", unique("Group "))).getString("objectId");
        String eventId = rest("POST", "/classes/bookEvent", new JSONObject().put("eventTitle", unique("Event "))
                .put("bookGroup", pointer("bookGroup", groupId))).getString("objectId");
        logIn(user, ChatTest.PW);

        ParseDeepLinkActivity link = open(MyUtility.getShareUrl("event", eventId));
        // Unlike the book link, the event link's screens appear only after a wait, so the test
        // polls until one is queued.
        waitFor("the screens", () -> shadowOf(link).peekNextStartedActivity() != null);
        Intent event = nextStarted(link);
        assertEquals(GroupEventPageActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(eventId, event.getStringExtra("bookEventId"));
        Intent group = nextStarted(link);
        assertEquals(GroupMainActivity.class.getName(), group.getComponent().getClassName());
        // The group ID is asserted although the link carries only the event ID, so it must come
        // from the event's bookGroup pointer.
        assertEquals(groupId, group.getStringExtra("groupId"));
        assertEquals(HomePage.class.getName(), nextStarted(link).getComponent().getClassName());
    }

    @Test
    public void anEventLinkToAMissingEventOpensNothing() throws Exception {
        String user = unique("gus");
        createUser(user, ChatTest.PW, ChatTest.profile("Gus " + user));
        logIn(user, ChatTest.PW);

        ParseDeepLinkActivity link = open(MyUtility.getShareUrl("event", "nosuchevent"));
        settle(1500);
        // Nothing was started for the missing event, so there is no intent to pop.
        assertNull(nextStarted(link));
        assertTrue(link.isFinishing());
    }

    /** Opens the link as a browser does: the system picks the app's screen for it. */
    static ParseDeepLinkActivity open(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // Restricting the intent to this package makes resolveActivity answer with the app's own
        // handler.
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(ParseDeepLinkActivity.class.getName(), handler.activityInfo.name);
        // setup drives the activity through create, start and resume, so it has handled the link
        // by the time it is returned.
        return Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
    }

    /**
     * Shorthand for Robolectric's activity shadow, also used by the lambda in the event test.
     */
    static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }
}

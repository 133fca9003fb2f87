/*
 * Robolectric tests of the advanced filter form and the browse-by-location screen, run against a
 * live backend seeded through the REST helpers inherited from BackendTest. Each test creates
 * uniquely named users and listings, so the results it checks are drawn only from data made in
 * that run. It then drives the real activities: it fills the form, applies it with apply(), and
 * starts whatever screen the form launched. Last, it asserts both the launched intent's extras and
 * the rows that screen loads. The statics filter, type, apply and library are shared helpers, and
 * the statics imported from BrowseTest and SearchTest are reused here.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zone.lofo.bookloud.BrowseTest.click;
import static zone.lofo.bookloud.BrowseTest.geo;
import static zone.lofo.bookloud.BrowseTest.listings;
import static zone.lofo.bookloud.BrowseTest.rows;
import static zone.lofo.bookloud.BrowseTest.texts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import zone.lofo.bookloud.Fragments.MePublicProfile;

/** The advanced filter (books and members) and the nearby libraries. */
public class FilterTest extends BackendTest {

    /**
     * Reuses the caller's intent, so extras put on it (such as lat and lon from the location
     * screen) reach the form unchanged.
     */
    static FilterBooksActivity filter(Intent extras) {
        return start(FilterBooksActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), FilterBooksActivity.class));
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Applies the form and waits for its answer: the screen it opens (null when it opens none). */
    static Intent apply(FilterBooksActivity screen) {
        // The toast count is reset first so a toast from an earlier apply cannot end the wait
        // below early.
        ShadowToast.reset();
        click(screen.findViewById(R.id.buttonApply));
        // Any of three outcomes ends the wait: a started screen (results found), a toast (no
        // match), or the form finishing (nothing entered).
        waitFor("the filter's answer", () -> shadowOf(screen).peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > 0 || screen.isFinishing());
        return nextStarted(screen);
    }

    @Test
    public void bookFormOpensItsResults() throws Exception {
        // Signs in a fresh member; the filter needs a current user.
        HomePageTest.member(null);
        String seller = createUser(unique("seller"), "pw", null);
        String author = unique("Mary Author");
        String t = unique("Tale");
        // Two listings share the author and title stem and differ only in statusBook (1 and 0), so
        // the status radio alone decides which one is found.
        listings(seller, t + " free", 1, new JSONObject().put("author", author).put("statusBook", 1));
        listings(seller, t + " lent", 1, new JSONObject().put("author", author).put("statusBook", 0));
        FilterBooksActivity screen = filter(new Intent());
        // Surrounding spaces and upper case test normalisation: the extra checked below is trimmed
        // but keeps the upper case, so any case-insensitive matching happens in the search.
        type(screen, R.id.author, "  " + author.toUpperCase() + " ");
        type(screen, R.id.keywords, t);
        ((RadioButton) screen.findViewById(R.id.radioStatusFree)).setChecked(true);

        // The free radio, checked just above, is expected to send statusBook 1; with no place
        // given, bookLocation is sent as 0.
        Intent results = apply(screen);
        assertEquals(SearchableActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("filter", false));
        assertEquals(author.toUpperCase(), results.getStringExtra("author"));
        assertEquals(1, results.getIntExtra("statusBook", -1));
        assertEquals(0, results.getIntExtra("bookLocation", -1));
        SearchableActivity shown = SearchTest.search(results);
        // Only the statusBook 1 listing survives the search, even though the title keyword matches
        // both.
        assertEquals(Arrays.asList(t + " free"), texts(SearchTest.results(shown, 1), R.id.bookTitle));
    }

    @Test
    public void anEmptyFormClosesAndNoMatchSaysSo() throws Exception {
        HomePageTest.member(null);
        FilterBooksActivity screen = filter(new Intent());
        // With nothing entered the form finishes without starting anything.
        assertNull(apply(screen));
        assertTrue(screen.isFinishing());
        // Waits a while longer to show that no late search opens a screen after the form closed.
        settle(1500);
        assertNull(nextStarted(screen));

        screen = filter(new Intent());
        type(screen, R.id.keywords, unique("nothing-like-this"));
        assertNull(apply(screen));
        // The no-match case keeps the form open and explains itself with a toast instead.
        assertEquals(screen.getString(R.string.err_no_match), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberFormListsMembersThatOpenTheirProfile() throws Exception {
        HomePageTest.member(null);
        String name = unique("Reader");
        String reader = createUser(unique("r"), "pw", new JSONObject().put("displayName", name + " One")
                .put("numUpload", 3).put("locationTitle", "Riverside"));
        // A second match with no upload count or place, so the list should hold exactly two rows.
        createUser(unique("r"), "pw", new JSONObject().put("displayName", name + " Two"));
        FilterBooksActivity screen = filter(new Intent());
        ((RadioButton) screen.findViewById(R.id.filterUser)).setChecked(true);
        // Choosing the member radio swaps the visible sub-form from books to members.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filterUserLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.filterBookLayout).getVisibility());
        type(screen, R.id.displayName, name.toLowerCase());
        Intent grid = apply(screen);
        assertEquals(FilterMemberBrowseActivity.class.getName(), grid.getComponent().getClassName());
        // The display name is passed in the lower case typed, unchanged.
        assertEquals(name.toLowerCase(), grid.getStringExtra("displayName"));

        FilterMemberBrowseActivity members = start(FilterMemberBrowseActivity.class, grid);
        RecyclerView list = members.findViewById(R.id.recylerViewGroupMember);
        // The second condition waits until rows are laid out, not just counted by the adapter.
        waitFor("two members", () -> list.getAdapter().getItemCount() == 2
                && rows(list).get(0).findViewById(R.id.bookTitle) != null);
        List<String> titles = texts(list, R.id.bookTitle);
        // The row title is the display name, a colon, the numUpload count and the book unit
        // string: name + " One: 3" + unit.
        int one = titles.indexOf(name + " One: 3" + members.getString(R.string.book_unit));
        assertTrue(titles.toString(), one >= 0);
        View row = rows(list).get(one);
        // Only the first six letters of the place are shown, followed by three stars: "Riverside"
        // becomes "Rivers***".
        assertEquals("Rivers***", BrowseTest.text(row, R.id.row_timestamp));
        row.performClick();
        Intent profile = nextStarted(members);
        assertEquals(MePublicProfile.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by the member's object id.
        assertEquals(reader, profile.getStringExtra("managerObjectId"));
    }

    @Test
    public void nearbyLibrariesAndTheirBooksNearestFirst() throws Exception {
        Random random = new Random();
        // A random point in a remote patch (latitude -60 to -50, longitude -150 to -140) keeps
        // these libraries from mixing with another run's data.
        double lat = -60 + random.nextDouble() * 10, lon = -150 + random.nextDouble() * 10;
        String t = unique("Near");
        String near = library(t + " near", lat, lon, null);
        // 0.01 degrees north, about 1.1 km away, and the only library of type store.
        String next = library(t + " next", lat + 0.01, lon, "store");
        String celebrity = library(t + " celebrity", lat, lon, null);
        // Same point as the nearest library, but the celebrity group keeps its books out of the
        // location list below.
        rest("PUT", "/users/" + celebrity, new JSONObject().put("group", "celebrity"));
        listings(next, t + " book of next", 1, null);
        listings(near, t + " book of near", 1, null);
        // A private book, the member's own book and the celebrity's book are the three that the
        // location list must leave out.
        listings(near, t + " private book", 1, new JSONObject().put("isPrivate", true));
        listings(celebrity, t + " book of celebrity", 1, null);
        // The browsing member is also placed at the point, so their own listing would be nearby
        // too.
        String me = HomePageTest.member(new JSONObject().put("isAgreement", true).put("location", geo(lat, lon))).getObjectId();
        listings(me, t + " my own book", 1, null);

        Intent intent = new Intent().putExtra("lat", lat).putExtra("lon", lon).putExtra("locationTitle", "Far Bay");
        BrowseBooksByLocationActivity screen = start(BrowseBooksByLocationActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), BrowseBooksByLocationActivity.class));
        assertEquals("Far Bay", screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recylerView);
        waitFor("books", () -> rows(list).get(0).findViewById(R.id.bookTitle) != null);
        List<String> titles = texts(list, R.id.bookTitle);
        // Books come nearest library first: the one at the point, then the one 0.01 degrees away.
        assertEquals(Arrays.asList(t + " book of near", t + " book of next"), titles.subList(0, 2));
        assertTrue(titles.stream().noneMatch(s -> s.contains(t + " private") || s.contains(t + " my own") || s.contains("celebrity")));

        click(screen.findViewById(R.id.radioList));
        // The library view lists libraries by distance, with the row title starting with the
        // library's name.
        waitFor("libraries", () -> texts(list, R.id.bookTitle).get(0).startsWith(t + " near"));
        assertTrue(texts(list, R.id.bookTitle).get(1).startsWith(t + " next"));
        rows(list).get(1).performClick();
        Intent store = nextStarted(screen);
        assertEquals(StorePublicProfileActivity.class.getName(), store.getComponent().getClassName());
        // The store-type library opens the store profile screen, keyed by its object id.
        assertEquals(next, store.getStringExtra("managerObjectId"));

        // the filter around the same point: others' books within 30 km
        click(screen.findViewById(R.id.filterButton));
        // The filter button passes this screen's intent on, so the form opens with the same point
        // and hides the books-or-members switch.
        FilterBooksActivity nearby = filter(nextStarted(screen));
        assertEquals(View.GONE, nearby.findViewById(R.id.segmentedFilterType).getVisibility());
        ((RadioButton) nearby.findViewById(R.id.radioStatusBorrow)).setChecked(true);
        type(nearby, R.id.keywords, t);
        Intent results = apply(nearby);
        // The point travels on to the search unchanged.
        assertEquals(lat, results.getDoubleExtra("lat", 0), 1e-9);
        SearchableActivity shown = SearchTest.search(results);
        // Sorted because order is not checked here; unlike the location list, this search does
        // include the celebrity's book, while the private and own books still stay out.
        assertEquals(Arrays.asList(t + " book of celebrity", t + " book of near", t + " book of next"),
                texts(SearchTest.results(shown, 3), R.id.bookTitle).stream().sorted().collect(java.util.stream.Collectors.toList()));
        // The search title appends ", ", the near string and the location title.
        assertTrue(shown.getTitle().toString().contains(", " + shown.getString(R.string.near) + "Far Bay"));
    }

    /** A user with a place who counts as a library (userID above 0). */
    static String library(String name, double lat, double lon, String userType) throws Exception {
        // nextInt(800000) plus 100000 gives a userID from 100000 to 899999, which keeps it above
        // 0.
        JSONObject fields = new JSONObject().put("displayName", name).put("location", geo(lat, lon))
                .put("userID", 100000 + new Random().nextInt(800000));
        if (userType != null) fields.put("userType", userType);
        return createUser(unique("lib"), "pw", fields);
    }
}

/*
 * Robolectric tests of the home screen's browse pages against the backend: newest listings,
 * categories under an ad banner, cascading area spinners and public groups. Static helpers seed
 * auction and bookGroup rows over REST, bind every adapter row off screen to read its texts, find
 * a browse page among FragmentBrowse's child fragments and switch the tab strip. A test seeds rows
 * with unique titles, opens HomePage as a new member, waits for its page, then checks order,
 * filtering and the intents its taps start. Other test classes call these helpers too, such as
 * BrowseTest.text in the borrow tests.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.like.LikeButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragment1;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragment2;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragment5;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragmentGroup;
import zone.lofo.bookloud.Fragments.Browse.FragmentBrowse;
import zone.lofo.bookloud.Group.CreateBookGroupActivity;
import zone.lofo.bookloud.Group.GroupMainActivity;

/** The browse tab of the home screen: newest listings, categories, areas and public groups. */
public class BrowseTest extends BackendTest {

    /** n listings of one manager ("title i", or the title alone when n is 1): base's fields plus defaults; their ids. */
    static List<String> listings(String managerId, String title, int n, JSONObject base) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Defaults go in first so base can override them; title and manager are set after the
            // copy, so base can never change those two.
            JSONObject body = new JSONObject().put("author", "").put("ISBN", "").put("statusBook", 0)
                    .put("categories", new JSONArray().put("more"));
            // A null base gives a null iterator, which skips the copy.
            for (java.util.Iterator<String> k = base == null ? null : base.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                body.put(key, base.get(key));
            }
            body.put("title", n == 1 ? title : title + " " + i).put("manager", pointer("_User", managerId));
            ids.add(rest("POST", "/classes/auction", body).getString("objectId"));
        }
        return ids;
    }

    /**
     * A point in the Parse REST GeoPoint form.
     */
    static JSONObject geo(double lat, double lon) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon);
    }

    /** Every row of a list, bound as the list binds it. */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so rows off screen are
            // included, no two rows share a view and the list on screen is left alone.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** A tap; the main looper is idled after it so ButterKnife's debounce lets the next tap through. */
    static void click(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        // Null when the row has no such view, so rows of other layouts can be mapped without
        // failing.
        return t == null ? null : t.getText().toString();
    }

    static List<String> texts(RecyclerView list, int id) {
        // One entry per adapter position, in order, possibly null.
        return rows(list).stream().map(row -> text(row, id)).collect(java.util.stream.Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(HomePage home, Class<T> type) {
        // get() fails if the home screen holds no FragmentBrowse; the wait below covers pages that
        // appear only after a tab switch.
        FragmentBrowse browse = (FragmentBrowse) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentBrowse).findFirst().get();
        waitFor(type.getSimpleName(), () -> browse.getChildFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // The cast matches the isInstance filter on the same list.
        return (T) browse.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    static void browseTab(HomePage home, int index) {
        ViewGroup strip = home.findViewById(R.id.browserTabs);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(index).performClick();
        settle(200);
    }

    @Test
    public void newestPublicListingsFortyAPageFollowedMarked() throws Exception {
        String seller = createUser(unique("seller"), "pw", null);
        String t = unique("Newest");
        // 41 rows fill the first page of 40 with one left over, so a second page exists; the
        // private and deleted rows must never appear.
        listings(seller, t + " page", 41, null);
        listings(seller, t + " private", 1, new JSONObject().put("isPrivate", true));
        listings(seller, t + " deleted", 1, new JSONObject().put("deleted", true));
        String followed = listings(seller, t + " followed", 1, new JSONObject().put("author", "A. Writer")).get(0);
        String viewer = HomePageTest.member(null).getObjectId();
        MyListsTest.follow(viewer, followed);

        HomePage home = HomePageTest.home().get();
        BrowseFragment1 newest = page(home, BrowseFragment1.class);
        RecyclerView list = newest.getView().findViewById(R.id.recylerView);
        // The wait also needs a liked star, so the follow state is applied before the rows are
        // read.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 40
                && rows(list).stream().anyMatch(r -> ((LikeButton) r.findViewById(R.id.star)).isLiked()));
        List<View> rows = rows(list);
        List<String> titles = texts(list, R.id.bookTitle);
        assertTrue(titles.contains(t + " followed"));
        assertFalse(titles.contains(t + " private"));
        assertFalse(titles.contains(t + " deleted"));
        View mine = rows.get(titles.indexOf(t + " followed"));
        assertTrue(((LikeButton) mine.findViewById(R.id.star)).isLiked());
        // Only the followed listing is starred among the 40, and its author shows in the
        // row_timestamp view.
        assertEquals(1, rows.stream().filter(r -> ((LikeButton) r.findViewById(R.id.star)).isLiked()).count());
        assertEquals("A. Writer", text(mine, R.id.row_timestamp));

        // scrolling near the end of a full page loads the next 40
        list.scrollToPosition(30);
        settle(200);
        // Jumping to position 30 and then scrolling by 60 pixels brings the end of the page into
        // view, which must load more rows.
        list.scrollBy(0, 60);
        waitFor("second page", () -> list.getAdapter().getItemCount() > 40);

        // Tapping the row opens the book page by id, and the filter button opens the filter
        // screen.
        mine.performClick();
        Intent open = nextStarted(home);
        assertEquals(AuctionPageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(followed, open.getStringExtra("auctionObjectId"));
        click(newest.getView().findViewById(R.id.button_filter));
        assertEquals(FilterBooksActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void theListViewShowsEachRowsOwnPlaceAndStatus() throws Exception {
        String placed = createUser(unique("placed"), "pw", new JSONObject().put("locationTitle", "Harbour Road 5"));
        String unplaced = createUser(unique("unplaced"), "pw", null);
        String t = unique("Rows");
        for (int i = 0; i < 12; i++) { // newest first: every other row's seller has no place, its book no status
            // Built by hand rather than with listings(), which would give every row statusBook 0;
            // odd rows must have no status at all.
            JSONObject book = new JSONObject().put("title", t + " " + i).put("author", "").put("ISBN", "")
                    .put("categories", new JSONArray().put("more"));
            book.put("manager", pointer("_User", i % 2 == 0 ? placed : unplaced));
            if (i % 2 == 0) book.put("statusBook", 1);
            rest("POST", "/classes/auction", book);
        }
        HomePageTest.member(null);
        HomePage home = HomePageTest.home().get();
        BrowseFragment1 newest = page(home, BrowseFragment1.class);
        RecyclerView list = newest.getView().findViewById(R.id.recylerView);
        waitFor("books", () -> list.getAdapter().getItemCount() >= 12);
        click(newest.getView().findViewById(R.id.radioList));
        // scrolling away and back puts other books in the rows; a row keeps nothing of the last one
        for (int to : new int[]{3, 6, 9, 2}) {
            list.scrollToPosition(to);
            settle(200);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // The row's index comes from the title suffix: "<t> 7" gives 7, an odd row, so its
                // location and status must be empty.
                boolean placedRow = Integer.parseInt(text(row, R.id.bookTitle).substring(t.length() + 1)) % 2 == 0;
                // A placed seller's "Harbour Road 5" shows as its first 11 characters followed by
                // "***".
                assertEquals(placedRow ? "Harbour Roa***" : "", text(row, R.id.row_location));
                assertEquals(placedRow, !text(row, R.id.row_status).isEmpty());
            }
        }
    }

    @Test
    public void categoryCardsOpenTheirSearchUnderTheAdBanner() throws Exception {
        // An ad with a very high rank and a stored image file, so the banner has at least one
        // page.
        String file = rest("POST", "/files/ad.png", new JSONObject().put("base64", "iVBORw0KGgo=")).getString("name");
        rest("POST", "/classes/bookloudAd", new JSONObject().put("rank", 1000000).put("isDeleted", false)
                .put("imageFile", new JSONObject().put("__type", "File").put("name", file)));
        HomePageTest.member(null);
        HomePage home = HomePageTest.home().get();
        browseTab(home, 1);
        BrowseFragment2 categories = page(home, BrowseFragment2.class);
        ViewPager banner = categories.getView().findViewById(R.id.broadcastPager);
        waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0);

        RecyclerView cards = categories.getView().findViewById(R.id.recylerView);
        // One card per entry of the categories array; the card at position 12 must be Novels and
        // open a search for "novel" with the filter shown.
        assertEquals(home.getResources().getStringArray(R.array.categories).length, cards.getAdapter().getItemCount());
        View novels = rows(cards).get(12);
        assertEquals("Novels", text(novels, R.id.catLabel));
        novels.performClick();
        Intent search = nextStarted(home);
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("novel", search.getStringExtra("categories"));
        assertEquals("Novels", search.getStringExtra("categoryTitle"));
        assertTrue(search.getBooleanExtra("showFilter", false));
    }

    @Test
    public void threeCascadingAreaSpinnersThenTheSearch() throws Exception {
        String city = unique("City");
        // Two regions under the new city, North holding two branches; each agency gets one
        // listing.
        String[][] rows = {{"North", "Birch"}, {"North", "Alder"}, {"South", "Cedar"}};
        String seller = createUser(unique("seller"), "pw", null);
        for (String[] r : rows) { // unit2, unit3; a book handed over at each
            String agency = rest("POST", "/classes/agency", new JSONObject().put("unit1_name", city).put("unit2_name", r[0])
                    .put("unit3_name", r[1]).put("unit3_code", r[1].toLowerCase())).getString("objectId");
            listings(seller, city + " " + r[1], 1, new JSONObject().put("agency", pointer("agency", agency)));
        }
        // A North agency with a metroCode, which must not appear among the branches below.
        rest("POST", "/classes/agency", new JSONObject().put("unit1_name", city).put("unit2_name", "North")
                .put("unit3_name", "Metro").put("unit3_code", "m1").put("metroCode", "m1"));
        HomePageTest.member(null);
        HomePage home = HomePageTest.home().get();
        browseTab(home, 2);
        BrowseFragment5 areas = page(home, BrowseFragment5.class);
        Spinner level1 = areas.getView().findViewById(R.id.spinner1);
        Spinner level2 = areas.getView().findViewById(R.id.spinner2);
        Spinner level3 = areas.getView().findViewById(R.id.spinner3);
        waitFor("areas", () -> level1.isEnabled() && level1.getAdapter().getCount() > 1);
        assertEquals(home.getString(R.string.allCities), level1.getAdapter().getItem(0));

        // Selecting by adapter position picks this test's unique city, after which level 2 lists
        // its regions.
        level1.setSelection(((android.widget.ArrayAdapter<String>) level1.getAdapter()).getPosition(city));
        settle(200);
        assertEquals("[All regions, North, South]", items(level2));
        assertTrue(level2.isEnabled());
        level2.setSelection(1);
        settle(200);
        // Branches come back sorted, Alder before Birch, after the All entry; position 2 selects
        // Birch.
        assertEquals("[All branches, Alder, Birch]", items(level3));
        level3.setSelection(2);
        settle(200);
        click(areas.getView().findViewById(R.id.bookButton5));
        Intent search = nextStarted(home);
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(city, search.getStringExtra("unit1_name"));
        assertEquals("North", search.getStringExtra("unit2_name"));
        assertEquals("Birch", search.getStringExtra("unit3_name"));
        // The search must title itself with the three names and find only the Birch listing.
        SearchableActivity found = SearchTest.search(search);
        assertEquals(city + ", North, Birch", found.getTitle());
        assertEquals(java.util.Arrays.asList(city + " Birch"), texts(SearchTest.results(found, 1), R.id.bookTitle));
    }

    /**
     * Spinner items in order, formatted by List.toString, e.g. "[All regions, North, South]".
     */
    static String items(Spinner spinner) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(spinner.getAdapter().getItem(i));
        return out.toString();
    }

    /**
     * One bookGroup with a member count and a single boolean flag; the other flag stays unset.
     */
    static String group(String title, int members, String flag, boolean value) throws Exception {
        return rest("POST", "/classes/bookGroup", new JSONObject().put("title", title).put("numMember", members)
                .put(flag, value)).getString("objectId");
    }

    @Test
    public void publicGroupsMostMembersThenNewestOpenAndCreate() throws Exception {
        String t = unique("Group");
        // older and newer tie on members, while private and deleted have one more, so they would
        // top the list if shown.
        String older = group(t + " older", 900000, "deleted", false);
        group(t + " newer", 900000, "isPrivate", false);
        group(t + " private", 900001, "isPrivate", true);
        group(t + " deleted", 900001, "deleted", true);
        HomePageTest.member(null);
        HomePage home = HomePageTest.home().get();
        browseTab(home, 3);
        BrowseFragmentGroup groups = page(home, BrowseFragmentGroup.class);
        RecyclerView list = groups.getView().findViewById(R.id.recylerViewListGroup);
        waitFor("groups", () -> texts(list, R.id.gtitle).contains(t + " older"));
        List<String> titles = texts(list, R.id.gtitle);
        // newer sits right before older: most members first, then newest.
        assertEquals(titles.indexOf(t + " older") - 1, titles.indexOf(t + " newer"));
        assertFalse(titles.contains(t + " private"));
        assertFalse(titles.contains(t + " deleted"));

        rows(list).get(titles.indexOf(t + " older")).performClick();
        Intent open = nextStarted(home);
        assertEquals(GroupMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(older, open.getStringExtra("groupId"));

        click(groups.getView().findViewById(R.id.buttonCreateGroup));
        Intent create = nextStarted(home);
        assertEquals(CreateBookGroupActivity.class.getName(), create.getComponent().getClassName());
        // The group is created while the create screen is open; the RESULT_OK reply with
        // groupAdded must reload the list.
        group(t + " created", 900000, "deleted", false);
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("groupAdded", true));
        // The created group, newest among the 900000-member ties, must come right before newer.
        waitFor("the new group listed before the others", () -> texts(list, R.id.gtitle).indexOf(t + " created") + 1
                == texts(list, R.id.gtitle).indexOf(t + " newer"));
    }
}

/*
 * Opens SearchableActivity with the extras its callers send: a store id, a group id, a category,
 * filter criteria, or nothing for a keyword search. Listings are seeded first through
 * BrowseTest.listings. The tests then check the title, the row layouts and which titles the
 * RecyclerView shows. Results load asynchronously, so the helpers poll until the adapter count and
 * a bound first row agree. An empty result appears as one row that is a TextView showing
 * err_no_match.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zone.lofo.bookloud.BrowseTest.click;
import static zone.lofo.bookloud.BrowseTest.listings;
import static zone.lofo.bookloud.BrowseTest.rows;
import static zone.lofo.bookloud.BrowseTest.texts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Search and browse results: by store, group, category, keyword and the filter's criteria. */
public class SearchTest extends BackendTest {

    @Before
    public void signIn() throws Exception {
        HomePageTest.member(null);
    }

    static SearchableActivity search(Intent intent) {
        // setClass keeps whatever extras the caller put on the intent and only points it at
        // SearchableActivity.
        SearchableActivity screen = start(SearchableActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class));
        settle(100);
        return screen;
    }

    static RecyclerView results(SearchableActivity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recylerView);
        // The first row must also have a bookTitle view, because the empty-result row counts as an
        // item but has none.
        waitFor(count + " results", () -> list.getAdapter().getItemCount() == count
                && rows(list).get(0).findViewById(R.id.bookTitle) != null);
        return list;
    }

    @Test
    public void storeListingsPageByFortyInThreeLayouts() throws Exception {
        String store = createUser(unique("store"), "pw", new JSONObject().put("userType", "store")
                .put("locationTitle", "Springfield"));
        // Forty-one listings make the first page hold 40, so scrolling has exactly one more to
        // load.
        listings(store, unique("Stock"), 41, new JSONObject().put("author", "Ann"));
        SearchableActivity screen = search(new Intent().putExtra("storeObjectId", store));
        assertEquals(screen.getString(R.string.buttonSeeAllListings), screen.getTitle());
        RecyclerView list = results(screen, 40);
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.instoreIcon).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_filter).getVisibility());

        // Jumping near the end and then nudging the list triggers the load of the next page. The
        // count must then reach 41.
        list.scrollToPosition(30);
        settle(200);
        list.scrollBy(0, 60);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 41);

        click(screen.findViewById(R.id.radioList));
        View row = rows(list).get(0);
        assertEquals(screen.getString(R.string.statusBorrow), BrowseTest.text(row, R.id.row_status));
        // The store's location title is expected cut to its first eight characters and followed by
        // asterisks.
        assertEquals("Springfi***", BrowseTest.text(row, R.id.row_location));
        click(screen.findViewById(R.id.radioSmallImage));
        row = rows(list).get(0);
        // The small-image layout shows images only, with no title view.
        assertNull(row.findViewById(R.id.bookTitle));
        assertTrue(row.findViewById(R.id.row_image) != null);
    }

    @Test
    public void groupAndCategoryListings() throws Exception {
        String seller = createUser(unique("seller"), "pw", null);
        String group = rest("POST", "/classes/bookGroup", new JSONObject().put("title", unique("club"))).getString("objectId");
        String t = unique("Shelf");
        listings(seller, t + " in group", 1, new JSONObject().put("bookGroup", pointer("bookGroup", group)));
        // This listing is in both the novel and comic categories. Its id is kept so it can be
        // deleted once checked.
        String comic = listings(seller, t + " comic", 1, new JSONObject().put("categories", new JSONArray().put("novel").put("comic"))).get(0);
        listings(seller, t + " novel", 1, new JSONObject().put("categories", new JSONArray().put("novel")));

        // the group screen's "books" button
        SearchableActivity byGroup = search(new Intent().putExtra("groupId", group));
        assertEquals(Arrays.asList(t + " in group"), texts(results(byGroup, 1), R.id.bookTitle));

        // a category card of the browse tab
        SearchableActivity byCategory = search(new Intent().putExtra("categories", "comic")
                .putExtra("categoryTitle", "Comics").putExtra("showFilter", true));
        assertEquals("Comics", byCategory.getTitle());
        List<String> titles = texts(shown(byCategory), R.id.bookTitle);
        assertTrue(titles.contains(t + " comic"));
        // The comic category must exclude the novel-only listing and the group listing.
        assertTrue(!titles.contains(t + " novel") && !titles.contains(t + " in group"));
        click(byCategory.findViewById(R.id.button_filter));
        Intent filter = nextStarted(byCategory);
        assertEquals(FilterBooksActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen receives the current category and title, so it can carry them into the
        // filtered search.
        assertEquals("comic", filter.getStringExtra("categories"));
        assertEquals("Comics", filter.getStringExtra("categoryTitle"));
        // results come in no order: keep later runs' comic listings on the first page
        rest("DELETE", "/classes/auction/" + comic, null);

        // a category that no listing has shows the empty view
        SearchableActivity byExams = search(new Intent().putExtra("categories", "exam").putExtra("categoryTitle", "Exams"));
        MyRefreshLayout loading = byExams.findViewById(R.id.swipe_container);
        // The end of the refresh spinner marks the finished search, since an empty result gives no
        // title to wait for.
        waitFor("the search", () -> !loading.isRefreshing());
        List<View> none = rows(byExams.findViewById(R.id.recylerView));
        assertEquals(1, none.size());
        assertEquals(byExams.getString(R.string.err_no_match), ((TextView) none.get(0)).getText().toString());
    }

    /** The first view of a type in a view tree (the action bar's search box), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // A depth-first walk that checks the root first, then each child subtree in order, and
        // returns the first match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list once its first answer is in. */
    static RecyclerView shown(SearchableActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recylerView);
        waitFor("results", () -> rows(list).get(0).findViewById(R.id.bookTitle) != null);
        return list;
    }

    @Test
    public void keywordSearchAndAnEmptyResult() throws Exception {
        String seller = createUser(unique("seller"), "pw", null);
        String token = unique("kw");
        listings(seller, token + " Alpha Beta", 1, null);
        listings(seller, token.toUpperCase() + " alpha", 1, null);
        listings(seller, token + " Gamma", 1, null);
        SearchableActivity screen = search(new Intent());
        SearchView searchView = find(screen.getWindow().getDecorView(), SearchView.class);
        // The first results are awaited before querying, so the query's results cannot be mixed up
        // with the initial load.
        shown(screen);

        // The query uses a double space and an upper-case word. Both listings with "alpha" in any
        // case match, and the "Gamma" one does not. Titles are sorted before comparing because
        // their order is not fixed.
        searchView.setQuery(token + "  ALPHA", true);
        RecyclerView list = results(screen, 2);
        assertEquals(Arrays.asList(token.toUpperCase() + " alpha", token + " Alpha Beta"),
                texts(list, R.id.bookTitle).stream().sorted().collect(java.util.stream.Collectors.toList()));

        searchView.setQuery(token + " delta", true);
        // A keyword no listing contains leaves only the empty-view row.
        waitFor("the empty view", () -> rows(list).get(0).findViewById(R.id.bookTitle) == null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.err_no_match), ((android.widget.TextView) rows(list).get(0)).getText().toString());
    }

    @Test
    public void filterCriteriaWithAuthorInAnyCase() throws Exception {
        String store = createUser(unique("store"), "pw", new JSONObject().put("userType", "store"));
        String person = createUser(unique("person"), "pw", null);
        String author = unique("Ursula Writer");
        String t = unique("Filtered");
        // Only the listing that is free and at a store matches statusBook 1 with bookLocation 1.
        // The lent one and the one at a person's home are excluded.
        listings(store, t + " free at a store", 1, new JSONObject().put("author", author).put("statusBook", 1));
        listings(store, t + " lent at a store", 1, new JSONObject().put("author", author).put("statusBook", 0));
        listings(person, t + " free at home", 1, new JSONObject().put("author", author).put("statusBook", 1));

        // the extras the filter screen sends
        SearchableActivity screen = search(new Intent().putExtra("filter", true).putExtra("isbn", "")
                .putExtra("keywords", "").putExtra("author", author.toLowerCase())
                .putExtra("statusBook", 1).putExtra("bookLocation", 1));
        // The title is expected to be the author label, "=", the lower-cased author, and the
        // status name in brackets.
        assertEquals(screen.getString(R.string.author) + "=" + author.toLowerCase() + " ("
                + screen.getString(R.string.statusFree) + ")", screen.getTitle());
        assertEquals(Arrays.asList(t + " free at a store"), texts(results(screen, 1), R.id.bookTitle));
        // Filtered results show no search box in the action bar.
        assertNull(find(screen.getWindow().getDecorView(), SearchView.class));
    }
}

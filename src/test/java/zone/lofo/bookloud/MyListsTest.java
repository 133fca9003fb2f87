/*
 * Drives the four pages of the lists tab (uploaded, followed, wanted, friends) against records
 * made straight on the backend. Each test creates a member and data, signs in, opens the home
 * screen into the home field, and picks a page with tab(). It then checks what the RecyclerView
 * shows and what the backend holds after taps. Backend writes done by the app are polled with
 * waitFor, because they finish after the tap returns.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.like.LikeButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zone.lofo.bookloud.Fragments.FragmentList;
import zone.lofo.bookloud.Fragments.ListFragmentFollowed;
import zone.lofo.bookloud.Fragments.ListFragmentFriend;
import zone.lofo.bookloud.Fragments.ListFragmentUploaded;
import zone.lofo.bookloud.Fragments.ListFragmentWanted;

/** The "mine" tab: my uploaded, followed and wanted books and my friends. */
public class MyListsTest extends MeAreaTest {

    /**
     * Set by each test before tab() is called; tab() reads its fragments.
     */
    private HomePage home;

    /**
     * Finds the lists fragment, waits for its pager adapter, then switches to the page and waits
     * until the child fragment of the given type is attached; the page index must match the type.
     */
    private <T extends Fragment> T tab(Class<T> type, int page) {
        FragmentList lists = fragment(home.getSupportFragmentManager().getFragments(), FragmentList.class);
        ViewPager pager = lists.getView().findViewById(R.id.listPager);
        waitFor("list tabs", () -> pager.getAdapter() != null);
        pager.setCurrentItem(page);
        waitFor("list tab " + page, () -> fragment(lists.getChildFragmentManager().getFragments(), type) != null);
        return fragment(lists.getChildFragmentManager().getFragments(), type);
    }

    /**
     * Only works for a position that is laid out; for a row off screen the view holder is null and
     * this throws.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void uploadedBooksShowByCategoryAndCanBeRatedAndRemoved() throws Exception {
        String me = unique("up");
        String meId = member(me, null);
        // categoryIndex 0 appears as the Literature section and 5 as Health, as the section
        // headers checked below show.
        book(meId, "Alpha " + me, new JSONObject().put("categoryIndex", 0));
        book(meId, "Beta " + me, new JSONObject().put("categoryIndex", 0));
        String health = book(meId, "Gamma " + me, new JSONObject().put("categoryIndex", 5));
        signIn(me);
        home = home();
        View list = tab(ListFragmentUploaded.class, 0).getView();
        RecyclerView recycler = list.findViewById(R.id.recylerViewList2);
        waitFor("sections", () -> texts(recycler).contains("Health(1)"));
        assertTrue(texts(recycler).contains("Literature(2)"));

        // like, then dislike, the book of the second section (header, 2 cards, header, card)
        View card = row(recycler, 4);
        assertEquals("Gamma " + me, texts(card).get(0));
        tap(card.findViewById(R.id.buttonLike));
        waitFor("like saved", () -> review(health, "up") == 1);
        tap(card.findViewById(R.id.buttonDislike));
        waitFor("dislike saved", () -> review(health, "down") == 1);
        // Disliking must also clear the earlier like on the same review record.
        assertEquals(0, review(health, "up"));
        assertTrue(get("auction", health).has("bookReview"));
        // the first section folds and opens again, which draws every card again: still disliked
        tap(row(recycler, 0));
        waitFor("folded", () -> !texts(recycler).contains("Alpha " + me));
        tap(row(recycler, 0));
        waitFor("opened", () -> texts(recycler).contains("Alpha " + me));
        assertTrue(((LikeButton) row(recycler, 4).findViewById(R.id.buttonDislike)).isLiked());

        // remove: the first tap turns on selection, an empty selection is refused
        tap(list.findViewById(R.id.button_remove));
        assertEquals(str(R.string.msg_select_action), ShadowToast.getTextOfLatestToast());
        tap(list.findViewById(R.id.button_remove));
        assertEquals(str(R.string.err_empty_delete), alert().getContentText());
        // In selection mode, tapping a card selects it rather than opening it.
        tap(row(recycler, 4));
        tap(list.findViewById(R.id.button_remove));
        assertEquals(str(R.string.msg_remove_confirmation, 1), alert().getContentText());
        confirm(alert());
        // Removal sets a deleted flag on the book rather than deleting the object.
        waitFor("soft delete", () -> get("auction", health).optBoolean("deleted"));
        // Three books were listed and one was removed, so the counter is expected to drop to 2.
        waitFor("numUpload lowered", () -> get("_User", meId).optInt("numUpload") == 2);
        // After the delete a further alert is shown, and it is confirmed to dismiss it.
        confirm(alert());
        waitFor("list without the removed book",
                () -> !texts(recycler).contains("Health(1)") && texts(recycler).contains("Literature(2)"));
    }

    /** A follow record: the user follows (likes) the book. */
    static void follow(String userId, String bookId) throws Exception {
        rest("POST", "/classes/following", new JSONObject().put("watchingUser", pointer("_User", userId))
                .put("watchedAuction", pointer("auction", bookId)));
    }

    /**
     * Returns -1 when the book has no bookReview yet, or else the up or down count of the first
     * matching review.
     */
    private static int review(String bookId, String field) {
        JSONArray r = rows("bookReview", new JSONObject(java.util.Collections.singletonMap("bookObjectId", bookId)));
        return r.length() == 0 ? -1 : r.optJSONObject(0).optInt(field);
    }

    @Test
    public void uploadedBooksFilterByTitle() throws Exception {
        String me = unique("flt");
        String meId = member(me, null);
        book(meId, "Alpha " + me, new JSONObject().put("categoryIndex", 0));
        book(meId, "Gamma " + me, new JSONObject().put("categoryIndex", 5));
        signIn(me);
        home = home();
        View list = tab(ListFragmentUploaded.class, 0).getView();
        RecyclerView recycler = list.findViewById(R.id.recylerViewList2);
        waitFor("sections", () -> texts(recycler).contains("Health(1)"));

        tap(list.findViewById(R.id.button_filter));
        // The filter screen is started for a result, so the test captures that intent and starts
        // the activity itself.
        Intent started = nextStarted(home);
        assertEquals(FilterMyBooksActivity.class.getName(), started.getComponent().getClassName());
        FilterMyBooksActivity filter = start(FilterMyBooksActivity.class, started);
        ((EditText) filter.findViewById(R.id.bookTitle)).setText("Gamma " + me);
        tap(filter.findViewById(R.id.buttonApply));
        waitFor("filter result", filter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

        // Robolectric does not return the result on its own; it is handed back to home so its
        // result handler applies the filter.
        deliver(home, started, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor("filtered list", () -> !texts(recycler).contains("Literature(1)") && texts(recycler).contains("Health(1)"));
        // The applied filter is expected to show in the activity title as title=<typed title>.
        assertEquals("title=Gamma " + me, home.getTitle().toString());
    }

    @Test
    public void followedBooksShowEachFollowedCard() throws Exception {
        String owner = unique("own");
        String ownerId = member(owner, null);
        String me = unique("fol");
        String meId = member(me, null);
        for (String title : new String[]{"Alpha " + me, "Beta " + me}) {
            String bookId = book(ownerId, title, null);
            follow(meId, bookId);
        }
        signIn(me);
        home = home();
        RecyclerView recycler = tab(ListFragmentFollowed.class, 1).getView().findViewById(R.id.recylerViewList1);
        waitFor("followed cards", () -> texts(recycler).contains("Alpha " + me) && texts(recycler).contains("Beta " + me));
        // Two follow records give exactly two cards.
        assertEquals(2, recycler.getChildCount());
    }

    @Test
    public void followedBooksPageByFollowRecordsThoughABookIsFollowedTwice() throws Exception {
        String ownerId = member(unique("own"), null);
        String me = unique("fol");
        String meId = member(me, null);
        String bookId = null;
        // The last book made in the loop is followed a second time below, giving 41 follow records
        // for 40 books.
        for (int i = 0; i < 40; i++) {
            bookId = book(ownerId, "Book " + i + " " + me, null);
            follow(meId, bookId);
        }
        follow(meId, bookId);
        signIn(me);
        home = home();
        RecyclerView recycler = tab(ListFragmentFollowed.class, 1).getView().findViewById(R.id.recylerViewList1);
        // the first 40 follow records hold 39 books; scrolling near their end loads the 41st record
        waitFor("first page", () -> recycler.getAdapter().getItemCount() == 39);
        // Jumping near the end of the loaded items and then nudging the scroll makes the list ask
        // for its next page.
        recycler.scrollToPosition(30);
        settle(200);
        recycler.scrollBy(0, 60);
        waitFor("second page", () -> recycler.getAdapter().getItemCount() == 40);
    }

    @Test
    public void wantedBooksCanBeVotedAndRemoved() throws Exception {
        String me = unique("wnt");
        String meId = member(me, new JSONObject().put("numUpload", 3));
        JSONObject wanted = new JSONObject().put("isWanted", true).put("isPrivate", true);
        // book() writes into the object it is given, so each book gets its own copy of the wanted
        // fields.
        String first = book(meId, "Alpha " + me, new JSONObject(wanted.toString()));
        String second = book(meId, "Beta " + me, new JSONObject(wanted.toString()));
        signIn(me);
        home = home();
        View list = tab(ListFragmentWanted.class, 2).getView();
        RecyclerView recycler = list.findViewById(R.id.recylerViewList3);
        waitFor("wanted cards", () -> texts(recycler).contains("Alpha " + me) && texts(recycler).contains("Beta " + me));

        View card = row(recycler, 0);
        // Card order is not fixed by the test, so the voted book is chosen by the title on the
        // first card.
        String votedId = texts(card).get(0).equals("Alpha " + me) ? first : second;
        tap(card.findViewById(R.id.buttonLike));
        waitFor("vote saved", () -> review(votedId, "up") == 1);
        // switching to the list view and back draws the card again, still liked
        tap(list.findViewById(R.id.radioList));
        tap(list.findViewById(R.id.radioGrid));
        waitFor("redrawn", () -> recycler.findViewHolderForAdapterPosition(0) != null);
        assertTrue(((LikeButton) row(recycler, 0).findViewById(R.id.buttonLike)).isLiked());

        tap(list.findViewById(R.id.button_remove));
        tap(row(recycler, 0));
        tap(row(recycler, 1));
        tap(list.findViewById(R.id.button_remove));
        assertEquals(str(R.string.msg_remove_confirmation, 2), alert().getContentText());
        confirm(alert());
        waitFor("both removed", () -> get("auction", first).optBoolean("deleted") && get("auction", second).optBoolean("deleted"));
        // The member started with numUpload 3, and it must still be 3 after both wanted books are
        // removed.
        waitFor("numUpload lowered", () -> get("_User", meId).optInt("numUpload") == 3);
    }

    @Test
    public void friendsListShowsFriendsAndUnfriends() throws Exception {
        String me = unique("frd");
        String meId = member(me, null);
        String[] names = {unique("bob"), unique("cat")};
        for (String name : names) {
            String id = member(name, null);
            rest("POST", "/classes/friendList", new JSONObject().put("person", pointer("_User", meId))
                    .put("friend", pointer("_User", id)));
        }
        signIn(me);
        home = home();
        RecyclerView recycler = tab(ListFragmentFriend.class, 3).getView().findViewById(R.id.recylerViewListFriend);
        waitFor("friends", () -> texts(recycler).contains(names[0]) && texts(recycler).contains(names[1]));

        View first = row(recycler, 0);
        // Which friend sits in the first row is not fixed, so the removed name is read from that
        // row.
        String gone = texts(first).contains(names[0]) ? names[0] : names[1];
        tap(first.findViewById(R.id.uButtonUnfriend));
        assertEquals(str(R.string.msg_unfriend), alert().getContentText());
        confirm(alert());
        waitFor("row removed", () -> !texts(recycler).contains(gone));
        JSONObject mine = new JSONObject().put("person", pointer("_User", meId));
        // One of the two friendList records is deleted, leaving one for this member, while the
        // other friend stays listed.
        waitFor("friendship deleted", () -> rows("friendList", mine).length() == 1);
        assertTrue(texts(recycler).contains(gone.equals(names[0]) ? names[1] : names[0]));
    }
}

/*
 * Seeds Me-tab histories on the server, signs in, opens the Me tab of HomePage and follows its
 * rows into TransactionActivity, FriendHistoryActivity and VisitorsActivity, checking the row
 * texts each list shows. openMeTab sets the home and tab fields that open then uses, so it must
 * run first. open taps a row, checks which screen the started intent names, and starts that screen
 * with the same intent so its extras carry over. Expected row texts are built from string
 * resources joined with seeded names and numbers.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.gift.TransactionActivity;

/** The histories opened from the Me tab: transactions by type, friend credits and visitors. */
public class HistoryTest extends MeAreaTest {

    /**
     * Both are set by openMeTab and read by open.
     */
    private HomePage home;
    private View tab;

    private void openMeTab(String me) throws Exception {
        signIn(me);
        home = home();
        tab = fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class).getView();
    }

    /** Clicks a row of the Me tab and opens the screen it starts. */
    private <T extends Activity> T open(int row, Class<T> type) {
        tap(tab.findViewById(row));
        Intent started = nextStarted(home);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    /**
     * The texts gathered from that list view.
     */
    private static List<String> shown(Activity screen, int list) {
        return texts(screen.findViewById(list));
    }

    /**
     * The book pointer targets the auction class; opponent is the other reader of the exchange.
     */
    private static void transaction(String userId, String type, int points, String bookId, String opponentId) throws Exception {
        rest("POST", "/classes/bookTransaction", new JSONObject().put("type", type).put("points", points)
                .put("user", pointer("_User", userId)).put("book", pointer("auction", bookId))
                .put("opponent", pointer("_User", opponentId)));
    }

    @Test
    public void transactionsArePerTypeWithPointsOrTheOtherReader() throws Exception {
        String me = unique("trn");
        String meId = member(me, null);
        String lender = unique("len");
        String lenderId = member(lender, null);
        String borrower = unique("bor");
        String borrowerId = member(borrower, null);
        String mine = book(meId, "Mine " + me, null);
        String theirs = book(lenderId, "Theirs " + me, null);
        // Three rows belong to me: list +3, borrow -10 and lend +20. The lender's own lend row is
        // not mine, so the points list is expected to show three rows.
        transaction(meId, "list", 3, mine, meId);
        transaction(meId, "borrow", -10, theirs, lenderId);
        transaction(lenderId, "lend", 20, theirs, meId);
        transaction(meId, "lend", 20, mine, borrowerId);
        openMeTab(me);

        TransactionActivity points = open(R.id.points, TransactionActivity.class);
        assertEquals(str(R.string.title_bookpoints), points.getTitle().toString());
        // Each point row reads label, signed amount and suffix, for example a_borrow + "-10" +
        // points.
        waitFor("point rows", () -> shown(points, R.id.tableTransaction).contains(str(R.string.a_borrow) + "-10" + str(R.string.points)));
        List<String> rows = shown(points, R.id.tableTransaction);
        assertTrue(rows.contains(str(R.string.a_list) + "3" + str(R.string.points)));
        assertTrue(rows.contains(str(R.string.a_lend) + "20" + str(R.string.points)));
        assertEquals(3, ((RecyclerView) points.findViewById(R.id.tableTransaction)).getChildCount());

        // The lend screen keeps only my lend row, showing the borrower's name and my book's title.
        TransactionActivity lent = open(R.id.rowLend, TransactionActivity.class);
        assertEquals(str(R.string.title_bookslend), lent.getTitle().toString());
        waitFor("lend row", () -> shown(lent, R.id.tableTransaction).contains(str(R.string.opponent_lend) + borrower));
        assertTrue(shown(lent, R.id.tableTransaction).contains("Mine " + me));
        assertEquals(1, ((RecyclerView) lent.findViewById(R.id.tableTransaction)).getChildCount());
    }

    @Test
    public void friendHistoryListsTheStartingSlotsAndEachCredit() throws Exception {
        String me = unique("fh");
        String meId = member(me, null);
        String owner = unique("own");
        String ownerId = member(owner, null);
        // A referral credit of 3 for me, entered with the owner's code, and a subscription credit
        // of 5 owned by me.
        rest("POST", "/classes/friendQuota", new JSONObject().put("type", "referral").put("amount", 3)
                .put("codeEntered", pointer("_User", meId)).put("codeOwner", pointer("_User", ownerId)));
        rest("POST", "/classes/friendQuota", new JSONObject().put("type", "subscription").put("amount", 5)
                .put("codeOwner", pointer("_User", meId)));
        openMeTab(me);

        FriendHistoryActivity history = open(R.id.rowQuota, FriendHistoryActivity.class);
        waitFor("credits", () -> shown(history, R.id.tableFriendHistory).contains(str(R.string.friend_title_subscription)));
        List<String> rows = shown(history, R.id.tableFriendHistory);
        // Besides the two credits, a row for the starting slots is expected.
        assertTrue(rows.contains(str(R.string.friend_title_basic)));
        assertTrue(rows.contains(str(R.string.you_entered) + owner + str(R.string.s_referral_code)));
        assertTrue(rows.contains("+3") && rows.contains("+5"));

        // Position 1 is expected to be the referral row, since tapping it opens the code owner's
        // public profile.
        tap(((RecyclerView) history.findViewById(R.id.tableFriendHistory)).findViewHolderForAdapterPosition(1).itemView);
        Intent profile = nextStarted(history);
        assertEquals(MePublicProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(ownerId, profile.getStringExtra("managerObjectId"));
    }

    @Test
    public void visitorsShowWhoViewedMeAndHowOften() throws Exception {
        String me = unique("vis");
        String meId = member(me, null);
        String[] viewers = {unique("ann"), unique("ben")};
        String[] ids = {member(viewers[0], null), member(viewers[1], null)};
        // Three views in all: ann twice, ben once.
        for (String viewerId : new String[]{ids[0], ids[0], ids[1]}) {
            rest("POST", "/classes/viewing", new JSONObject().put("viewer", pointer("_User", viewerId))
                    .put("user", pointer("_User", meId)));
        }
        openMeTab(me);

        VisitorsActivity visitors = open(R.id.rowVisitors, VisitorsActivity.class);
        String twice = viewers[0] + str(R.string.visited_your_profile) + 2 + str(R.string.times);
        String once = viewers[1] + str(R.string.visited_your_profile) + 1 + str(R.string.times);
        waitFor("visitors", () -> shown(visitors, R.id.tableVisitors).contains(twice));
        assertTrue(shown(visitors, R.id.tableVisitors).contains(once));
        // Views are grouped per viewer, so three viewing rows give two list rows.
        assertEquals(2, ((RecyclerView) visitors.findViewById(R.id.tableVisitors)).getChildCount());
    }
}

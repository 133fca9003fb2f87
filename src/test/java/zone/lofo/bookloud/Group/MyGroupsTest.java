/*
 * Seeds one joined and one hosted group for a reader, opens HomePage and reaches ListFragmentGroup
 * through groupsPage. It then checks both lists, the join-request badge, opening a joined group
 * and deleting a hosted one. groupsPage finds the FragmentList among the home fragments, moves its
 * pager to index 4 and waits until a ListFragmentGroup child has a view, since pager pages are
 * created asynchronously.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zone.lofo.bookloud.Fragments.FragmentList;
import zone.lofo.bookloud.HomePage;
import zone.lofo.bookloud.R;

/** My groups (ListFragmentGroup, page 5 of the lists tab): joined and hosted groups, the pending badge, deleting. */
public class MyGroupsTest extends GroupTestBase {

    @Test
    public void listsJoinedAndHostedGroupsAndDeletesAHostedOne() throws Exception {
        String name = unique("reader");
        String meId = user(name);
        String joined = unique("Joined ");
        String joinedId = group(user(unique("host")), joined, 2);
        membership(meId, joinedId, "active");
        String hosted = unique("Hosted ");
        String hostedId = group(meId, hosted, 1);
        // Sets the pending count to 2 while only one pending row is made, so the badge text
        // checked below follows this field.
        rest("PUT", "/classes/bookGroup/" + hostedId, new JSONObject().put("numPendingRequests", 2));
        String request = membership(user(unique("asker")), hostedId, "pending");
        as(name);

        HomePage home = start(HomePage.class, new Intent(RuntimeEnvironment.getApplication(), HomePage.class));
        ListFragmentGroup mine = groupsPage(home);
        waitFor("my groups", () -> text(row(mine.recylerViewMyGroupsJoined, 0), R.id.gtitle).equals(joined)
                && text(row(mine.recylerViewMyGroupsStarted, 0), R.id.gtitle).equals(hosted));
        // Kept for the badge checks and for the delete tap made later.
        View hostedRow = row(mine.recylerViewMyGroupsStarted, 0);
        assertEquals(View.VISIBLE, hostedRow.findViewById(R.id.numJoinRequests).getVisibility());
        assertEquals("2" + home.getString(R.string.waiting_to_be_approved), text(hostedRow, R.id.numJoinRequests));
        assertEquals(View.GONE, row(mine.recylerViewMyGroupsJoined, 0).findViewById(R.id.numJoinRequests).getVisibility());

        click(row(mine.recylerViewMyGroupsJoined, 0));
        Intent open = nextStarted(home);
        assertEquals(GroupMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(joinedId, open.getStringExtra("groupId"));

        click(hostedRow.findViewById(R.id.gdeletebutton));
        assertEquals(home.getString(R.string.title_wanna_delete), dialog().getTitleText());
        confirm();
        // The group row stays on the server but is flagged deleted.
        waitForServer("group deleted", () -> get("bookGroup", hostedId).optBoolean("deleted"));
        // The pending membership made above is removed from bookGroupUser.
        waitForServer("its requests removed", () -> find("bookGroupUser", new JSONObject().put("objectId", request)).length() == 0);
        // row still needs a holder at position 0, and text gives "" when that row holds no gtitle
        // view or an empty one.
        assertEquals("", text(row(mine.recylerViewMyGroupsStarted, 0), R.id.gtitle));
    }

    /** Opens page 5 of the lists tab (the home screen's first tab) and returns its fragment. */
    private static ListFragmentGroup groupsPage(HomePage home) {
        // If several FragmentList instances exist, the last one found is used.
        FragmentList lists = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentList) {
                lists = (FragmentList) f;
            }
        }
        // An effectively final copy for the lambdas below.
        FragmentList tab = lists;
        ViewPager pager = tab.getView().findViewById(R.id.listPager);
        waitFor("lists tab", () -> pager.getAdapter() != null);
        // Index 4 is page 5 of the lists pager.
        pager.setCurrentItem(4);
        waitFor("groups page", () -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof ListFragmentGroup && f.getView() != null) {
                    return true;
                }
            }
            return false;
        });
        // The wait above ensures at least one exists, so the error below is reached only if it was
        // removed since.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof ListFragmentGroup) {
                return (ListFragmentGroup) f;
            }
        }
        throw new AssertionError("no groups page");
    }
}

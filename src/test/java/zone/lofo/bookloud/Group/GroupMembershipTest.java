/*
 * Tests the join lifecycle from the applicant's page and from the manager's review screen. The
 * page's one action button changes its label with the user's membership status (join, pending,
 * rejected, leave). Each tap asks for a confirmation before the bookGroupUser row changes. The
 * group's numPendingRequests and numMember are polled on the server because they change after the
 * UI does. The first test links the manager's device so that a join push can be seen, and the
 * review tests approve and reject requests and refresh a list that holds a withdrawn request and a
 * deleted applicant.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.MyUtility;

/** Asking to join a group, cancelling, asking again, leaving, and the manager's review of requests. */
public class GroupMembershipTest extends GroupTestBase {

    @Test
    public void askingToJoinLeavesAPendingRequestAndPushesToTheManager() throws Exception {
        String host = unique("host");
        String managerId = user(host);
        String groupId = group(managerId, unique("Club "), 1);
        as(host);
        // Links this device's installation to the signed-in manager, so a push aimed at the
        // manager has a device to reach.
        MyUtility.updateInstallationUserField();
        // The where clause is a JSON user pointer, URL-encoded into the installations query.
        waitForServer("the manager's device", () -> rest("GET", "/installations?where="
                + URLEncoder.encode(new JSONObject().put("user", pointer("_User", managerId)).toString(), "UTF-8"), null)
                .getJSONArray("results").length() == 1);

        String name = unique("reader");
        String readerId = user(name);
        as(name);
        GroupMainActivity page = openGroup(groupId);
        // A signed-in non-member sees the join label.
        assertEquals(page.getString(R.string.group_join), page.actionButton.getText().toString());
        click(page.actionButton);
        assertEquals(page.getString(R.string.title_wanna_join), dialog().getTitleText());
        confirm();
        // The label turns to pending once the request is saved.
        waitFor("request sent", () -> page.actionButton.getText().toString().equals(page.getString(R.string.group_pending)));

        assertEquals(page.getString(R.string.result_joined_success), ShadowToast.getTextOfLatestToast());
        JSONArray rows = find("bookGroupUser", new JSONObject().put("user", pointer("_User", readerId)));
        assertEquals(1, rows.length());
        assertEquals("pending", rows.getJSONObject(0).getString("status"));
        waitForServer("pending count", () -> get("bookGroup", groupId).optInt("numPendingRequests") == 1);
        // One push to the manager must have the pushType bookGroupJoin.
        waitForServer("push to the manager", () -> pushesTo(managerId).stream()
                .anyMatch(push -> "bookGroupJoin".equals(push.optString("pushType"))));
    }

    @Test
    public void aPendingRequestIsCancelled() throws Exception {
        String groupId = group(user(unique("host")), unique("Club "), 1);
        String name = unique("reader");
        // The request is seeded directly, so the page opens already showing pending.
        String requestId = membership(user(name), groupId, "pending");
        as(name);
        GroupMainActivity page = openGroup(groupId);
        assertEquals(page.getString(R.string.group_pending), page.actionButton.getText().toString());
        // The seeded request is counted first, so the later drop to 0 comes from the cancel.
        waitForServer("pending count", () -> get("bookGroup", groupId).optInt("numPendingRequests") == 1);

        click(page.actionButton);
        confirm();
        waitFor("request cancelled", () -> page.actionButton.getText().toString().equals(page.getString(R.string.group_join)));
        // Cancelling deletes the request row; it does not change its status.
        assertEquals(0, find("bookGroupUser", new JSONObject().put("objectId", requestId)).length());
        waitForServer("pending count", () -> get("bookGroup", groupId).optInt("numPendingRequests") == 0);
    }

    @Test
    public void aRejectedUserAsksAgain() throws Exception {
        String groupId = group(user(unique("host")), unique("Club "), 1);
        String name = unique("reader");
        String requestId = membership(user(name), groupId, "rejected");
        as(name);
        GroupMainActivity page = openGroup(groupId);
        assertEquals(page.getString(R.string.group_rejected), page.actionButton.getText().toString());

        click(page.actionButton);
        // A rejected user is told of the denial, and confirming asks to join again.
        assertEquals(page.getString(R.string.group_denied_msg), dialog().getContentText());
        confirm();
        waitFor("asked again", () -> page.actionButton.getText().toString().equals(page.getString(R.string.group_pending)));
        // Asking again reuses the same row and sets it back to pending.
        assertEquals("pending", get("bookGroupUser", requestId).getString("status"));
        waitForServer("pending count", () -> get("bookGroup", groupId).optInt("numPendingRequests") == 1);
    }

    @Test
    public void aMemberLeaves() throws Exception {
        String groupId = group(user(unique("host")), unique("Club "), 2);
        String name = unique("reader");
        String memberId = membership(user(name), groupId, "active");
        as(name);
        GroupMainActivity page = openGroup(groupId);
        assertEquals(page.getString(R.string.group_leave), page.actionButton.getText().toString());
        // The header ends with the member count in parentheses: the host and this reader make 2.
        assertTrue(page.headerGroupMembers.getText().toString().endsWith("(2)"));

        click(page.actionButton);
        confirm();
        waitFor("left", () -> page.actionButton.getText().toString().equals(page.getString(R.string.group_join)));
        assertEquals(page.getString(R.string.result_leave_success), ShadowToast.getTextOfLatestToast());
        // Leaving deletes the membership row.
        assertEquals(0, find("bookGroupUser", new JSONObject().put("objectId", memberId)).length());
    }

    @Test
    public void theManagerApprovesOneRequestAndRejectsAnother() throws Exception {
        String host = unique("host");
        String groupId = group(user(host), unique("Club "), 1);
        String first = membership(user(unique("first")), groupId, "pending");
        String second = membership(user(unique("second")), groupId, "pending");
        String third = membership(user(unique("third")), groupId, "pending");
        as(host);
        GroupMainActivity page = openGroup(groupId);
        // The review button's label carries the pending count, here 3.
        assertEquals(page.getString(R.string.reviewJoinRequests) + " (3)", page.buttonReviewMembers.getText().toString());

        click(page.buttonReviewMembers);
        Intent review = nextStarted(page);
        ReviewJoinRequestsActivity screen = start(ReviewJoinRequestsActivity.class, review);
        waitFor("requests", () -> screen.recylerJoinRequests.getAdapter().getItemCount() == 3
                && row(screen.recylerJoinRequests, 0).findViewById(R.id.buttonApprove) != null);
        // a double tap on approve handles that one request
        View approve = row(screen.recylerJoinRequests, 0).findViewById(R.id.buttonApprove);
        // The first tap is a raw performClick and the second goes through click; afterwards only
        // one request has left the list.
        approve.performClick();
        click(approve);
        assertEquals(2, screen.recylerJoinRequests.getAdapter().getItemCount());
        // With the approved request gone, row 0 is the second request, which is rejected.
        click(row(screen.recylerJoinRequests, 0).findViewById(R.id.buttonReject));
        waitForServer("approved", () -> get("bookGroupUser", first).getString("status").equals("active"));
        waitForServer("rejected", () -> get("bookGroupUser", second).getString("status").equals("rejected"));
        // The third request, left untouched, stays pending.
        assertEquals("pending", get("bookGroupUser", third).getString("status"));

        // Going back sets the result that the page then receives, which reloads it to two members.
        screen.onBackPressed();
        shadowOf(page).receiveResult(review, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("members", () -> page.headerGroupMembers.getText().toString().endsWith("(2)"));
        waitForServer("member count", () -> get("bookGroup", groupId).optInt("numMember") == 2);
    }

    @Test
    public void aRefreshedRequestRowKeepsNothingOfTheRequestItShowedBefore() throws Exception {
        String host = unique("host");
        String groupId = group(user(host), unique("Club "), 1);
        String withdrawnId = user(unique("first"));
        // Only the first applicant gets a locationTitle; the second has none.
        rest("PUT", "/users/" + withdrawnId, new JSONObject().put("locationTitle", "Harbour Road 5"));
        String withdrawn = membership(withdrawnId, groupId, "pending");
        String unplaced = membership(user(unique("second")), groupId, "pending");
        String goneId = user(unique("gone"));
        membership(goneId, groupId, "pending");
        // The third applicant's user is deleted, which leaves a request whose user no longer
        // exists.
        rest("DELETE", "/users/" + goneId, null);
        as(host);
        ReviewJoinRequestsActivity screen = start(ReviewJoinRequestsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewJoinRequestsActivity.class).putExtra("groupId", groupId));
        // Three child views, one for each request, including the one whose user is gone.
        waitFor("requests", () -> screen.recylerJoinRequests.getChildCount() == 3);

        // the first request is withdrawn, and the manager pulls the list to refresh it
        rest("DELETE", "/classes/bookGroupUser/" + withdrawn, null);
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; reflection
        // reads it so the test can call onRefresh, the same call a pull gesture makes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.swipeContainerJoinRequests)).onRefresh();
        // The list is refreshed once the spinner has stopped and two rows remain.
        waitFor("refreshed", () -> !screen.swipeContainerJoinRequests.isRefreshing() && screen.recylerJoinRequests.getChildCount() == 2);

        // the applicant without a place shows none; the row whose user is gone approves nobody
        assertEquals("", ((TextView) row(screen.recylerJoinRequests, 0).findViewById(R.id.uLocation)).getText().toString());
        click(row(screen.recylerJoinRequests, 1).findViewById(R.id.buttonApprove));
        settle(300);
        // Both rows are still listed after the approve tap.
        assertEquals(2, screen.recylerJoinRequests.getAdapter().getItemCount());
        // The unplaced applicant's request is still pending, so approving the userless row changed
        // no other request.
        assertEquals("pending", get("bookGroupUser", unplaced).getString("status"));
    }
}

/*
 * Seeds a group and its rows on the server, switches the session and opens GroupMainActivity
 * through openGroup, which waits until the member header shows a count. The first test checks the
 * header texts and the leave button shown to an active member, and the first row and size of the
 * book, news and event lists. The second checks that a non-member who taps an event or the
 * see-more-books control gets a join prompt and that no screen starts.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import zone.lofo.bookloud.R;

/** The group page (GroupMainActivity): header, books, members, news, coming events, what a visitor may open. */
public class GroupPageTest extends GroupTestBase {

    @Test
    public void showsTheGroupWithItsBooksMembersNewsAndComingEvents() throws Exception {
        String hostId = user(unique("host"));
        String title = unique("Club ");
        // numMember is 2 here, and the member header is expected to read " (2)".
        String groupId = group(hostId, title, 2);
        String name = unique("reader");
        membership(user(name), groupId, "active");
        // A pending asker beside the active reader; the member list is expected to hold two rows.
        membership(user(unique("asker")), groupId, "pending");
        rest("POST", "/classes/auction", new JSONObject().put("title", "Dune").put("author", "Herbert")
                .put("manager", pointer("_User", hostId)).put("bookGroup", pointer("bookGroup", groupId)));
        rest("POST", "/classes/bookGroupNews", new JSONObject().put("title", "Next book chosen")
                .put("bookGroup", pointer("bookGroup", groupId)).put("deleted", false));
        event(groupId, "Reading night", 7);
        // One event a week ahead and one a month back; the event list is expected to hold only the
        // coming one.
        event(groupId, "Last month's talk", -30);
        as(name);

        GroupMainActivity page = openGroup(groupId);
        assertEquals(title, page.groupTitle.getText().toString());
        assertEquals(page.getString(R.string.meetup_loc_is) + "Library", page.groupLocation.getText().toString());
        assertEquals("We read.", page.groupDescription.getText().toString());
        assertEquals(page.getString(R.string.groupMembers) + " (2)", page.headerGroupMembers.getText().toString());
        assertEquals(page.getString(R.string.group_leave), page.actionButton.getText().toString());
        // The lists fill asynchronously, so this polls until each list's first row carries its
        // seeded title; row also fails if no holder exists at position 0.
        waitFor("books, news and events", () -> text(row(page.bookRecylerView, 0), R.id.bookTitle).equals("Dune")
                && text(row(page.newsRecyclerView, 0), R.id.newstitle).equals("Next book chosen")
                && text(row(page.eventRecyclerView, 0), R.id.eventtitle).equals("Reading night"));
        assertEquals(2, page.memberRecylerView.getAdapter().getItemCount());
        assertEquals(1, page.eventRecyclerView.getAdapter().getItemCount());
        assertEquals(1, page.newsRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aVisitorIsAskedToJoinBeforeOpeningAnEventOrMoreBooks() throws Exception {
        String groupId = group(user(unique("host")), unique("Club "), 1);
        event(groupId, "Reading night", 7);
        String name = unique("visitor");
        user(name);
        as(name);
        GroupMainActivity page = openGroup(groupId);
        waitFor("event", () -> text(row(page.eventRecyclerView, 0), R.id.eventtitle).equals("Reading night"));

        click(row(page.eventRecyclerView, 0));
        assertEquals(page.getString(R.string.title_wanna_join), dialog().getTitleText());
        click(page.findViewById(R.id.seeMoreBooks));
        assertEquals(page.getString(R.string.msg_wanna_join), dialog().getContentText());
        // Neither tap starts a screen; each only shows a dialog.
        assertNull(nextStarted(page));
    }
}

/*
 * Tests the member grid and the group chat from both sides. As manager, the page's message button
 * refuses a chat with oneself. The grid opened from see-more shows a delete button, messaging a
 * member starts ChatGroup with the group, sender and receiver ids, and delete mode removes a
 * member after a confirmation. As a member, the grid has no delete button. A message sent to the
 * manager is then read in the manager's own session, which marks it delivered, and the chat header
 * leads back to the group page. openGrid and openChat wait for loaded content, and memberRow finds
 * a grid row by its label.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zone.lofo.bookloud.R;

/** The member grid (GroupMemberBrowseActivity): messaging a member, the manager removing one; the group chat. */
public class GroupMembersTest extends GroupTestBase {

    @Test
    public void theManagerMessagesAMemberAndRemovesAnother() throws Exception {
        String host = unique("host");
        String hostId = user(host);
        String groupId = group(hostId, unique("Club "), 3);
        String kept = unique("kept");
        String keptId = user(kept);
        membership(keptId, groupId, "active");
        String gone = unique("gone");
        // Only this membership's id is kept, so its deletion can be checked on the server.
        String goneMembership = membership(user(gone), groupId, "active");
        as(host);
        GroupMainActivity page = openGroup(groupId);
        // The page's message button would open a chat between the manager and the manager, so it
        // is refused.
        click(page.findViewById(R.id.buttonMsg));
        assertEquals(page.getString(R.string.chat_self_not_available), dialog().getContentText());

        click(page.findViewById(R.id.seeMoreMembers));
        Intent browse = nextStarted(page);
        // Three members: the host, kept and gone.
        GroupMemberBrowseActivity grid = openGrid(browse, 3);
        // The manager sees the delete button; the member test below finds it GONE.
        assertEquals(View.VISIBLE, grid.deleteButton.getVisibility());
        click(memberRow(grid, kept).findViewById(R.id.buttonMsg));
        Intent chat = nextStarted(grid);
        assertEquals(ChatGroup.class.getName(), chat.getComponent().getClassName());
        assertEquals(groupId, chat.getStringExtra("groupId"));
        // The sender is the signed-in host, and the receiver is the member whose row was tapped.
        assertEquals(hostId, chat.getStringExtra("senderObjectId"));
        assertEquals(keptId, chat.getStringExtra("receiverObjectId"));

        // The delete button switches the grid to a mode where tapping a row asks to remove that
        // member.
        click(grid.deleteButton);
        click(memberRow(grid, host));
        // The manager's own row is refused rather than offered for removal.
        assertEquals(grid.getString(R.string.error_delete_self), dialog().getContentText());
        click(memberRow(grid, gone));
        assertEquals(grid.getString(R.string.msg_delete_member, gone), dialog().getContentText());
        confirm();
        // The grid drops to two rows before the server row is checked.
        waitFor("removed", () -> grid.mRecyclerView.getAdapter().getItemCount() == 2);
        assertEquals(grid.getString(R.string.result_deleted_success), ShadowToast.getTextOfLatestToast());
        waitForServer("membership deleted", () -> find("bookGroupUser", new JSONObject().put("objectId", goneMembership)).length() == 0);

        // The grid hands back RESULT_CANCELED, yet the page still reloads and shows two members.
        shadowOf(page).receiveResult(browse, Activity.RESULT_CANCELED, null);
        waitFor("members", () -> page.headerGroupMembers.getText().toString().endsWith("(2)"));
    }

    @Test
    public void aMemberChatsWithTheManagerWhoReadsItInTheirOwnSession() throws Exception {
        String host = unique("host");
        String hostId = user(host);
        String title = unique("Club ");
        String groupId = group(hostId, title, 2);
        String name = unique("reader");
        String readerId = user(name);
        membership(readerId, groupId, "active");
        as(name);
        GroupMainActivity page = openGroup(groupId);
        click(page.findViewById(R.id.seeMoreMembers));
        GroupMemberBrowseActivity grid = openGrid(nextStarted(page), 2);
        // A plain member gets no delete button.
        assertEquals(View.GONE, grid.deleteButton.getVisibility());
        click(memberRow(grid, host).findViewById(R.id.buttonMsg));

        // From the reader's side, the chat header shows the group title and the host as the other
        // party.
        ChatGroup chat = openChat(nextStarted(grid), title, host);
        chat.messageToSend.setText("See you on Friday?");
        click(chat.btnSend);
        JSONObject sent = new JSONObject().put("group", pointer("bookGroup", groupId)).put("sender", pointer("_User", readerId));
        waitForServer("message saved", () -> find("chatGroup", sent).length() == 1);
        // The sent message is listed only after the refresh button is tapped.
        click(chat.refreshButton);
        waitFor("message shown", () -> chat.messageList.getAdapter().getCount() == 1);
        JSONObject message = find("chatGroup", sent).getJSONObject(0);
        assertEquals("See you on Friday?", message.getString("content"));
        assertEquals(hostId, message.getJSONObject("receiver").getString("objectId"));
        // A freshly sent message is not yet marked delievered.
        assertFalse(message.getBoolean("delievered"));

        as(host);
        // The copied intent keeps the group id and swaps sender and receiver, giving the manager's
        // side of the same chat.
        Intent reply = new Intent(chat.getIntent()).putExtra("senderObjectId", hostId).putExtra("receiverObjectId", readerId);
        ChatGroup managerChat = openChat(reply, title, name);
        waitFor("message", () -> managerChat.messageList.getAdapter().getCount() == 1);
        // getView builds the first row so that its labels can be read.
        View row = managerChat.messageList.getAdapter().getView(0, null, managerChat.messageList);
        assertEquals("See you on Friday?", text(row, R.id.lbl2));
        assertEquals(name, text(row, R.id.senderName));
        // Opening the chat as the receiver sets delievered on the server.
        waitForServer("delivered", () -> find("chatGroup", sent).getJSONObject(0).getBoolean("delievered"));
    }

    @Test
    public void theGroupChatsHeaderOpensTheGroupPage() throws Exception {
        String host = unique("host");
        String hostId = user(host);
        String title = unique("Club ");
        String groupId = group(hostId, title, 1);
        String name = unique("reader");
        String readerId = user(name);
        as(name);
        // No membership is seeded for the reader; the chat opens from the intent's ids alone.
        ChatGroup chat = openChat(withGroup(ChatGroup.class, groupId).putExtra("senderObjectId", readerId)
                .putExtra("receiverObjectId", hostId), title, host);
        // Tapping the header starts GroupMainActivity for the same group.
        click(chat.findViewById(R.id.auctionLayout));
        Intent page = nextStarted(chat);
        assertEquals(GroupMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(groupId, page.getStringExtra("groupId"));
    }

    private static GroupMemberBrowseActivity openGrid(Intent intent, int members) {
        GroupMemberBrowseActivity grid = start(GroupMemberBrowseActivity.class, intent);
        // The adapter may be null until loading finishes, so it is checked before its count.
        waitFor("members", () -> grid.mRecyclerView.getAdapter() != null
                && grid.mRecyclerView.getAdapter().getItemCount() == members);
        return grid;
    }

    /**
     * Returns the first row whose label begins with the name followed by a colon. The colon keeps
     * one name from matching a longer name that begins with it. Throws AssertionError when no row
     * matches.
     */
    private static View memberRow(GroupMemberBrowseActivity grid, String displayName) {
        for (int i = 0; i < grid.mRecyclerView.getAdapter().getItemCount(); i++) {
            View row = row(grid.mRecyclerView, i);
            if (text(row, R.id.bookTitle).startsWith(displayName + ":")) {
                return row;
            }
        }
        throw new AssertionError("no row for " + displayName);
    }

    private static ChatGroup openChat(Intent intent, String groupTitle, String opponent) {
        ChatGroup chat = start(ChatGroup.class, intent);
        // Returns only once the header shows both the group title and the expected other party.
        waitFor("chat header", () -> chat.auctionTitle.getText().toString().equals(groupTitle)
                && chat.opponentButton.getText().toString().equals(opponent));
        return chat;
    }
}

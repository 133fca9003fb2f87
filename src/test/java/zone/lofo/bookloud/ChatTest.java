/*
 * Robolectric tests of chat: a conversation about a book between two users, the inbox with group
 * chats and system notices, and a single notice screen. Each user acts from their own Parse
 * session, so a test logs one in, drives the screens, finishes them and logs out before the next.
 * Backend rows are created over REST with helpers for profiles and two-party ACLs, while
 * waitForChat and delivered poll the book's chat rows. Rows are read by rebuilding them from the
 * list adapter, so checks don't depend on what is on screen.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The chat tab and a chat about a book, each user from their own session (the Parse current user).
 */
public class ChatTest extends BackendTest {
    /**
     * Password for every user these tests create and log in.
     */
    static final String PW = "secret12";

    @Test
    public void twoUsersChatAboutABookFromTheirOwnSessions() throws Exception {
        String ann = unique("ann"), ben = unique("ben");
        String annId = createUser(ann, PW, profile("Ann " + ann));
        String benId = createUser(ben, PW, profile("Ben " + ben));
        String title = unique("Book ");
        // The book's manager is Ben, the receiver of Ann's first message.
        String bookId = rest("POST", "/classes/auction", new JSONObject().put("title", title)
                .put("manager", pointer("_User", benId))).getString("objectId");

        // Ann writes to the book's owner, as the book page's message button opens the chat
        logIn(ann, PW);
        ActivityController<Chat> annChat = openChat(bookId, annId, benId);
        waitFor("book title", () -> title.equals(text(annChat.get(), R.id.auctionTitle)));
        send(annChat.get(), "Is it still there?");
        JSONObject first = waitForChat(bookId, 1).getJSONObject(0);
        assertEquals(annId, first.getJSONObject("sender").getString("objectId"));
        // A new message is not yet delievered, and its ACL grants read and write to exactly the
        // two users.
        assertFalse(first.getBoolean("delievered"));
        JSONObject acl = first.getJSONObject("ACL");
        assertEquals(2, acl.length());
        for (String id : new String[]{annId, benId}) {
            assertTrue(acl.getJSONObject(id).getBoolean("read") && acl.getJSONObject(id).getBoolean("write"));
        }
        // Ann's chat screen is finished before the session changes to Ben.
        annChat.pause().stop().destroy();
        ParseUser.logOut();

        // Ben sees it in his inbox, unread, opens it and answers
        logIn(ben, PW);
        HomePage benHome = openInbox();
        ListView benInbox = benHome.findViewById(R.id.messageListUser);
        waitFor("Ben's inbox", () -> benInbox.getCount() == 1);
        View row = row(benInbox, 0);
        assertEquals("Ann " + ann, text(row, R.id.chatName));
        assertEquals(title, text(row, R.id.chatTitle));
        assertEquals("Is it still there?", text(row, R.id.chatMessage));
        // The unread marker is visible while Ben has not opened the message.
        assertEquals(View.VISIBLE, row.findViewById(R.id.chatUnread).getVisibility());

        benInbox.performItemClick(row, 0, 0);
        Intent opened = nextStarted(benHome);
        // The chat opened from the inbox names the reader, Ben, as sender.
        assertEquals(benId, opened.getStringExtra("senderObjectId"));
        ActivityController<Chat> benChat = Robolectric.buildActivity(Chat.class, opened).setup();
        ListView benMessages = benChat.get().findViewById(R.id.list);
        waitFor("Ann's message", () -> benMessages.getCount() == 1);
        View received = row(benMessages, 0);
        assertEquals("Is it still there?", text(received, R.id.lbl2));
        assertEquals("Ann " + ann, text(received, R.id.senderName));
        // Opening the chat marks Ann's message as delievered on the server.
        waitFor("marked read", () -> delivered(bookId, annId));

        send(benChat.get(), "Yes, come by");
        waitForChat(bookId, 2);
        benChat.pause().stop().destroy();
        // After Ben's chat closes, his inbox row must show his reply and hide the unread marker.
        waitFor("inbox refreshed", () -> "Yes, come by".equals(text(row(benInbox, 0), R.id.chatMessage)));
        assertEquals(View.INVISIBLE, row(benInbox, 0).findViewById(R.id.chatUnread).getVisibility());
        ParseUser.logOut();

        // Ann sees the answer in her inbox and in the conversation, oldest first
        logIn(ann, PW);
        HomePage annHome = openInbox();
        ListView annInbox = annHome.findViewById(R.id.messageListUser);
        waitFor("Ann's inbox", () -> annInbox.getCount() == 1);
        row = row(annInbox, 0);
        assertEquals("Ben " + ben, text(row, R.id.chatName));
        assertEquals("Yes, come by", text(row, R.id.chatMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.chatUnread).getVisibility());

        annInbox.performItemClick(row, 0, 0);
        Chat chat = start(Chat.class, nextStarted(annHome));
        ListView messages = chat.findViewById(R.id.list);
        waitFor("both messages", () -> messages.getCount() == 2);
        assertEquals("Is it still there?", text(row(messages, 0), R.id.lbl2));
        // Ann's own message is drawn without a senderName view; only the other user's rows carry a
        // name.
        assertNull(row(messages, 0).findViewById(R.id.senderName));
        assertEquals("Yes, come by", text(row(messages, 1), R.id.lbl2));
        assertEquals("Ben " + ben, text(row(messages, 1), R.id.senderName));
        waitFor("marked read", () -> delivered(bookId, benId));
    }

    @Test
    public void inboxListsSystemMessagesAndGroupChatsNewestFirstAndOpensThem() throws Exception {
        String me = unique("cat"), host = unique("hal");
        String meId = createUser(me, PW, profile("Cat " + me));
        String hostId = createUser(host, PW, profile("Hal " + host));
        String group = unique("Group ");
        String groupId = rest("POST", "/classes/bookGroup", new JSONObject().put("title", group)
                .put("manager", pointer("_User", hostId))).getString("objectId");
        // A group chat row from the host to this user, with an ACL for both.
        rest("POST", "/classes/chatGroup", new JSONObject().put("sender", pointer("_User", hostId))
                .put("receiver", pointer("_User", meId)).put("group", pointer("bookGroup", groupId))
                .put("content", "Welcome aboard").put("delievered", false).put("ACL", acl(hostId, meId)));
        // Two notices created in order; the later one must be listed first.
        String older = unique("Notice "), newer = unique("Notice ");
        rest("POST", "/classes/bookloudMsg", new JSONObject().put("title", older).put("description", "Old news"));
        String newerId = rest("POST", "/classes/bookloudMsg", new JSONObject().put("title", newer)
                .put("description", "Fresh news")).getString("objectId");

        logIn(me, PW);
        HomePage home = openInbox();
        ListView groups = home.findViewById(R.id.messageListGroup);
        waitFor("group chat", () -> groups.getCount() == 1);
        View row = row(groups, 0);
        assertEquals("Hal " + host, text(row, R.id.chatName));
        assertEquals(group, text(row, R.id.chatTitle));
        assertEquals("Welcome aboard", text(row, R.id.chatMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.chatUnread).getVisibility());
        groups.performItemClick(row, 0, 0);
        Intent opened = nextStarted(home);
        assertEquals(zone.lofo.bookloud.Group.ChatGroup.class.getName(), opened.getComponent().getClassName());
        assertEquals(groupId, opened.getStringExtra("groupId"));
        // The group chat opens with the signed-in user as sender and the host as receiver.
        assertEquals(meId, opened.getStringExtra("senderObjectId"));
        assertEquals(hostId, opened.getStringExtra("receiverObjectId"));

        ListView notices = home.findViewById(R.id.messageListBookloud);
        // Notice titles are matched in the chatName view, and both must be present before their
        // order is compared.
        waitFor("system messages", () -> position(notices, newer) >= 0 && position(notices, older) >= 0);
        int at = position(notices, newer);
        assertTrue(at < position(notices, older));
        assertEquals("Fresh news", text(row(notices, at), R.id.chatMessage));
        notices.performItemClick(row(notices, at), at, at);
        opened = nextStarted(home);
        assertEquals(BookloudMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newerId, opened.getStringExtra("bookloudMsgId"));
    }

    @Test
    public void aSystemMessageShowsItsTitleAndText() throws Exception {
        String user = unique("dan");
        createUser(user, PW, profile("Dan " + user));
        String title = unique("Notice ");
        String id = rest("POST", "/classes/bookloudMsg", new JSONObject().put("title", title)
                .put("description", "The shop opens on Monday")).getString("objectId");
        logIn(user, PW);

        Intent i = new Intent(RuntimeEnvironment.getApplication(), BookloudMessageActivity.class);
        i.putExtra("bookloudMsgId", id);
        BookloudMessageActivity screen = start(BookloudMessageActivity.class, i);
        waitFor("message", () -> title.equals(text(screen, R.id.msgTitle)));
        assertEquals("The shop opens on Monday", text(screen, R.id.msgDescription));
        // The notice screen must show an image even though this notice was created without one.
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.msgImage)).getDrawable());
    }

    /** The position of the row whose name is the given text, or -1. */
    static int position(ListView list, String name) {
        // Rebuilds each row through the adapter, so rows off screen are searched too; returns the
        // first match.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(text(row(list, i), R.id.chatName))) {
                return i;
            }
        }
        return -1;
    }

    static JSONObject profile(String displayName) throws Exception {
        // Each test user gets a display name, an accepted agreement and a fixed location.
        return new JSONObject().put("displayName", displayName).put("isAgreement", true)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.03).put("longitude", 121.56));
    }

    static JSONObject acl(String... userIds) throws Exception {
        // Each id gets read and write; a repeated id collapses into one key, so two distinct ids
        // give the two-entry ACL checked above.
        JSONObject acl = new JSONObject();
        for (String id : userIds) {
            acl.put(id, new JSONObject().put("read", true).put("write", true));
        }
        return acl;
    }

    static ActivityController<Chat> openChat(String bookId, String senderId, String receiverId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Chat.class);
        i.putExtra("auctionObjectId", bookId);
        i.putExtra("senderObjectId", senderId);
        i.putExtra("receiverObjectId", receiverId);
        // setup() takes the chat through create and resume, so it is live on return.
        return Robolectric.buildActivity(Chat.class, i).setup();
    }

    /** The home screen of the signed-in user, on its chat tab. */
    static HomePage openInbox() {
        // commit() writes the flag synchronously, before HomePage is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("introShown", true).commit();
        HomePage home = start(HomePage.class, new Intent());
        ViewGroup tabs = home.findViewById(R.id.ntb_horizontal);
        // The fourth child of the navigation bar is the chat tab.
        tabs.getChildAt(3).performClick();
        return home;
    }

    static void send(Chat chat, String message) {
        ((TextView) chat.findViewById(R.id.txt)).setText(message);
        chat.findViewById(R.id.btnSend).performClick();
        // Sending must clear the input field.
        assertEquals("", text(chat, R.id.txt));
    }

    static JSONArray waitForChat(String bookId, int count) throws Exception {
        JSONObject where = new JSONObject().put("auction", pointer("auction", bookId));
        // Waits for exactly count rows, then queries once more for the rows returned; a failed
        // query fails the test.
        waitFor(count + " messages saved", () -> {
            try {
                return find("chat", where).length() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return find("chat", where);
    }

    static boolean delivered(String bookId, String senderId) {
        try {
            JSONArray chats = find("chat", new JSONObject().put("auction", pointer("auction", bookId))
                    .put("sender", pointer("_User", senderId)));
            // True only when the sender has exactly one chat row for the book and it is marked
            // delievered.
            return chats.length() == 1 && chats.getJSONObject(0).getBoolean("delievered");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A row of a list as its adapter draws it. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view on each call.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        // Unlike BrowseTest.text, a missing view throws instead of returning null.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

/*
 * Hands push payloads to the app's push receiver the way the Parse SDK does: it broadcasts the
 * receive intent and drains the main looper. It then inspects the shadow NotificationManager and
 * the broadcasts the application has recorded. The first test gets a real push: it opens a chat,
 * inserts a chat row over REST, collects the push the backend issued through pushesTo and replays
 * it. The other tests build their payloads by hand. The background case first empties the shadow
 * ActivityManager's list of running processes.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/**
 * Pushes as Parse hands them to the receiver the manifest registers: each pushType shows its
 * notification or sends its refresh broadcast.
 */
public class PushTest extends BackendTest {

    @Test
    public void aChatPushWhileTheChatIsOpenRefreshesIt() throws Exception {
        String ann = unique("ann"), ben = unique("ben");
        String annId = createUser(ann, ChatTest.PW, ChatTest.profile("Ann " + ann));
        String benId = createUser(ben, ChatTest.PW, ChatTest.profile("Ben " + ben));
        String title = unique("Book ");
        String bookId = rest("POST", "/classes/auction", new JSONObject().put("title", title)
                .put("manager", pointer("_User", annId))).getString("objectId");
        logIn(ann, ChatTest.PW);
        ActivityController<Chat> chat = ChatTest.openChat(bookId, annId, benId);
        ListView messages = chat.get().findViewById(R.id.list);
        waitFor("the book", () -> title.equals(ChatTest.text(chat.get(), R.id.auctionTitle)));
        // The settle lets the chat's first load finish, so the empty count really means no
        // messages rather than a list still loading.
        settle(1000);
        assertEquals(0, messages.getCount());

        // Ben writes from his phone; the backend's push reaches Ann's app while it is open
        phoneOf(annId);
        // Inserting this chat row is what makes the backend send the push to the receiver, which
        // the next line waits for.
        rest("POST", "/classes/chat", new JSONObject().put("sender", pointer("_User", benId))
                .put("receiver", pointer("_User", annId)).put("auction", pointer("auction", bookId))
                .put("content", "Still free?").put("delievered", false));
        waitFor("the push to Ann", () -> pushesTo(annId).size() == 1);
        assertEquals("chat", pushesTo(annId).get(0).getString("pushType"));
        // The backend's own payload is replayed, so its pushType and fields are exactly what the
        // server produced.
        push(pushesTo(annId).get(0));
        // While the chat is open, the push must not notify; the list is expected to refresh and
        // show the message instead.
        assertEquals(0, notifications().size());
        waitFor("the new message", () -> messages.getCount() == 1);
        assertEquals("Still free?", ChatTest.text(ChatTest.row(messages, 0), R.id.lbl2));
    }

    @Test
    public void aChatPushWhileTheAppIsInTheBackgroundShowsANotification() throws Exception {
        // An empty list of running processes is how this test puts the app in the background.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        push(new JSONObject().put("alert", "Ben: Still free?").put("pushType", "chat"));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals(app().getString(R.string.PUSH_NEW_MSG), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // In the background, the chat push only notifies and sends no chat refresh broadcast.
        assertTrue(refreshes(MyCustomReceiver.REFRESHCHAT_ACTION).isEmpty());
    }

    @Test
    public void bookAndGroupPushesSendTheirRefreshBroadcasts() throws Exception {
        // Three pushes are sent in order. The test expects borrowed to map to "bookBorrowed" and
        // given to "bookGiven" on the book action, and the group join to go out on its own action.
        // None of them notifies.
        push(new JSONObject().put("alert", "Your book was borrowed").put("pushType", "borrowed"));
        push(new JSONObject().put("alert", "Your book was given").put("pushType", "given"));
        push(new JSONObject().put("alert", "Someone asked to join your group.").put("pushType", "bookGroupJoin"));

        List<Intent> books = refreshes(MyCustomReceiver.REFRESHBOOK_ACTION);
        assertEquals(2, books.size());
        assertEquals("bookBorrowed", books.get(0).getStringExtra("type"));
        assertEquals("bookGiven", books.get(1).getStringExtra("type"));
        List<Intent> groups = refreshes(MyCustomReceiver.REFRESHGROUPREQUEST_ACTION);
        assertEquals(1, groups.size());
        assertEquals("bookGroupJoin", groups.get(0).getStringExtra("type"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void aFoundNotificationShowsTheStoreInItsTitle() throws Exception {
        // Here the alert is a localisation object rather than a string. The title is expected to
        // be the owner-notification text, then " - ", then the first loc-arg.
        push(new JSONObject().put("title", "foundNotification")
                .put("alert", new JSONObject().put("loc-key", "FOUND").put("loc-args", new JSONArray().put("Corner Books"))));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals(app().getString(R.string.PUSH_OWNER_NOTIFICATION) + " - Corner Books",
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A push as the Parse SDK broadcasts it to the app's push receiver. */
    static void push(JSONObject data) {
        // The push arrives under the action the Parse SDK uses. setPackage keeps the broadcast
        // inside this app, and the payload travels as a JSON string under "com.parse.Data".
        Intent intent = new Intent("com.parse.push.intent.RECEIVE");
        intent.setPackage(app().getPackageName());
        intent.putExtra("com.parse.Data", data.toString());
        app().sendBroadcast(intent);
        // Draining the main looper runs the receiver before push returns, so callers can assert on
        // notifications and broadcasts right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Keeps only the recorded broadcasts with this action, in the order they were sent. The
     * pushes' own receive intents are dropped because their action differs.
     */
    static List<Intent> refreshes(String action) {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                sent.add(i);
            }
        }
        return sent;
    }
}

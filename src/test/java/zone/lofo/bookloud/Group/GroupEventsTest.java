/*
 * Tests group news and events end to end, from the group page to the rows on the server. The
 * manager creates news and an event; each create screen is walked through its refusal dialogs, the
 * saved row is fetched back, the result is handed to the page so the new row shows, and the row is
 * then deleted through its delete button and a confirmation. The event page is opened through
 * openEvent, which waits until the attendees have loaded. In these event-page tests, a member
 * marks coming, shares for points and then marks not coming, and the manager is refused when
 * declining and is recorded once. Server changes that the UI does not wait for are polled with
 * waitForServer.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import zone.lofo.bookloud.R;

/** News and events posted and deleted by the manager; an event's page: who comes, sharing it. */
public class GroupEventsTest extends GroupTestBase {

    @Test
    public void theManagerPostsNewsAndDeletesIt() throws Exception {
        String host = unique("host");
        String groupId = group(user(host), unique("Club "), 1);
        as(host);
        GroupMainActivity page = openGroup(groupId);
        // The intent captured here is used both to start the create screen and to route its result
        // back to the page.
        click(page.buttonCreateNews);
        Intent create = nextStarted(page);
        CreateBookGroupNewsActivity screen = start(CreateBookGroupNewsActivity.class, create);
        // An empty news form is refused with the missing-title dialog.
        click(screen.findViewById(R.id.buttonCreateNewsDone));
        assertEquals(screen.getString(R.string.err_no_news_title), dialog().getContentText());

        String title = unique("Meeting moved ");
        screen.newsName.setText(title);
        screen.newsDescription.setText("To Saturday");
        click(screen.findViewById(R.id.buttonCreateNewsDone));
        waitFor("saved", screen::isFinishing);
        JSONArray news = find("bookGroupNews", new JSONObject().put("title", title));
        // The saved news points at the group whose page it was created from.
        assertEquals(groupId, news.getJSONObject(0).getJSONObject("bookGroup").getString("objectId"));

        // Delivering the create screen's result makes the page reload its news list, so the new
        // item is row 0.
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("news shown", () -> text(row(page.newsRecyclerView, 0), R.id.newstitle).equals(title));
        click(row(page.newsRecyclerView, 0).findViewById(R.id.deleteButton));
        // The delete dialog must be accepted before the server row is removed.
        confirm();
        waitForServer("news deleted", () -> find("bookGroupNews", new JSONObject().put("title", title)).length() == 0);
    }

    @Test
    public void theManagerCreatesAnEventOnlyWithAComingDateAndTimeAndDeletesIt() throws Exception {
        String host = unique("host");
        String groupId = group(user(host), unique("Club "), 1);
        as(host);
        GroupMainActivity page = openGroup(groupId);
        click(page.buttonCreateEvent);
        Intent create = nextStarted(page);
        CreateBookGroupEventActivity screen = start(CreateBookGroupEventActivity.class, create);
        String title = unique("Reading night ");
        screen.eventName.setText(title);
        screen.eventLocation.setText("Cafe");
        // With a title and location but no date chosen, the first refusal is for the date.
        assertRefused(screen, R.string.err_no_event_date);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A past date is picked on purpose, so that the time check is reached and then the
        // past-time check refuses it.
        screen.eventDatePicker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertRefused(screen, R.string.err_no_event_time);
        screen.eventTimePicker.setHour(19);
        screen.eventTimePicker.setMinute(30);
        // Yesterday at 19:30 lies in the past, so the refusal is err_event_time_before.
        assertRefused(screen, R.string.err_event_time_before);

        // Yesterday's year plus two, on the 15th of June, always lies ahead of the current time,
        // whatever day the test runs.
        int nextYear = yesterday.get(Calendar.YEAR) + 2;
        screen.eventDatePicker.updateDate(nextYear, Calendar.JUNE, 15);
        // Fees are typed as text and stored as the number 150.
        screen.eventFees.setText("150");
        click(screen.findViewById(R.id.buttonCreateEventDone));
        waitFor("saved", screen::isFinishing);
        JSONObject event = find("bookEvent", new JSONObject().put("eventTitle", title)).getJSONObject(0);
        assertEquals(150, event.getInt("eventFees"));
        // Only the date part of the stored ISO time is compared with the picked date.
        assertTrue(event.getJSONObject("eventTime").getString("iso").startsWith(nextYear + "-06-15"));

        shadowOf(page).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("event shown", () -> text(row(page.eventRecyclerView, 0), R.id.eventtitle).equals(title));
        click(row(page.eventRecyclerView, 0).findViewById(R.id.deleteButton));
        confirm();
        waitForServer("event deleted", () -> find("bookEvent", new JSONObject().put("eventTitle", title)).length() == 0);

        // its page, opened from a link shared before, finds no event: the buttons do nothing
        ActivityController<GroupEventPageActivity> gone = Robolectric.buildActivity(GroupEventPageActivity.class,
                new Intent().putExtra("bookEventId", event.getString("objectId"))).setup();
        // The wait gives the page's lookup of the deleted event time to return before the buttons
        // are tapped.
        settle(1000);
        click(gone.get().buttonEventComing);
        click(gone.get().findViewById(R.id.buttonShareEvent));
        // Neither the coming tap nor the share tap started another screen.
        assertNull(nextStarted(gone.get()));
        // The controller is taken through pause, stop and destroy so that this page's lifecycle
        // ends.
        gone.pause().stop().destroy();
    }

    @Test
    public void aMemberComesThenNotAndSharesTheEventForPoints() throws Exception {
        // A group of two: the host plus the reader added below.
        String groupId = group(user(unique("host")), unique("Club "), 2);
        String name = unique("reader");
        String readerId = user(name);
        membership(readerId, groupId, "active");
        String eventId = event(groupId, "Reading night", 7);
        as(name);
        GroupMainActivity page = openGroup(groupId);
        // The member waits on the page until row 0 shows the seeded event.
        waitFor("event", () -> text(row(page.eventRecyclerView, 0), R.id.eventtitle).equals("Reading night"));
        // Tapping the event row opens its page with bookEventId set.
        click(row(page.eventRecyclerView, 0));
        Intent open = nextStarted(page);
        assertEquals(eventId, open.getStringExtra("bookEventId"));

        // Before the reader answers, the list holds one attendee; tapping coming makes it two at
        // once.
        ActivityController<GroupEventPageActivity> first = openEvent(open, 1);
        click(first.get().buttonEventComing);
        assertEquals(2, first.get().memberRecylerView.getAdapter().getItemCount());
        // The page is destroyed before the server check; the reader's bookEventUser row is then
        // looked up by event and user pointers.
        first.pause().stop().destroy();
        JSONObject me = new JSONObject().put("event", pointer("bookEvent", eventId)).put("user", pointer("_User", readerId));
        waitForServer("coming", () -> find("bookEventUser", me).length() == 1);

        // Reopening expects two attendees, which shows the coming choice was loaded back from the
        // server.
        ActivityController<GroupEventPageActivity> second = openEvent(open, 2);
        GroupEventPageActivity screen = second.get();
        click(screen.findViewById(R.id.buttonShareEvent));
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser returns RESULT_OK with no data, and the page answers with a dialog
        // congratulating the reader on 3 points.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.congrats_earned_share_event, 3), dialog().getContentText());
        JSONObject points = new JSONObject().put("event", pointer("bookEvent", eventId)).put("user", pointer("_User", readerId));
        // A bookTransaction row for this event and reader records the points.
        waitForServer("points", () -> find("bookTransaction", points).length() == 1);
        assertEquals(3, find("bookTransaction", points).getJSONObject(0).getInt("points"));

        // Not coming takes the reader off the list on screen at once, back to one attendee.
        click(screen.buttonEventNotComing);
        assertEquals(1, screen.memberRecylerView.getAdapter().getItemCount());
        second.pause().stop().destroy();
        waitForServer("not coming", () -> find("bookEventUser", me).length() == 0);
    }

    @Test
    public void theManagerMustComeAndIsRecordedOnce() throws Exception {
        String host = unique("host");
        String hostId = user(host);
        String eventId = event(group(hostId, unique("Club "), 1), "Reading night", 7);
        as(host);
        // The manager opens the event page directly, with only bookEventId set.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupEventPageActivity.class).putExtra("bookEventId", eventId);
        ActivityController<GroupEventPageActivity> first = openEvent(open, 1);
        // Declining is refused for the manager with err_leader_must_come.
        click(first.get().buttonEventNotComing);
        assertEquals(first.get().getString(R.string.err_leader_must_come), dialog().getContentText());
        first.pause().stop().destroy();
        JSONObject hostComes = new JSONObject().put("event", pointer("bookEvent", eventId)).put("user", pointer("_User", hostId));
        // Merely opening the page saved a coming row for the manager.
        waitForServer("coming", () -> find("bookEventUser", hostComes).length() == 1);

        // a second visit finds the manager's row and saves no other
        openEvent(open, 1).pause().stop().destroy();
        // The wait gives any save from the second visit time to land before the rows are counted.
        settle(1500);
        assertEquals(1, find("bookEventUser", hostComes).length());
    }

    /**
     * Builds and sets up the event page from the given intent, then returns the controller so that
     * the caller can end the page's lifecycle. It returns only when three things hold: the title
     * is shown, one of the two buttons is white, and the list has the expected number of
     * attendees.
     */
    private static ActivityController<GroupEventPageActivity> openEvent(Intent intent, int attendees) {
        ActivityController<GroupEventPageActivity> controller = Robolectric.buildActivity(GroupEventPageActivity.class, intent).setup();
        GroupEventPageActivity screen = controller.get();
        // the coming / not coming buttons are coloured once the attendees have loaded
        waitFor("attendees", () -> screen.eventName.getText().toString().equals("Reading night")
                && (screen.buttonEventComing.getCurrentTextColor() == Color.WHITE
                || screen.buttonEventNotComing.getCurrentTextColor() == Color.WHITE)
                && screen.memberRecylerView.getAdapter().getItemCount() == attendees);
        return controller;
    }

    /**
     * Taps done and expects the dialog for the given string resource; a run of calls steps through
     * the event form's checks in order.
     */
    private static void assertRefused(CreateBookGroupEventActivity screen, int message) {
        click(screen.findViewById(R.id.buttonCreateEventDone));
        assertEquals(screen.getString(message), dialog().getContentText());
    }
}

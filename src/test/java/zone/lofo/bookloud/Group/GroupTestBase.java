package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;
import zone.lofo.bookloud.BackendTest;

/** What the group tests share: users, groups and memberships made on the server, and dialogs. */
abstract class GroupTestBase extends BackendTest {
    static final String PASSWORD = "secret12";

    /** A signed-up user who accepted the agreement and set a location; returns its objectId. */
    static String user(String username) throws Exception {
        return createUser(username, PASSWORD, new JSONObject().put("displayName", username)
                .put("isAgreement", true)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.03).put("longitude", 121.56)));
    }

    /** Switches this device's session to the given user. */
    static ParseUser as(String username) throws Exception {
        ParseUser.logOut();
        return logIn(username, PASSWORD);
    }

    static String group(String managerId, String title, int numMember) throws Exception {
        return rest("POST", "/classes/bookGroup", new JSONObject().put("title", title).put("description", "We read.")
                .put("location", "Library").put("numMember", numMember)
                .put("manager", pointer("_User", managerId))).getString("objectId");
    }

    /** A bookGroupUser row with the access the app gives it: the user's, written also by the manager. */
    static String membership(String userId, String groupId, String status) throws Exception {
        String managerId = get("bookGroup", groupId).getJSONObject("manager").getString("objectId");
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true))
                .put(userId, new JSONObject().put("read", true).put("write", true))
                .put(managerId, new JSONObject().put("write", true));
        return rest("POST", "/classes/bookGroupUser", new JSONObject().put("user", pointer("_User", userId))
                .put("bookGroup", pointer("bookGroup", groupId)).put("status", status).put("ACL", acl)).getString("objectId");
    }

    static JSONObject get(String className, String id) throws Exception {
        return rest("GET", ("_User".equals(className) ? "/users/" : "/classes/" + className + "/") + id, null);
    }

    static Intent withGroup(Class<?> screen, String groupId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("groupId", groupId);
    }

    /** The group page once its members have loaded. */
    static GroupMainActivity openGroup(String groupId) {
        GroupMainActivity page = start(GroupMainActivity.class, withGroup(GroupMainActivity.class, groupId));
        waitFor("group members", () -> page.headerGroupMembers.getText().toString().contains("("));
        return page;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits (running the looper) until what the server holds passes the check. */
    static void waitForServer(String what, Check check) {
        waitFor(what, () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        click(dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
    }

    /** A tap; the looper runs after it, since ButterKnife takes further taps only once it has. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position of a list, laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** A bookEvent of the group, inDays from now. */
    static String event(String groupId, String title, int inDays) throws Exception {
        String when = Instant.now().plus(Duration.ofDays(inDays)).truncatedTo(ChronoUnit.SECONDS).toString();
        return rest("POST", "/classes/bookEvent", new JSONObject().put("eventTitle", title).put("eventLocation", "Cafe")
                .put("eventTime", new JSONObject().put("__type", "Date").put("iso", when))
                .put("bookGroup", pointer("bookGroup", groupId)).put("deleted", false)).getString("objectId");
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}

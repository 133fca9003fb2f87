/*
 * Checks the group-size quota that GroupMainActivity enforces when a manager opens one of their
 * groups. Each test seeds hosted groups and user counters on the server, then reads the SweetAlert
 * dialogs the page shows. waitForDialog polls the latest dialog by title, and waitForServer polls
 * the user row, because the counter writes are asynchronous.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import zone.lofo.bookloud.R;

/** The group-size quota on the manager's page: a warning per visit above it, the lock after 10, a subscription lifting it. */
public class GroupQuotaTest extends GroupTestBase {

    @Test
    public void aManagerAboveTheQuotaIsWarnedOnce() throws Exception {
        String host = unique("host");
        String hostId = user(host);
        String groupId = group(hostId, unique("Club "), 1);
        // A second hosted group of 8 beside the first of 1: 9 in all, the first argument the
        // warning text is expected to be formatted with.
        group(hostId, unique("Big club "), 8);
        as(host);
        GroupMainActivity page = openGroup(groupId);
        waitForDialog(page.getString(R.string.warning_incremented));
        assertEquals(page.getString(R.string.warning_incremented_msg, 9, 5, 1), dialog().getContentText());
        // The first warning raises the stored count from unset to 1.
        waitForServer("warning counted", () -> get("_User", hostId).optInt("numGroupSizeWarning") == 1);
    }

    @Test
    public void afterTenWarningsTheManagerIsLockedOut() throws Exception {
        String host = unique("host");
        // Starts the user at 10 warnings, the count at which the page is expected to lock.
        String hostId = createUser(host, PASSWORD, new JSONObject().put("isAgreement", true).put("numGroupSizeWarning", 10));
        String groupId = group(hostId, unique("Club "), 1);
        group(hostId, unique("Big club "), 8);
        as(host);
        GroupMainActivity page = openGroup(groupId);
        waitForDialog(page.getString(R.string.warning_passed));

        click(page.actionButton);
        assertEquals(page.getString(R.string.group_locked_msg), dialog().getContentText());
        click(page.buttonCreateEvent);
        assertEquals(page.getString(R.string.group_locked), dialog().getTitleText());
        click(page.buttonReviewMembers);
        assertEquals(page.getString(R.string.group_locked), dialog().getTitleText());
        // None of the three locked taps starts a screen, and the count stays at 10.
        assertNull(nextStarted(page));
        assertEquals(10, get("_User", hostId).getInt("numGroupSizeWarning"));
    }

    @Test
    public void aSubscriptionRaisesTheQuotaAndClearsTheWarnings() throws Exception {
        String host = unique("host");
        String hostId = createUser(host, PASSWORD, new JSONObject().put("isAgreement", true).put("numGroupSizeWarning", 3));
        String groupId = group(hostId, unique("Club "), 1);
        group(hostId, unique("Big club "), 8);
        rest("POST", "/classes/groupMemberQuota", new JSONObject().put("codeEntered", pointer("_User", hostId))
                .put("type", "subscription").put("amount", 20).put("status", "active"));
        as(host);
        GroupMainActivity page = openGroup(groupId);
        waitForDialog(page.getString(R.string.warning_reseted));
        // optInt defaults to -1 here so that a missing numGroupSizeWarning does not pass as a
        // reset to 0.
        waitForServer("quota and warnings", () -> get("_User", hostId).optInt("numGroupMemberQuota") == 20
                && get("_User", hostId).optInt("numGroupSizeWarning", -1) == 0);
    }

    private static void waitForDialog(String title) {
        // Checks the type before the cast, since the latest dialog may be another kind or null.
        waitFor(title, () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && title.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
    }
}

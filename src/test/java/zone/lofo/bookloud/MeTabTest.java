/*
 * Checks the Me tab for a signed-in member with preset counters and three friendQuota records. It
 * reads the stat, quota and name fields once the tab has loaded, then waits until the server holds
 * the shown referral code and quota. Last, it taps the referral row, which should open a share
 * chooser, and the goodies shop button.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import zone.lofo.bookloud.Fragments.FragmentMe;

/** The Me tab: my stats, my referral code and friend quota, sharing the code, the goodies shop. */
public class MeTabTest extends MeAreaTest {

    /**
     * Reads a TextView by id under the tab root; a view with that id that is not a TextView fails
     * with a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsStatsQuotaAndSharesANewReferralCode() throws Exception {
        String me = unique("me");
        String meId = member(me, new JSONObject().put("numUpload", 4).put("numLend", 1).put("numBorrow", 2)
                .put("numReceive", 3).put("numPoints", 25));
        String otherId = member(unique("ref"), null);
        // The test expects these three records, a referral, an active subscription and an expired
        // subscription, to add up to a shown quota of 11.
        JSONObject[] quotas = {
                new JSONObject().put("type", "referral").put("amount", 3).put("codeEntered", pointer("_User", meId))
                        .put("codeOwner", pointer("_User", otherId)),
                new JSONObject().put("type", "subscription").put("amount", 5).put("codeOwner", pointer("_User", meId)),
                new JSONObject().put("type", "subscription").put("amount", 10).put("status", "expired")
                        .put("codeOwner", pointer("_User", meId))};
        for (JSONObject quota : quotas) {
            rest("POST", "/classes/friendQuota", quota);
        }
        signIn(me);
        HomePage home = home();
        View tab = fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class).getView();

        // The tab fills itself after it is shown, so the first two fields are polled before the
        // remaining ones are read directly.
        waitFor("stats", () -> text(tab, R.id.points).equals("25") && text(tab, R.id.friendQuota).equals("11"));
        assertEquals("4", text(tab, R.id.myBooks));
        assertEquals("1", text(tab, R.id.myLend));
        assertEquals("2", text(tab, R.id.myBorrow));
        // numGive was never set on the member, so the tab shows 0 for it.
        assertEquals("0", text(tab, R.id.myGive));
        assertEquals("3", text(tab, R.id.myReceive));
        assertEquals(me + str(R.string.s_library), text(tab, R.id.displayName));
        String code = text(tab, R.id.myReferralCode);
        // The member was created without a code, so a new 5-character code is expected here.
        assertEquals(5, code.length());
        // The code shown must also be written back to the user record, along with the quota total,
        // which may happen after the screen updates.
        waitFor("code and quota saved", () -> code.equals(get("_User", meId).optString("referralCode"))
                && get("_User", meId).optInt("numFriendQuota") == 11);

        tap(tab.findViewById(R.id.rowReferral));
        // ACTION_CHOOSER wraps the real send intent in EXTRA_INTENT, so the shared text is read
        // from that inner intent.
        Intent share = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.my_referral_code_is, code), sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(tab.findViewById(R.id.buttonGoodiesShop));
        assertEquals(VirtualShopActivity2.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}

/*
 * Drives the public profile screens of other readers and of stores against the live backend. Each
 * test seeds users, listings, transactions or friend rows over REST and signs in as the viewer. It
 * then starts the profile activity with the profiled user's objectId and polls both the screen and
 * the backend tables until the expected state shows up. The local helpers build that launch
 * intent, read which drawable resource an ImageView shows, and record point-bearing deals. Friend
 * state is read only from the add-friend button's icon, so every friend test waits for that icon
 * before it taps.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.like.LikeButton;
import com.parse.ParseFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import zone.lofo.bookloud.Fragments.MePublicProfile;

/** Other readers' and stores' public profiles: contacts, points, rating, friending, listings. */
public class ProfileTest extends MeAreaTest {

    /**
     * Both profile activities here are launched the same way, with the profiled user's objectId in
     * the "managerObjectId" extra.
     */
    private static <T extends Activity> T profile(Class<T> type, String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("managerObjectId", userId);
        return start(type, intent);
    }

    /**
     * Robolectric's shadow reports the resource id the drawable was created from. A view with no
     * drawable yet gives 0, so a poll on an icon that has not loaded compares unequal instead of
     * throwing.
     */
    private static int icon(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each deal gets its own fresh listing owned by the opponent, so no two transaction rows point
     * at the same auction row.
     */
    private static void deal(String userId, String type, int points, String opponentId) throws Exception {
        String bookId = book(opponentId, unique("Deal "), null);
        rest("POST", "/classes/bookTransaction", new JSONObject().put("type", type).put("points", points)
                .put("user", pointer("_User", userId)).put("opponent", pointer("_User", opponentId))
                .put("book", pointer("auction", bookId)));
    }

    /**
     * This body serves as the friendList query filter for a user's friends. With a "friend"
     * pointer added, it also serves as a new row.
     */
    private static JSONObject friendsOf(String userId) throws Exception {
        return new JSONObject().put("person", pointer("_User", userId));
    }

    @Test
    public void memberProfileShowsContactsByPrivacyPointsAndTakesAFirstRating() throws Exception {
        String me = unique("rd");
        String meId = member(me, null);
        String other = unique("pub");
        String otherId = member(other, new JSONObject().put("description", "Poetry and maps.")
                .put("loginType", "phone").put("email", other + "@example.com").put("emailSetting", true)
                .put("countryCode", "886").put("phone", "911111111").put("phoneSetting", false)
                .put("friendIntent", "dnd"));
        // The test expects 120 points: the lend of 20 plus the give of 100, both recorded under
        // the profiled user. The borrow of -10 is recorded under the viewer, so it does not enter
        // that sum.
        deal(otherId, "lend", 20, meId);
        deal(otherId, "give", 100, meId);
        deal(meId, "borrow", -10, otherId);
        signIn(me);

        MePublicProfile page = profile(MePublicProfile.class, otherId);
        // A points value is used as the sign that the profile has finished loading, before the
        // other fields are read.
        waitFor("points", () -> text(page, R.id.valuePoints).equals("120"));
        assertEquals(other, text(page, R.id.valuePerson));
        assertEquals("Poetry and maps.", text(page, R.id.userDescription));
        assertEquals(other + "@example.com", text(page, R.id.valueEmail));
        // The phone is expected blank because phoneSetting is false, while the email shows because
        // emailSetting is true.
        assertEquals("", text(page, R.id.valuePhone));
        assertEquals(str(R.string.intentDND), text(page, R.id.valueIntent));
        // The address is expected cut short and ending in asterisks, not shown in full.
        assertEquals("Zhongshan Rd***", text(page, R.id.valueAddress));

        LikeButton like = page.findViewById(R.id.buttonLike);
        // The like button is tapped only once it is enabled. The header must still read as the
        // prompt for a first rating.
        waitFor("rating open", like::isEnabled);
        assertEquals(str(R.string.rateThisUser), text(page, R.id.headerReview));
        tap(like);
        assertEquals("1", text(page, R.id.numLikes));
        // The review row is checked only after the screen is left, and the test polls for it
        // rather than asserting at once.
        page.onBackPressed();
        JSONObject mine = new JSONObject().put("reviewer", pointer("_User", meId)).put("reviewee", pointer("_User", otherId));
        // Exactly one review is expected for this reviewer and reviewee pair, with its "up" count
        // set to 1.
        waitFor("review saved", () -> rows("userReview", mine).length() == 1);
        assertEquals(1, rows("userReview", mine).getJSONObject(0).getInt("up"));
    }

    @Test
    public void friendIsAddedAndRemovedWithinTheQuota() throws Exception {
        String me = unique("fa");
        String meId = member(me, null);
        String otherId = member(unique("fb"), null);
        signIn(me);

        MePublicProfile page = profile(MePublicProfile.class, otherId);
        // The friend state loads asynchronously; tapping before the add icon appears could act on
        // a state that is not yet known.
        waitFor("friend state", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_add);
        tap(page.findViewById(R.id.buttonAddFriend));
        waitFor("added", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_minus);
        assertEquals(str(R.string.friend_added), ShadowToast.getTextOfLatestToast());
        JSONObject mine = friendsOf(meId);
        assertEquals(otherId, rows("friendList", mine).getJSONObject(0).getJSONObject("friend").getString("objectId"));

        // The same button toggles, so a second tap while the minus icon shows removes the friend
        // row.
        tap(page.findViewById(R.id.buttonAddFriend));
        waitFor("removed", () -> rows("friendList", mine).length() == 0);
        assertEquals(str(R.string.friend_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void friendBeyondTheQuotaIsRefused() throws Exception {
        String me = unique("fq");
        String meId = member(me, null);
        // These three existing friendList rows fill the quota that the refusal message reports as
        // 3.
        for (int i = 0; i < 3; i++) {
            rest("POST", "/classes/friendList", friendsOf(meId).put("friend", pointer("_User", member(unique("fr"), null))));
        }
        String otherId = member(unique("fx"), null);
        signIn(me);

        MePublicProfile page = profile(MePublicProfile.class, otherId);
        waitFor("friend state", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_add);
        tap(page.findViewById(R.id.buttonAddFriend));
        waitFor("refusal", () -> alert() != null);
        assertEquals(str(R.string.err_friend_over_3, 3), alert().getContentText());
        // Confirming the refusal dialog is expected to open VirtualShopActivity2.
        confirm(alert());
        assertEquals(VirtualShopActivity2.class.getName(), nextStarted(page).getComponent().getClassName());
        // The settle gives any stray write time to land before the test checks that no fourth
        // friend row was saved.
        settle(500);
        assertEquals(3, rows("friendList", friendsOf(meId)).length());
    }

    @Test
    public void storeProfileShowsItsDetailsAndBookCountAndRemembersANewFriend() throws Exception {
        String me = unique("cu");
        String meId = member(me, null);
        // With rentalInStore true and forSale false, the first checkbox is expected checked and
        // the third unchecked.
        String details = rest("POST", "/classes/storeObject", new JSONObject().put("rentalInStore", true)
                .put("forSale", false).put("rules", "No food near the books.")).getString("objectId");
        String store = unique("st");
        String storeId = member(store, new JSONObject().put("userType", "store").put("contactPersonEmail", "desk@shop.example")
                .put("contactPersonPhone", "02-1234-5678").put("storeDetails", pointer("storeObject", details)));
        // Four listings are seeded but the count shown must be 2: the one marked deleted and the
        // private one are left out.
        book(storeId, unique("One "), null);
        book(storeId, unique("Two "), null);
        book(storeId, unique("Gone "), new JSONObject().put("deleted", true));
        book(storeId, unique("Own "), new JSONObject().put("isPrivate", true));
        signIn(me);

        StorePublicProfileActivity page = profile(StorePublicProfileActivity.class, storeId);
        waitFor("book count", () -> text(page, R.id.valueNumBooks).equals("2"));
        waitFor("store details", () -> text(page, R.id.valueRemarks).equals("No food near the books."));
        assertEquals(store, text(page, R.id.valueStoreName));
        assertEquals("Zhongshan Rd 12", text(page, R.id.valueStoreAddress));
        assertEquals("desk@shop.example", text(page, R.id.valueEmail));
        assertEquals("02-1234-5678", text(page, R.id.valuePhone));
        assertEquals(R.drawable.box_checked, icon(page, R.id.checkkbox1));
        assertEquals(R.drawable.box_unchecked, icon(page, R.id.checkkbox3));

        waitFor("friend state", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_add);
        tap(page.findViewById(R.id.buttonAddFriend));
        waitFor("added", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_minus);
        assertEquals(str(R.string.store_added), ShadowToast.getTextOfLatestToast());
        JSONObject mine = friendsOf(meId);
        assertEquals(1, rows("friendList", mine).length());
        tap(page.findViewById(R.id.buttonAddFriend));
        // The server row goes first, then the icon, because the test does not assume the two
        // updates arrive in either order.
        waitFor("removed on the server", () -> rows("friendList", mine).length() == 0);
        waitFor("add icon again", () -> icon(page, R.id.buttonAddFriend) == R.drawable.friend_add);
    }

    @Test
    public void profilePictureAndAllListingsOpenFromTheProfile() throws Exception {
        String me = unique("pp");
        member(me, null);
        String otherId = member(unique("pq"), null);
        signIn(me);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An in-memory 16 by 16 PNG is encoded here. save() uploads it synchronously, so getName
        // and getUrl are filled for the Parse File JSON below.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile picture = new ParseFile("face.png", png.toByteArray());
        picture.save();
        rest("PUT", "/users/" + otherId, new JSONObject().put("imageFile",
                new JSONObject().put("__type", "File").put("name", picture.getName()).put("url", picture.getUrl())));

        MePublicProfile page = profile(MePublicProfile.class, otherId);
        // The profiled user has no deals, so "0" points marks the page as loaded.
        waitFor("profile", () -> text(page, R.id.valuePoints).equals("0"));
        tap(page.findViewById(R.id.profileImage));
        Intent started = nextStarted(page);
        assertEquals(otherId, started.getStringExtra("userObjectId"));
        // The picture screen is started from the exact intent the tap produced, so it receives the
        // same "userObjectId".
        ProfilePictureActivity full = start(ProfilePictureActivity.class, started);
        ImageView shown = full.findViewById(R.id.profilePicture);
        waitFor("the picture", () -> shown.getDrawable() != null);

        tap(page.findViewById(R.id.buttonAllListings));
        Intent listings = nextStarted(page);
        assertEquals(SearchableActivity.class.getName(), listings.getComponent().getClassName());
        // The all-listings button hands the profiled user's id to the search screen under the
        // "storeObjectId" key.
        assertEquals(otherId, listings.getStringExtra("storeObjectId"));
    }
}

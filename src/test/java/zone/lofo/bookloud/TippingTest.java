/*
 * Exercises TippingActivity, where a signed-in user tips a book's store and the team in cash and
 * in catalog gifts, then sends a thank-you note. Before each test: a tipper, a store with a
 * display name, an auction managed by the store, and a gift priced 5 with 3 in stock; the tipper
 * is then logged in. After each test, the gift is deleted. tips seeds a paid money payment that
 * counts toward the balance, and balance reads it back through the currentUserTips cloud function.
 * Tests check checkout fully paid from tips, a shortfall routed to PaymentActivity, a refused
 * empty checkout and a posted note.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Tipping a store and the team in cash and gifts, the thank-you note and the payment page. */
public class TippingTest extends BackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String tipper;
    private String store;
    private String auction;
    private String gift;
    private String giftTitle;

    @Before
    public void twoUsersAndACatalog() throws Exception {
        String name = unique("tipper");
        tipper = createUser(name, "pw-tip", null);
        store = createUser(unique("store"), "pw-store", new JSONObject().put("displayName", unique("Shop ")));
        auction = rest("POST", "/classes/auction", new JSONObject().put("title", unique("book"))
                .put("manager", pointer("_User", store))).getString("objectId");
        giftTitle = unique("Bookmark ");
        // Taking the clock modulo 1000000000 keeps the value below Integer.MAX_VALUE (2147483647),
        // so the int cast and negation cannot overflow; each run gets a different index.
        gift = rest("POST", "/classes/catalog", new JSONObject().put("title_en", giftTitle).put("price", 5)
                .put("availQuantity", 3).put("index", -(int) (System.currentTimeMillis() % 1000000000)))
                .getString("objectId");
        logIn(name, "pw-tip");
    }

    @After
    public void removeCatalogItem() throws Exception {
        settle(100); // lets the click debouncer re-enable clicks for later tests
        rest("DELETE", "/classes/catalog/" + gift, null);
    }

    @Test
    public void cashAndGiftsToTheStoreAndTeamArePaidFromTips() throws Exception {
        tips(tipper, 100);
        // The store's book, with 100 of tips seeded, so the tips label must read "($100.0)".
        TippingActivity tipping = open(true, "($100.0)");
        type(tipping, R.id.lofoCashPrice, "10");
        type(tipping, R.id.storeCashPrice, "20");

        tipping.findViewById(R.id.storeGiftButton).performClick();
        // The intent is copied through a Parcel so the gift shop gets its own extras, as on a
        // device.
        Intent shopIntent = parceled(nextStarted(tipping));
        assertEquals(store, shopIntent.getStringExtra("recipient"));
        GiftShopActivity shop = start(GiftShopActivity.class, shopIntent);
        RecyclerView list = shop.findViewById(R.id.giftShopRecylerView);
        waitFor("catalog", () -> list.getAdapter().getItemCount() > 0);
        ((Spinner) row(list, R.id.giftTitle, giftTitle).findViewById(R.id.giftSpinnerAmount)).setSelection(2, false);
        settle(200);
        shop.findViewById(R.id.giftShopDoneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // The shop's result intent is also parceled before the tipping screen receives it.
        shadowOf(tipping).receiveResult(shopIntent, Activity.RESULT_OK, parceled(shadowOf(shop).getResultIntent()));
        RecyclerView ordered = tipping.findViewById(R.id.table2);
        waitFor("ordered gift", () -> ordered.getAdapter().getItemCount() == 1);
        assertEquals("x 2", text(row(ordered, R.id.receivedGiftTitle, giftTitle), R.id.receivedGiftAmount));

        tipping.findViewById(R.id.checkoutButton).performClick();
        // 10 to the team, 20 to the store and 2 gifts at 5 each make 40.
        assertEquals("$40.0", text(tipping, R.id.total));
        waitFor("paid", tipping::isFinishing);
        assertNull(nextStarted(tipping));
        JSONArray sent = find("payment", new JSONObject().put("opponentObjectId", tipper).put("status", "paid"));
        // Three paid rows, for team cash, store cash and the gift. The store's balance is 20 + 2×5
        // = 30, and the tipper's is 100 − 40 = 60.
        assertEquals(3, sent.length());
        assertEquals(30, balance(store));
        assertEquals(60, balance(tipper));
        assertEquals(2, find("payment", new JSONObject().put("opponentObjectId", tipper).put("paymentType", "gift")
                .put("userObjectId", store)).getJSONObject(0).getInt("giftQuantity"));
    }

    @Test
    public void tipsEqualToTheTotalPayWithoutThePaymentPage() throws Exception {
        tips(tipper, 30);
        TippingActivity tipping = open(false, "($30.0)");
        type(tipping, R.id.lofoCashPrice, "30");
        tipping.findViewById(R.id.checkoutButton).performClick();
        waitFor("paid", tipping::isFinishing);
        // Tips cover the whole 30, so no payment page is started and the tipper's balance falls to
        // 30 − 30 = 0.
        assertNull(nextStarted(tipping));
        JSONObject toTeam = find("payment", new JSONObject().put("opponentObjectId", tipper).put("userObjectId", "LoFo Team"))
                .getJSONObject(0);
        assertEquals("paid", toTeam.getString("status"));
        assertEquals(30, toTeam.getInt("amount"));
        assertEquals(0, balance(tipper));
    }

    @Test
    public void tipsShortOfTheTotalGoToThePaymentPage() throws Exception {
        tips(tipper, 10);
        TippingActivity tipping = open(false, "($10.0)");
        type(tipping, R.id.lofoCashPrice, "25");
        // A touch on the activity, outside the fields, makes it recompute the due amount: 25 asked
        // minus 10 of tips is 15.
        tipping.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("due", () -> text(tipping, R.id.due).equals("= $15.0"));

        tipping.findViewById(R.id.checkoutButton).performClick();
        // Checkout reaches the payment page only after server work, so the test polls the start
        // queue before taking the intent.
        waitFor("payment page", () -> shadowOf(tipping).peekNextStartedActivity() != null);
        Intent payIntent = nextStarted(tipping);
        String transaction = payIntent.getStringExtra("transactionID");
        // Two rows sit in checkout status under the transaction ID, and the tipper's balance stays
        // 10 until the payment goes through.
        assertEquals(2, find("payment", new JSONObject().put("transactionID", transaction).put("status", "checkout")).length());
        assertEquals(10, balance(tipper));

        PaymentActivity payment = start(PaymentActivity.class, payIntent);
        WebView page = payment.findViewById(R.id.paymentWebview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL ends with the due amount, 15, and the same transaction ID.
        assertTrue(url, url.endsWith("&amount=15&transactionID=" + transaction));
        // Calling the WebView client's onPageStarted with Status=SUCCESS appended plays the
        // payment page's success redirect, which finishes PaymentActivity with RESULT_OK.
        shadowOf(page).getWebViewClient().onPageStarted(page, url + "&Status=SUCCESS", null);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        shadowOf(tipping).receiveResult(payIntent, Activity.RESULT_OK, null);
        // Once the OK result is delivered, the tipping screen finishes too.
        assertTrue(tipping.isFinishing());
    }

    @Test
    public void anEmptyCheckoutWithTipsAsksForAGiftAndSavesNothing() throws Exception {
        tips(tipper, 20);
        TippingActivity tipping = open(false, "($20.0)");
        tipping.findViewById(R.id.checkoutButton).performClick();   // nothing focused yet
        assertEquals(app.getString(R.string.err_no_gift), alertText());
        // Clearing the field and checking out again must give the same err_no_gift alert.
        type(tipping, R.id.lofoCashPrice, "");
        tipping.findViewById(R.id.checkoutButton).performClick();
        assertEquals(app.getString(R.string.err_no_gift), alertText());
        settle(500);
        assertFalse(tipping.isFinishing());
        // Only the seeded tip row may exist for the tipper.
        assertEquals(1, count("payment", new JSONObject().put("userObjectId", tipper)));
    }

    @Test
    public void aThankYouNoteReachesTheStore() throws Exception {
        // No tips were seeded, so the label reads "($0.0)".
        TippingActivity tipping = open(true, "($0.0)");
        tipping.findViewById(R.id.buttonNoteStore).performClick();
        NoteActivity note = start(NoteActivity.class, nextStarted(tipping));
        note.findViewById(R.id.buttonSendPublic).performClick();
        // An empty note is refused with err_empty_note.
        assertEquals(app.getString(R.string.err_empty_note), alertText());

        // Gives the click debouncer time before the second tap on the same button.
        settle(100);
        ((EditText) note.findViewById(R.id.editTextNote)).setText("Thanks for the book!");
        note.findViewById(R.id.buttonSendPublic).performClick();
        waitFor("posted", () -> app.getString(R.string.msgNoteSentPublic).equals(alertText()));
        // The note row is found by its sender pointer, and its receiver must be the store, its
        // type public and its auction the test's auction.
        JSONObject sent = find("thankNote", new JSONObject().put("sender", pointer("_User", tipper))).getJSONObject(0);
        assertEquals(store, sent.getString("receiverObjectId"));
        assertEquals("public", sent.getString("type"));
        assertEquals(auction, sent.getJSONObject("auction").getString("objectId"));
    }

    /** The tipping screen as the host starts it: the book and, for a store's book, its manager. */
    private TippingActivity open(boolean withStore, String tipsShown) throws Exception {
        // A store's book also carries managerObjectId, and only then does the screen load a store
        // name, which the method waits for.
        Intent intent = new Intent(app, TippingActivity.class).putExtra("auctionObjectId", auction);
        if (withStore) {
            intent.putExtra("managerObjectId", store);
        }
        TippingActivity tipping = start(TippingActivity.class, intent);
        waitFor("tips", () -> text(tipping, R.id.myTips).equals(tipsShown));
        if (withStore) {
            waitFor("store", () -> !text(tipping, R.id.storeName).isEmpty());
        }
        // A final pause after the labels load, before the test starts tapping.
        settle(500);
        return tipping;
    }

    /** The intent as another activity gets it on a device: a copy (Robolectric hands over the same extras). */
    static Intent parceled(Intent intent) {
        // Writing the intent into a Parcel and reading it back builds a separate Intent.
        // setDataPosition(0) rewinds the parcel for reading, and recycle hands it back to the
        // pool.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Types into a field as a user does: the field takes the focus (and the one before loses it). */
    static void type(Activity screen, int field, String value) {
        EditText edit = screen.findViewById(field);
        edit.requestFocus();
        shadowOf(screen).setCurrentFocus(edit); // Robolectric reports the activity's focus only as set here
        edit.setText(value);
    }

    private void tips(String user, int amount) throws Exception {
        // A paid money payment for the user is what counts as tips: seeding 100 and checking out
        // 40 leaves a balance of 60.
        rest("POST", "/classes/payment", new JSONObject().put("userObjectId", user).put("paymentType", "money")
                .put("amount", amount).put("status", "paid"));
    }

    private static int balance(String user) throws Exception {
        // Calls the cloud function through REST with the user's objectId and returns its integer
        // result.
        return rest("POST", "/functions/currentUserTips", new JSONObject().put("userID", user)).getInt("result");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The laid-out row of a list whose title view shows the title. */
    static View row(RecyclerView list, int titleId, String title) {
        // The list is measured 1080 wide and at most 20000 tall and then laid out, so that rows
        // exist as children. Only those laid-out children are searched, and an AssertionError is
        // thrown if none shows the title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), titleId))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}

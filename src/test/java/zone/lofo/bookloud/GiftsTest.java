/*
 * Robolectric tests of the gift and tip screens against a live backend. Each test is seeded with a
 * fresh giftee (signed in), a giver, and one catalog gift priced 5 with one left, which is removed
 * after each test. Payments are written as rows of the payment class, and the tests then assert
 * the balance labels and the rows these screens show, the rows written back by checkout, mailing
 * and donating, and the balance from the currentUserTips cloud function. SweetAlert messages are
 * read through alert(); results from MailGiftsActivity are fed back by hand in mailTo().
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.gift.GiftsReceivedActivity;
import zone.lofo.bookloud.gift.MailGiftsActivity;

/** Gifts received and sent, the gift shop and its checkout, mailing gifts (cashing out) and donating. */
public class GiftsTest extends BackendTest {
    /**
     * The application context, used for the activity intents and for the expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String me;
    private String myName;
    private String other;
    private String otherName;
    /**
     * Object id of the catalog item created for this test; the teardown deletes it.
     */
    private String gift;
    private String giftTitle;
    /**
     * Stored as the item's index; mailing writes it into requestedGifts as index:quantity.
     */
    private int giftIndex;

    @Before
    public void twoUsersAndACatalog() throws Exception {
        myName = unique("giftee");
        me = createUser(myName, "pw-gift", new JSONObject().put("displayName", myName));
        otherName = unique("giver");
        other = createUser(otherName, "pw-giver", null);
        giftTitle = unique("Mug ");
        // Negative and time based, so the index:quantity string checked later belongs to this
        // run's item.
        giftIndex = -(int) (System.currentTimeMillis() % 1000000000);
        gift = rest("POST", "/classes/catalog", new JSONObject().put("title", giftTitle).put("title_en", giftTitle)
                .put("price", 5).put("availQuantity", 1).put("index", giftIndex)).getString("objectId");
        // Every test starts signed in as the giftee.
        logIn(myName, "pw-gift");
    }

    @After
    public void removeCatalogItem() throws Exception {
        settle(100); // lets the click debouncer re-enable clicks for later tests
        rest("DELETE", "/classes/catalog/" + gift, null);
    }

    @Test
    public void receivedGiftsAndTheBalanceAreShown() throws Exception {
        // Two gifts of the same item, worth 10 and 5, plus 15 in paid money: a balance of $30.
        giftFrom(other, 2, 10);
        giftFrom(other, 1, 5);
        payment("money", me, other, 15, "paid");
        // Both gifts share one row, and its count is 2 + 1, shown as "x 3".
        GiftsReceivedActivity received = openReceived("$30", 1);
        View row = TippingTest.row(received.findViewById(R.id.tableGiftsReceived), R.id.receivedGiftTitle, giftTitle);
        assertEquals("x 3", TippingTest.text(row, R.id.receivedGiftAmount));
    }

    @Test
    public void theGiftShopChecksOutAGiftWithOneLeft() throws Exception {
        payment("money", me, other, 5, "paid");
        GiftsReceivedActivity received = openReceived("$5", 0);
        received.findViewById(R.id.buttonShop).performClick();
        GiftShopActivity shop = start(GiftShopActivity.class, TippingTest.parceled(nextStarted(received)));
        RecyclerView list = shop.findViewById(R.id.giftShopRecylerView);
        waitFor("catalog", () -> list.getAdapter().getItemCount() > 0);
        Spinner amount = TippingTest.row(list, R.id.giftTitle, giftTitle).findViewById(R.id.giftSpinnerAmount);
        // Quantities 0 and 1, capped by the one in stock.
        assertEquals(2, amount.getCount());
        amount.setSelection(1, false);
        // Lets the selection listener record the order before Done is pressed.
        settle(200);
        shop.findViewById(R.id.giftShopDoneButton).performClick();

        GiftShopCheckout checkout = start(GiftShopCheckout.class, TippingTest.parceled(nextStarted(shop)));
        // The adapter check waits until the purchased list is bound, so the buy button acts on a
        // loaded order.
        waitFor("checkout", () -> text(checkout, R.id.myTipsLabelCheckout).endsWith("= $5")
                && ((RecyclerView) checkout.findViewById(R.id.tableGiftsPurchased)).getAdapter() != null);
        checkout.findViewById(R.id.buttonBuyGifts).performClick();
        assertEquals(app.getString(R.string.sure_order), alert().getTitleText());
        // The first alert asks for confirmation; nothing is bought until it is confirmed.
        alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor("order", () -> app.getString(R.string.certificate_placed).equals(alert().getContentText()));
        JSONObject bought = find("payment", new JSONObject().put("userObjectId", me).put("paymentType", "purchase"))
                .getJSONObject(0);
        // A purchase is stored as a negative amount, the price times the quantity, so the $5
        // balance drops to 0.
        assertEquals(-5, bought.getInt("amount"));
        assertEquals(1, bought.getInt("giftQuantity"));
        assertEquals(0, balance());
    }

    @Test
    public void checkoutRefusesWhenTipsFallShort() throws Exception {
        payment("money", me, other, 4, "paid");
        HashMap<String, Integer> order = new HashMap<>();
        order.put(gift, 1);
        // Opens checkout directly with a one-item order, skipping the shop.
        GiftShopCheckout checkout = start(GiftShopCheckout.class, new Intent(app, GiftShopCheckout.class)
                .putExtra("giftOrdered", order).putExtra("recipient", ""));
        waitFor("checkout", () -> text(checkout, R.id.myTipsLabelCheckout).endsWith("= $4")
                && ((RecyclerView) checkout.findViewById(R.id.tableGiftsPurchased)).getAdapter() != null);
        checkout.findViewById(R.id.buttonBuyGifts).performClick();
        // A $4 balance is short of the price of 5, so checkout refuses with an alert.
        assertEquals(app.getString(R.string.err_fund_not_enough), alert().getContentText());
        // Gives any stray write time to land before checking that no purchase row exists.
        settle(500);
        assertEquals(0, find("payment", new JSONObject().put("userObjectId", me).put("paymentType", "purchase")).length());
    }

    @Test
    public void sentGiftsAndCashAreListed() throws Exception {
        // The giftee sends a gift, so the giver receives it; the row's userName is shown as the
        // recipient.
        giftFrom(me, 2, 10);
        payment("money", "LoFo Team", me, 20, "cashedout");
        // A checkout-status row is not listed, which is why the list holds two rows: the gift and
        // the cashed-out $20.
        payment("money", "LoFo Team", me, 7, "checkout");
        GiftsSentActivity sent = start(GiftsSentActivity.class, new Intent(app, GiftsSentActivity.class));
        RecyclerView list = sent.findViewById(R.id.tableGiftsSent);
        waitFor("sent list", () -> list.getAdapter().getItemCount() == 2);
        View giftRow = TippingTest.row(list, R.id.sentGiftTitle, giftTitle);
        assertEquals("Corner Books", TippingTest.text(giftRow, R.id.sentGiftRecipient));
        assertEquals("x 2", TippingTest.text(giftRow, R.id.sentGiftAmount));
        View cashRow = TippingTest.row(list, R.id.sentGiftTitle, app.getString(R.string.cash));
        // Cash amounts are shown with one decimal place.
        assertEquals("$20.0", TippingTest.text(cashRow, R.id.sentGiftPrice));
        assertEquals("LoFo Team", TippingTest.text(cashRow, R.id.sentGiftRecipient));
    }

    @Test
    public void mailingMyGiftsCashesThemOut() throws Exception {
        giftFrom(other, 2, 10);
        payment("money", me, other, 15, "paid");
        // 10 from the gift plus 15 in money: $25.
        GiftsReceivedActivity received = openReceived("$25", 1);
        received.findViewById(R.id.buttonSend).performClick();
        Intent mailIntent = nextStarted(received);
        MailGiftsActivity mail = start(MailGiftsActivity.class, mailIntent);
        View send = mail.findViewById(R.id.buttonMailMeGifts);
        send.performClick();
        // Sending with neither an address nor a bank code is refused.
        assertEquals(app.getString(R.string.err_add_or_bank), alert().getContentText());
        // Pause before the next click on this screen, for the same debouncer as in the teardown.
        settle(100);
        ((EditText) mail.findViewById(R.id.gift_bankcode)).setText("012");
        send.performClick();
        // A bank code alone is refused with a bank error.
        assertEquals(app.getString(R.string.err_bank), alert().getContentText());
        settle(100);
        ((EditText) mail.findViewById(R.id.gift_bankcode)).setText("");
        mailTo(received, mailIntent, mail, "12 Book Street");
        JSONObject request = find("giftRequest", new JSONObject().put("user", pointer("_User", me))).getJSONObject(0);
        assertEquals("12 Book Street", request.getString("mailingAddress"));
        // The request asks for the whole $25 balance and lists the gift as index:quantity.
        assertEquals(25, request.getInt("requestedAmount"));
        assertEquals(giftIndex + ":2", request.getJSONArray("requestedGifts").getString(0));
        JSONArray cashedOut = find("payment", new JSONObject().put("userObjectId", me).put("status", "cashedout")
                .put("request", pointer("giftRequest", request.getString("objectId"))));
        // Both received rows, the gift and the money, are marked cashedout and linked to the
        // request, leaving a zero balance.
        assertEquals(2, cashedOut.length());
        assertEquals(0, balance());
    }

    @Test
    public void aStoreCashesOutTipsMadeThroughTheApp() throws Exception {
        String book = rest("POST", "/classes/auction", new JSONObject().put("title", unique("book"))
                .put("manager", pointer("_User", me))).getString("objectId");
        // Gives the giver $10 of tips from the giftee to spend.
        payment("money", other, me, 10, "paid");
        ParseUser.logOut();
        logIn(otherName, "pw-giver");
        TippingActivity tipping = start(TippingActivity.class, new Intent(app, TippingActivity.class)
                .putExtra("auctionObjectId", book).putExtra("managerObjectId", me));
        // Waits for both the giver's tips and the store name to load before typing the amount.
        waitFor("tips and store", () -> text(tipping, R.id.myTips).equals("($10.0)") && !text(tipping, R.id.storeName).isEmpty());
        TippingTest.type(tipping, R.id.storeCashPrice, "10");
        tipping.findViewById(R.id.checkoutButton).performClick();
        waitFor("tipped", tipping::isFinishing);

        ParseUser.logOut();
        logIn(myName, "pw-gift");
        // The giftee now holds the $10 tip as money with no gift rows.
        GiftsReceivedActivity received = openReceived("$10", 0);
        received.findViewById(R.id.buttonSend).performClick();
        Intent mailIntent = nextStarted(received);
        mailTo(received, mailIntent, start(MailGiftsActivity.class, mailIntent), "12 Book Street");
        // One cashedout row: the tip made through the tipping screen.
        assertEquals(1, count("payment", new JSONObject().put("userObjectId", me).put("status", "cashedout")));
        assertEquals(0, balance());
    }

    @Test
    public void donationsComeOutOfTips() throws Exception {
        payment("money", me, other, 30, "paid");
        GiftsReceivedActivity received = openReceived("$30", 0);
        donate(received, "40");
        // Donating more than the $30 balance puts the typed amount in front of the error text.
        assertEquals("40" + app.getString(R.string.err_fund_not_enough), alert().getContentText());
        // Pause before the next click on this screen, for the same debouncer as in the teardown.
        settle(100);
        donate(received, "10");
        waitFor("thanks", () -> app.getString(R.string.msg_contribution).equals(alert().getContentText()));
        JSONObject donation = find("payment", new JSONObject().put("userObjectId", me).put("paymentType", "donation"))
                .getJSONObject(0);
        // A donation is stored as a negative amount, leaving 30 - 10 = 20.
        assertEquals(-10, donation.getInt("amount"));
        assertEquals(20, balance());
    }

    private GiftsReceivedActivity openReceived(String balance, int giftRows) {
        GiftsReceivedActivity received = start(GiftsReceivedActivity.class, new Intent(app, GiftsReceivedActivity.class));
        // The label reads the received-money string, " = ", then the balance, for example "... =
        // $30".
        String label = app.getString(R.string.msg_money_received) + " = " + balance;
        RecyclerView gifts = received.findViewById(R.id.tableGiftsReceived);
        // Waits for both the balance label and the gift list, since they load separately.
        waitFor("balance", () -> text(received, R.id.myTipsLabel).equals(label) && gifts.getAdapter().getItemCount() == giftRows);
        // Extra settle so later clicks on the screen are not swallowed.
        settle(300);
        return received;
    }

    /** Mails the gifts to the address: the mail screen's send, its confirmation, then the received screen's answer. */
    private void mailTo(GiftsReceivedActivity received, Intent mailIntent, MailGiftsActivity mail, String address) {
        ((EditText) mail.findViewById(R.id.mailingAddress)).setText(address);
        mail.findViewById(R.id.buttonMailMeGifts).performClick();
        // The confirmation alert echoes the address before anything is saved.
        assertEquals(app.getString(R.string.address) + ": " + address, alert().getContentText());
        alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor("request saved", mail::isFinishing);
        // Robolectric does not route results between activities, so the mail screen's result is
        // handed to the received screen, which then shows its own alert.
        shadowOf(received).receiveResult(mailIntent, Activity.RESULT_OK, shadowOf(mail).getResultIntent());
        waitFor("sent", () -> app.getString(R.string.msg_send_gifts).equals(alert().getContentText()));
    }

    private void donate(GiftsReceivedActivity received, String toTheTeam) {
        received.findViewById(R.id.buttonDonate).performClick();
        // The donate button opens a MaterialDialog, not a SweetAlert, so it is read from the
        // latest dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.amountLofo)).setText(toTheTeam);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A paid gift of the catalog item sent to the user by another (or by the user to another). */
    private JSONObject giftFrom(String sender, int quantity, int amount) throws Exception {
        // Whichever of the two users is not the sender receives the gift.
        String recipient = sender.equals(me) ? other : me;
        JSONObject row = new JSONObject().put("paymentType", "gift").put("userObjectId", recipient)
                .put("opponentObjectId", sender).put("amount", amount).put("status", "paid")
                .put("gift", pointer("catalog", gift)).put("giftQuantity", quantity).put("userName", "Corner Books");
        return rest("POST", "/classes/payment", row);
    }

    private JSONObject payment(String type, String to, String from, int amount, String status) throws Exception {
        // userName is set to the recipient's id, since these rows only need a non-empty name.
        return rest("POST", "/classes/payment", new JSONObject().put("paymentType", type).put("userObjectId", to)
                .put("userName", to).put("opponentObjectId", from).put("amount", amount).put("status", status));
    }

    private int balance() throws Exception {
        // The server's balance for the giftee; the tests compare it after each spend or cash-out.
        return rest("POST", "/functions/currentUserTips", new JSONObject().put("userID", me)).getInt("result");
    }

    private static SweetAlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from newest to oldest so the alert most recently shown is returned, skipping
        // other dialog types.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) {
                return (SweetAlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no alert shown");
    }
}

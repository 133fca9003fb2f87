/*
 * Checks the coin screens against rows in the lofoCoins class, where the balance shown is the sum
 * of the user's amounts (50 in and 30 out show 20). Each test signs in a fresh user, seeds coins
 * over REST, drives the screens through Robolectric, and checks the results by querying rows back
 * with find and count. Spending writes a see30 row of -30 and a viewing row. Redeeming a coupon
 * writes a coupon row and marks the coupon redeemed, so a second redeem of the same code is
 * refused.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import zone.lofo.bookloud.gift.LoFoCoinsActivity;

/** Coins: the balance and ledger, 30 coins to see a book, and coupons. */
public class CoinsTest extends BackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String userId;

    @Before
    public void signIn() throws Exception {
        String name = unique("coins");
        // The user's objectId, not the username, builds the pointer that mine() filters on.
        userId = createUser(name, "pw-coins", null);
        logIn(name, "pw-coins");
    }

    @Test
    public void balanceAndLedgerShowTheUsersCoins() throws Exception {
        addCoins(50, "coupon");
        // 50 in and 30 out give a balance of 20 and two ledger rows.
        addCoins(-30, "see30");
        LoFoCoinsActivity screen = start(LoFoCoinsActivity.class, new Intent(app, LoFoCoinsActivity.class));
        TextView balance = screen.findViewById(R.id.labelLofoCoinsBalance);
        RecyclerView ledger = screen.findViewById(R.id.tableLofoCoins);
        // The label joins the balance string, " = " and the sum.
        waitFor("balance", () -> balance.getText().toString().equals(app.getString(R.string.lofo_balance) + " = 20"));
        waitFor("ledger", () -> ledger.getAdapter().getItemCount() == 2);
    }

    @Test
    public void thirtyCoinsUnlockABook() throws Exception {
        addCoins(40, "coupon");
        String owner = createUser(unique("owner"), "pw-owner", null);
        String auction = rest("POST", "/classes/auction", new JSONObject().put("title", unique("book"))
                .put("manager", pointer("_User", owner))).getString("objectId");
        LofoCoinDeductActivity screen = start(LofoCoinDeductActivity.class,
                new Intent(app, LofoCoinDeductActivity.class).putExtra("auctionObjectId", auction));
        Button deduct = screen.findViewById(R.id.buttonDeduct);
        // The balance is read at resume and again once the book loads; the label shows 0 during each read.
        waitFor("40 coins, enough", () -> deduct.isEnabled() && "40".equals(text(screen, R.id.labelLofoCoins)));

        // With 40 coins, spending 30 leaves 10.
        deduct.performClick();
        waitFor("thank-you", () -> app.getString(R.string.msg_deducted).equals(alertText()));
        // Exactly one see30 row of -30 that points at this auction shows the user was charged
        // once.
        JSONArray spent = find("lofoCoins", mine().put("paymentType", "see30"));
        assertEquals(1, spent.length());
        assertEquals(-30, spent.getJSONObject(0).getInt("amount"));
        assertEquals(auction, spent.getJSONObject(0).getJSONObject("paymentAuction").getString("objectId"));
        JSONObject viewing = new JSONObject().put("viewer", pointer("_User", userId)).put("auction", pointer("auction", auction));
        // Polls until one viewing row links this user to this book.
        waitFor("viewing row", () -> count("viewing", viewing) == 1);
    }

    @Test
    public void tooFewCoinsAreRefused() throws Exception {
        addCoins(10, "coupon");
        // This auction has no manager; the refusal here turns only on the balance.
        String auction = rest("POST", "/classes/auction", new JSONObject().put("title", unique("book"))).getString("objectId");
        LofoCoinDeductActivity screen = start(LofoCoinDeductActivity.class,
                new Intent(app, LofoCoinDeductActivity.class).putExtra("auctionObjectId", auction));
        TextView message = screen.findViewById(R.id.labelInsufficientMessage);
        // 10 coins against the 30 needed leaves a shortfall of 20, shown as the need string, 20, a
        // space and the coin name.
        String need = app.getString(R.string.need) + 20 + " " + app.getString(R.string.lofoCoins);
        waitFor("shortfall", () -> message.getText().toString().equals(need));
        Button deduct = screen.findViewById(R.id.buttonDeduct);
        assertFalse(deduct.isEnabled());

        // The click is sent to the disabled button anyway. After the settle, no see30 row may
        // exist.
        deduct.performClick();
        settle(1500);
        assertEquals(0, find("lofoCoins", mine().put("paymentType", "see30")).length());
    }

    @Test
    public void aCouponIsRedeemedOnceOnly() throws Exception {
        // issued unredeemed (on PostgreSQL a $ne query on a column the class lacks finds nothing)
        String code = rest("POST", "/classes/coupon", new JSONObject().put("amount", 25).put("redeemed", false))
                .getString("objectId");
        // The coupon's objectId is the code the user types.
        redeem(code);
        waitFor("coins added", () -> ("25 " + app.getString(R.string.msg_coupon_added)).equals(alertText()));
        assertEquals(25, find("lofoCoins", mine().put("paymentType", "coupon")).getJSONObject(0).getInt("amount"));
        JSONObject used = new JSONObject().put("objectId", code).put("redeemed", true).put("redeemedUser", pointer("_User", userId));
        // The coupon row must now be marked redeemed by this user.
        waitFor("coupon used", () -> count("coupon", used) == 1);

        // Redeeming the same code a second time must be refused, and the user keeps a single
        // coupon row.
        redeem(code);
        waitFor("refusal", () -> app.getString(R.string.err_no_coupon_found).equals(alertText()));
        assertEquals(1, find("lofoCoins", mine().put("paymentType", "coupon")).length());
    }

    @Test
    public void anEmptyOrUnknownCodeIsRefused() throws Exception {
        redeem("");
        // An empty code is refused at once, with no wait, so this alert is checked straight away.
        assertEquals(app.getString(R.string.err_coupon_empty), alertText());
        redeem(unique("nocode"));
        waitFor("refusal", () -> app.getString(R.string.err_no_coupon_found).equals(alertText()));
        // Neither attempt may write any coin row for the user.
        assertEquals(0, find("lofoCoins", mine()).length());
    }

    private void redeem(String code) {
        // Each call opens a new CouponActivity, so a second redeem does not reuse the first
        // screen.
        CouponActivity screen = start(CouponActivity.class, new Intent(app, CouponActivity.class));
        ((EditText) screen.findViewById(R.id.couponCode)).setText(code);
        screen.findViewById(R.id.buttonCoupon).performClick();
    }

    private void addCoins(int amount, String type) throws Exception {
        rest("POST", "/classes/lofoCoins", mine().put("amount", amount).put("paymentType", type));
    }

    /**
     * A fresh JSON object holding the user pointer, used both as a query filter and as a row
     * template that callers add fields to.
     */
    private JSONObject mine() throws Exception {
        return new JSONObject().put("user", pointer("_User", userId));
    }
}

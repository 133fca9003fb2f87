/*
 * Tests drive the goodies shop screen against a live backend. Each test signs in a new user and
 * fills the static store maps of BillingClient with what counts as paid or owned. It then opens
 * the shop, clicks buy on rows found by their title text and checks three things: the alert text,
 * the row icon, and the rows written for this user, read back over REST. All checks filter by a
 * pointer to this test's user, so rows left by other tests do not count.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.BackendTest;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.VirtualShopActivity2;

/**
 * The goodies shop over the billing stand-in: unpaid by default; the store is set to paid (or to
 * owning a subscription) here only, through the stand-in's test hooks.
 */
public class GoodiesShopTest extends BackendTest {
    private String userId;
    private VirtualShopActivity2 shop;

    /**
     * A fresh user with a unique name per test keeps every pointer query below limited to rows
     * this test made.
     */
    @Before
    public void signIn() throws Exception {
        String name = unique("shopper");
        userId = createUser(name, "pw-shop", null);
        logIn(name, "pw-shop");
    }

    /**
     * The maps are static, so a paid or owned entry kept from one test would make purchases
     * succeed in the next.
     */
    @After
    public void clearStore() {
        BillingClient.paidPurchases.clear();
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void unpaidTheShopListsSubscriptionsAndGrantsNothing() throws Exception {
        // Nothing is in paidPurchases, so the buy click must leave the cart icon and show no alert
        // within 1.5 s. It must also write neither an IAPTransaction nor a friendQuota row.
        openShop();
        View row = row(R.id.recylerViewFriendShop, "friendpack30");
        assertEquals(R.drawable.cart, icon(row));
        row.findViewById(R.id.gButtonBuy).performClick();
        settle(1500);

        assertNull(alertText());
        assertEquals(0, find("IAPTransaction", mine("user")).length());
        assertEquals(0, find("friendQuota", mine("codeEntered")).length());
    }

    @Test
    public void paidSubscriptionsWriteTheirTransactionAndQuota() throws Exception {
        // Each SKU put here makes a buy of that SKU succeed; the three SKUs come from three
        // different lists.
        for (String sku : new String[]{"friendpack30", "groupnolimit", "noad10"}) {
            BillingClient.paidPurchases.put(sku, purchase(sku));
        }
        openShop();
        buy(R.id.recylerViewFriendShop, "friendpack30", R.string.msg_friends_added);
        buy(R.id.recylerViewGroupShop, "groupnolimit", R.string.msg_group_subscribed);
        buy(R.id.recylerViewAdShop, "noad10", R.string.msg_ads_removed);
        // A bought row swaps its cart icon for checked_pink.
        assertEquals(R.drawable.checked_pink, icon(row(R.id.recylerViewFriendShop, "friendpack30")));

        // The expected amounts follow the SKU: 30 for friendpack30 and -1 for groupnolimit. The
        // noad10 purchase is checked only through the transaction count of 3.
        JSONObject friends = mine("codeEntered").put("sku", "friendpack30").put("status", "active").put("amount", 30);
        JSONObject groups = mine("codeEntered").put("sku", "groupnolimit").put("status", "active").put("amount", -1);
        waitFor("quota rows", () -> count("friendQuota", friends) == 1 && count("groupMemberQuota", groups) == 1);
        assertEquals(3, find("IAPTransaction", mine("user").put("type", "subscription")).length());
        // Polled, because the user's group becomes paid-vip some time after the purchases.
        waitFor("paid-vip", () -> group().equals("paid-vip"));
    }

    @Test
    public void lapsedSubscriptionsAreMarkedExpired() throws Exception {
        // Two active quotas exist from earlier subscriptions, but only friendpack30 is listed as
        // owned. Opening the shop must therefore mark friendpack5 expired and keep friendpack30
        // active.
        String lapsed = quota("friendpack5");
        String current = quota("friendpack30");
        List<Purchase> owned = new ArrayList<>();
        owned.add(purchase("friendpack30"));
        BillingClient.ownedPurchases.put(BillingClient.SkuType.SUBS, owned);

        openShop();
        waitFor("expired", () -> status(lapsed).equals("expired"));
        assertEquals("active", status(current));
        assertEquals(R.drawable.checked_pink, icon(row(R.id.recylerViewFriendShop, "friendpack30")));
    }

    private void openShop() {
        shop = start(VirtualShopActivity2.class, new Intent(RuntimeEnvironment.getApplication(), VirtualShopActivity2.class));
        RecyclerView friends = shop.findViewById(R.id.recylerViewFriendShop);
        RecyclerView groups = shop.findViewById(R.id.recylerViewGroupShop);
        // Waits only for the friend and group lists to reach three items each; the ad list is not
        // awaited.
        waitFor("listing", () -> friends.getAdapter().getItemCount() == 3 && groups.getAdapter().getItemCount() == 3);
    }

    private void buy(int list, String sku, int message) {
        row(list, sku).findViewById(R.id.gButtonBuy).performClick();
        String text = shop.getString(message);
        waitFor(sku, () -> text.equals(alertText()));
    }

    /** The laid-out row of a list whose title is the SKU (the stand-in lists a SKU under its name). */
    private View row(int list, String sku) {
        RecyclerView view = shop.findViewById(list);
        // Measuring and laying out at 1080 px wide and at most 1920 px high makes the RecyclerView
        // create its row views. A row below that height is not a child and ends in the
        // AssertionError.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (sku.equals(((TextView) row.findViewById(R.id.gTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + sku);
    }

    private static int icon(View row) {
        // Compares by the resource id the shadowed drawable was loaded from, which the asserts
        // match against R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.gButtonBuy)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A unique token and order id per call keep purchases distinct; the signature is empty.
     */
    static Purchase purchase(String sku) throws JSONException {
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", unique("token"))
                .put("orderId", unique("order")).toString(), "");
    }

    /** An active friendQuota row of this user for a subscription bought earlier. */
    private String quota(String sku) throws Exception {
        // Creates the IAPTransaction first, so the friendQuota can point to it. Amount is 5
        // whatever the SKU.
        String iap = rest("POST", "/classes/IAPTransaction", mine("user").put("type", "subscription").put("sku", sku))
                .getString("objectId");
        return rest("POST", "/classes/friendQuota", mine("codeEntered").put("type", "subscription").put("sku", sku)
                .put("status", "active").put("amount", 5).put("iapTransaction", pointer("IAPTransaction", iap)))
                .getString("objectId");
    }

    /**
     * Returns a new object on each call, so callers can add keys without touching other filters.
     */
    private JSONObject mine(String key) throws Exception {
        return new JSONObject().put(key, pointer("_User", userId));
    }

    /**
     * Any REST failure becomes an AssertionError and fails the test.
     */
    private static String status(String friendQuota) {
        try {
            return rest("GET", "/classes/friendQuota/" + friendQuota, null).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String group() {
        try {
            return rest("GET", "/users/" + userId, null).optString("group");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

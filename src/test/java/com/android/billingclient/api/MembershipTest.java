/*
 * Tests drive the VIP membership screen against a live backend. Each test signs in a new user,
 * fills BillingClient's static paid map, builds the screen with Robolectric and clicks a pay
 * button. It then checks the alert, the user's group, the IAPTransaction rows of type membership
 * and the INAPP owned list. A test may inject its own public key into the screen before setup, so
 * that purchases signed with a matching private key verify.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import zone.lofo.bookloud.BackendTest;
import zone.lofo.bookloud.MembershipIAPActivity;
import zone.lofo.bookloud.R;

/**
 * VIP membership over the billing stand-in (unpaid by default). The app's public key is a
 * placeholder, so a paid purchase verifies only where this test gives the screen its own key.
 */
public class MembershipTest extends BackendTest {
    private String userId;

    @After
    public void clearStore() {
        settle(100); // lets the click debouncer re-enable clicks for later tests
        // The maps are static; cleared so paid entries never reach the next test.
        BillingClient.paidPurchases.clear();
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void unpaidTheMembershipIsListedButNotGranted() throws Exception {
        signIn(null);
        MembershipIAPActivity screen = open(null);
        Button payA = screen.findViewById(R.id.buttonPayA);
        // The expected label is membershipA filled with "USD" and "$0.99". Once that price shows,
        // a click with nothing paid must give no alert, no transaction and no paid-vip group.
        String listed = screen.getString(R.string.membershipA, "USD", "$0.99");
        waitFor("price", () -> payA.getText().toString().equals(listed));

        payA.performClick();
        settle(1500);
        assertNull(alertText());
        assertEquals(0, find("IAPTransaction", mine()).length());
        assertNotEquals("paid-vip", rest("GET", "/users/" + userId, null).optString("group"));
    }

    @Test
    public void aPaidVipIsRefused() throws Exception {
        // The user starts in group paid-vip, so the refusal alert is expected straight after the
        // click, with no wait.
        signIn(new JSONObject().put("group", "paid-vip"));
        MembershipIAPActivity screen = open(null);
        screen.findViewById(R.id.buttonPayC).performClick();
        assertEquals(screen.getString(R.string.err_already_bought_membership), alertText());
    }

    @Test
    public void aPaidPurchaseCountsOnlyWhenItsSignatureVerifies() throws Exception {
        signIn(null);
        // A new RSA pair plays the store's signing key; both SKUs are paid and signed with it.
        KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        paid(store, "vip2018");
        paid(store, "vip2018b");

        // with the app's own (placeholder) key the store's signature does not verify
        open(null).findViewById(R.id.buttonPayA).performClick();
        settle(1500);
        assertNull(alertText());
        assertEquals(0, find("IAPTransaction", mine()).length());

        // The same paid purchases now verify, because the screen gets the matching public key as
        // Base64 without line breaks. Buying vip2018b must then welcome the user, set group
        // paid-vip, write one transaction and empty the INAPP owned list.
        MembershipIAPActivity screen = open(Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP));
        screen.findViewById(R.id.buttonPayB).performClick();
        String joined = screen.getString(R.string.msg_vip_joined);
        waitFor("welcome", () -> joined.equals(alertText()));
        assertEquals("paid-vip", rest("GET", "/users/" + userId, null).getString("group"));
        JSONObject membership = mine().put("type", "membership").put("sku", "vip2018b");
        waitFor("transaction", () -> count(membership) == 1);
        waitFor("consumed", () -> BillingClient.ownedPurchases.get(BillingClient.SkuType.INAPP).isEmpty());
    }

    /** The store takes payment for the SKU and signs the purchase with its key. */
    private static void paid(KeyPair store, String sku) throws Exception {
        String json = new JSONObject().put("productId", sku).put("purchaseToken", unique("token")).toString();
        // The signature covers exactly these UTF-8 bytes, so the Purchase must carry this same
        // JSON string or verification fails.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        BillingClient.paidPurchases.put(sku, new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
    }

    private void signIn(JSONObject fields) throws Exception {
        String name = unique("vip");
        userId = createUser(name, "pw-vip", fields);
        logIn(name, "pw-vip");
    }

    /** The screen as LofoCoinDeductActivity starts it; a test key, if given, replaces the app's key. */
    private static MembershipIAPActivity open(String testKey) throws Exception {
        ActivityController<MembershipIAPActivity> controller = Robolectric.buildActivity(MembershipIAPActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MembershipIAPActivity.class));
        if (testKey != null) {
            // Set through reflection on the instance before setup(), so the key is already in
            // place when the screen's lifecycle runs.
            Field key = MembershipIAPActivity.class.getDeclaredField("base64EncodedPublicKey");
            key.setAccessible(true);
            key.set(controller.get(), testKey);
        }
        MembershipIAPActivity screen = controller.setup().get();
        // Gives the screen's startup work 500 ms to settle before the test clicks.
        settle(500);
        return screen;
    }

    /**
     * A new filter on each call, so callers can add keys freely.
     */
    private JSONObject mine() {
        try {
            return new JSONObject().put("user", pointer("_User", userId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Any failure becomes an AssertionError and fails the test.
     */
    private static int count(JSONObject where) {
        try {
            return find("IAPTransaction", where).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

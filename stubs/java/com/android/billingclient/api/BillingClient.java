// Stand-in for Play Billing 1.x's BillingClient (com.android.billingclient.api). There is no store
// here: the client connects, lists the SKUs asked for at one plain price (a listing, not a sale),
// and answers unpaid: the account owns nothing and a purchase flow ends with BILLING_UNAVAILABLE
// (no way to pay on this device). Only test code in this package can change that, through the
// package-private hooks ownedPurchases and paidPurchases below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, a client's own state is only the ready flag. Ownership lives in the static
 * hook maps, so every client in the process shares it. Each listener is called later on the main
 * looper, not inside the call.
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    /**
     * Test hook: the purchases this device's account owns, by SKU type (lists the store may change:
     * a paid flow adds to them, a consume removes from them). Empty unless a test fills it.
     */
    static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    /**
     * Test hook: a purchase flow for a SKU found here is paid and ends with this purchase (which the
     * account then owns). Empty unless a test fills it, so every purchase flow ends unpaid.
     */
    static final Map<String, Purchase> paidPurchases = new HashMap<>();

    private static final String LISTED_PRICE = "$0.99";
    private static final long LISTED_PRICE_MICROS = 990000;
    private static final String LISTED_CURRENCY = "USD";

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a missing listener here, where the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Becomes ready at once and always reports OK, never binding a service;
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature)) {
            return BillingResponse.OK;
        }
        return BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned(skuType)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        int responseCode = BillingResponse.OK;
        List<SkuDetails> listing = new ArrayList<>();
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
            listing = null;
        } else {
            try {
                for (String sku : params.getSkusList()) {
                    listing.add(listed(sku, params.getSkuType()));
                }
            } catch (JSONException e) {
                responseCode = BillingResponse.ERROR;
                listing = null;
            }
        }
        final int code = responseCode;
        final List<SkuDetails> result = listing;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(code, result);
            }
        });
    }

    /**
     * Ignores the activity and shows no purchase screen. The hooks decide the outcome, which goes
     * to the listener; for a paid SKU, owned SKUs named in oldSkus are dropped first.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        List<Purchase> owned = owned(params.getSkuType());
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(params.getSku())) {
                return report(BillingResponse.ITEM_ALREADY_OWNED, null);
            }
        }
        Purchase paid = paidPurchases.get(params.getSku());
        if (paid == null) {
            return report(BillingResponse.BILLING_UNAVAILABLE, null);
        }
        Iterator<Purchase> replaced = owned.iterator();
        while (replaced.hasNext()) {
            if (params.getOldSkus().contains(replaced.next().getSku())) {
                replaced.remove();
            }
        }
        owned.add(paid);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(paid);
        report(BillingResponse.OK, purchases);
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int responseCode = BillingResponse.ITEM_NOT_OWNED;
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            for (List<Purchase> purchases : ownedPurchases.values()) {
                Iterator<Purchase> it = purchases.iterator();
                while (it.hasNext()) {
                    if (it.next().getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        responseCode = BillingResponse.OK;
                    }
                }
            }
        }
        final int code = responseCode;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = ownedPurchases.get(skuType);
        if (purchases == null) {
            purchases = new ArrayList<>();
            ownedPurchases.put(skuType, purchases);
        }
        return purchases;
    }

    private static SkuDetails listed(String sku, String skuType) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", skuType);
        json.put("title", sku);
        json.put("description", sku);
        json.put("price", LISTED_PRICE);
        json.put("price_amount_micros", LISTED_PRICE_MICROS);
        json.put("price_currency_code", LISTED_CURRENCY);
        if (SkuType.SUBS.equals(skuType)) {
            // Every subscription lists as monthly, titled and described by its SKU.
            json.put("subscriptionPeriod", "P1M");
        }
        return new SkuDetails(json.toString());
    }

    private int report(final int responseCode, final List<Purchase> purchases) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }
}

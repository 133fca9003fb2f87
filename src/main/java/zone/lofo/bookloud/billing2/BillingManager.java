/*
 * Keeps a screen's connection to the billing client: lists SKU details, starts purchase flows and
 * reports purchases to the screen's listener. Purchases the account already owns are reported once
 * the connection is set up (previousPurchasesFinished); purchases a flow has just made are reported
 * as they arrive (onPurchasesUpdated). Only what the billing client reports counts as bought.
 */
package zone.lofo.bookloud.billing2;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** The response code until the billing client has answered the first connection. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * What the screen hears from the billing client.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        /** Purchases a purchase flow has just made. */
        void onPurchasesUpdated(List<Purchase> purchases);

        /** Purchases the account owns, as queried after setup or through queryPurchases. */
        void previousPurchasesFinished(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        // Once connected, tell the screen and report what the account already owns.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(new ArrayList<>(purchases));
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Starts a purchase flow for skuId; for a subscription change, oldSkus names the subscriptions it
     * replaces. The outcome arrives through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
                                     final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching purchase flow for " + skuId + ". Replacing: " + oldSkus);
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId)
                        .setType(billingType)
                        .setOldSkus(oldSkus)
                        .build();
                int responseCode = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
                Log.d(TAG, "Purchase flow for " + skuId + " answered: " + responseCode);
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /**
     * The billing client's answer to the last connection attempt, or BILLING_MANAGER_NOT_INITIALIZED
     * before it has answered.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Queries the one-time products and (where supported) subscriptions the account owns and reports
     * them through previousPurchasesFinished. A failed query reports nothing.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inAppResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (inAppResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "queryPurchases() got an error response code: " + inAppResult.getResponseCode());
                    return;
                }
                List<Purchase> purchases = new ArrayList<>();
                if (inAppResult.getPurchasesList() != null) {
                    purchases.addAll(inAppResult.getPurchasesList());
                }

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                        Log.w(TAG, "queryPurchases() got an error response code for subscriptions: "
                                + subscriptionResult.getResponseCode());
                        return;
                    }
                    if (subscriptionResult.getPurchasesList() != null) {
                        purchases.addAll(subscriptionResult.getPurchasesList());
                    }
                }

                mBillingUpdatesListener.previousPurchasesFinished(purchases);
            }
        });
    }

    private boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);
                mBillingClientResponseCode = billingResponseCode;
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /** Runs the request now if connected, otherwise after (re)connecting. */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }
}

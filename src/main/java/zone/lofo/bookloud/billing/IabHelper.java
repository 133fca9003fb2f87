/*
 * In-app billing helper for one-time products over the billing client: sets up the connection,
 * queries an Inventory (owned purchases and product listings), runs a purchase flow and consumes
 * purchases. One asynchronous operation runs at a time; starting another meanwhile throws
 * IabAsyncInProgressException. A purchase only counts when the billing client reports it and its
 * signature checks out against the app's public key (base64 X.509 RSA key given to the constructor).
 */
package zone.lofo.bookloud.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * startSetup must be called before any other operation, because it creates mBillingClient. Each
 * operation sets the busy flag through flagStartAsync and clears it in its end method before any
 * listener runs.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    // The helper's own result codes; the billing client's response codes are passed on as they are.
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Given when the billing client reports a successful purchase but no purchase with the SKU
     * being bought.
     */
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Given by consumeAsync for a non one-time item or a purchase without a token.
     */
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * The application context keeps the helper from holding on to an Activity.
     */
    private final Context mContext;
    /**
     * Every purchase is checked against this key by verifyPurchase, and an empty key makes every
     * check fail.
     */
    private final String mSignatureBase64;

    private BillingClient mBillingClient;
    private boolean mDebugLog = false;
    /**
     * True only after an OK setup answer; disconnect and dispose set it back to false.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, setup answers are ignored and no end method calls its listener any more.
     */
    private boolean mDisposed = false;
    /**
     * Decided once at setup; it controls whether subscription purchases and listings are queried.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * Guards the one-operation-at-a-time rule, and mAsyncOperation names the running operation for
     * error messages and logs.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow waiting for its answer from the billing client
    private String mPurchasingSku;
    /**
     * Null means no purchase flow is waiting, and handlePurchasesUpdated then ignores updates.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, PurchaseOld info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PurchaseOld purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Does no I/O.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Purchase results reach handlePurchasesUpdated through this listener. Calling startSetup
        // again builds a new client in place of the old one.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                handlePurchasesUpdated(responseCode, purchases);
            }
        }).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // If dispose ran before the answer, no state is set and the listener is not told.
                if (mDisposed) return;
                IabResult result;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    mSetupDone = true;
                    mSubscriptionsSupported = mBillingClient.isFeatureSupported(
                            BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
                    result = new IabResult(responseCode, "Setup successful.");
                } else {
                    result = new IabResult(responseCode, "Error checking for billing support.");
                }
                logDebug("Setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                // Only the flag is cleared. No reconnect is tried here.
                mSetupDone = false;
            }
        });
    }

    /**
     * Ends the connection to the billing client. Not allowed while an operation is running.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Throws before changing anything, so a running operation keeps its state.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                    + mAsyncOperation + ") is in progress.");
        }
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        // Dropping the listener makes any late purchase update return early.
        mPurchaseListener = null;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * The billing client hands purchase results to its listener, not through activity results, so
     * no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("Activity result " + requestCode + "," + resultCode + " is not a billing result.");
        // Always false, so callers handle every activity result themselves.
        return false;
    }

    /**
     * Starts the purchase flow of a one-time product; the listener hears the outcome.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws here, before the SKU or listener is stored, if another operation is running.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + sku + " (request " + requestCode + ")");
        // Kept so the purchase update can be matched to the SKU being bought.
        mPurchasingSku = sku;
        mPurchaseListener = listener;

        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(act, params);
        // A rejected launch ends the flow at once and calls the listener synchronously, which also
        // clears the busy flag.
        if (responseCode != BillingClient.BillingResponse.OK) {
            endPurchase(new IabResult(responseCode, "Unable to buy item"), null);
        }
    }

    private void handlePurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Also catches updates that arrive after the flow was answered or when no flow was
        // started.
        if (mPurchaseListener == null) {
            // no purchase flow is waiting (it was answered already)
            return;
        }
        if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            endPurchase(new IabResult(responseCode, "User canceled."), null);
            return;
        }
        if (responseCode != BillingClient.BillingResponse.OK) {
            endPurchase(new IabResult(responseCode, "Problem purchasing item."), null);
            return;
        }

        Purchase bought = null;
        if (purchases != null) {
            // The last purchase in the list with the wanted SKU wins and all others are ignored.
            // For example, with SKU "b" and purchases a, b, purchase b is chosen.
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(mPurchasingSku)) {
                    bought = purchase;
                }
            }
        }
        // An OK answer still fails unless a matching purchase exists and its signature verifies;
        // only then does the listener get a PurchaseOld.
        if (bought == null) {
            endPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "The purchase of " + mPurchasingSku + " was not reported."), null);
        } else if (!verifyPurchase(mSignatureBase64, bought.getOriginalJson(), bought.getSignature())) {
            endPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + mPurchasingSku), null);
        } else {
            endPurchase(new IabResult(responseCode, "Success"),
                    new PurchaseOld(BillingClient.SkuType.INAPP, bought));
        }
    }

    private void endPurchase(IabResult result, PurchaseOld purchase) {
        // State and the busy flag are cleared before the listener runs, so the listener can start
        // the next operation, such as consumeAsync, without IabAsyncInProgressException.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mPurchasingSku = null;
        flagEndAsync();
        logDebug("Purchase finished: " + result);
        if (!mDisposed && listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Queries the purchases the account owns (one-time products, and subscriptions where supported)
     * and, if querySkuDetails, the listings of those and of the SKUs named.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The owned purchases are queried synchronously on the calling thread, and only the
        // listing queries are asynchronous.
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();

        int responseCode = queryOwned(inventory, BillingClient.SkuType.INAPP);
        if (responseCode == BillingClient.BillingResponse.OK && mSubscriptionsSupported) {
            // Subscriptions are queried only if the one-time query succeeded, so responseCode
            // holds the last query made.
            responseCode = queryOwned(inventory, BillingClient.SkuType.SUBS);
        }
        if (responseCode != BillingClient.BillingResponse.OK) {
            // Any failure reports a null inventory.
            endQuery(listener, new IabResult(responseCode,
                    "Error refreshing inventory (querying owned items)."), null);
            return;
        }
        if (!querySkuDetails) {
            endQuery(listener, new IabResult(responseCode, "Inventory refresh successful."), inventory);
            return;
        }

        // Computed now, because the inventory already holds every owned purchase and the listing
        // queries add only details.
        final List<String> subsSkus = skusToList(inventory, BillingClient.SkuType.SUBS, moreSubsSkus);
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                endQuery(listener, new IabResult(BillingClient.BillingResponse.OK,
                        "Inventory refresh successful."), inventory);
            }
        };
        // The chain runs one-time listings, then subscription listings if supported, then finish.
        // A failing step ends the query with a null inventory and skips the rest.
        querySkuDetails(BillingClient.SkuType.INAPP,
                skusToList(inventory, BillingClient.SkuType.INAPP, moreItemSkus), inventory, listener,
                new Runnable() {
                    @Override
                    public void run() {
                        if (mSubscriptionsSupported) {
                            querySkuDetails(BillingClient.SkuType.SUBS, subsSkus, inventory, listener, finish);
                        } else {
                            finish.run();
                        }
                    }
                });
    }

    /** Adds the owned purchases of a type whose signatures check out; returns the response code. */
    private int queryOwned(Inventory inventory, String itemType) {
        // queryPurchases answers synchronously from the billing client.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(itemType);
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            return result.getResponseCode();
        }
        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                // A purchase whose signature fails is left out and logged, but the query still
                // succeeds.
                if (verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
                    inventory.addPurchase(new PurchaseOld(itemType, purchase));
                } else {
                    Log.w(TAG, "Signature verification failed for owned sku " + purchase.getSku()
                            + "; left out of the inventory.");
                }
            }
        }
        return BillingClient.BillingResponse.OK;
    }

    /**
     * The owned SKUs of the type come first, followed by each extra SKU not already listed. For
     * example, owned [a] and extra [a, b] give [a, b]. A null extra list adds nothing.
     */
    private List<String> skusToList(Inventory inventory, String itemType, List<String> moreSkus) {
        List<String> skus = new ArrayList<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        return skus;
    }

    private void querySkuDetails(String itemType, List<String> skus, final Inventory inventory,
                                 final QueryInventoryFinishedListener listener, final Runnable next) {
        // An empty list skips the request and runs the next step synchronously.
        if (skus.isEmpty()) {
            next.run();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(itemType)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // A failed listing query ends the whole inventory query.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    endQuery(listener, new IabResult(responseCode,
                            "Error refreshing inventory (querying prices of items)."), null);
                    return;
                }
                // The listings are added as they come, so a SKU the store does not know just has
                // no details.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        inventory.addSkuDetails(new SkuDetailsOld(details));
                    }
                }
                next.run();
            }
        });
    }

    /**
     * The busy flag is cleared before the listener runs, so the listener can start another
     * operation.
     */
    private void endQuery(QueryInventoryFinishedListener listener, IabResult result, Inventory inventory) {
        flagEndAsync();
        logDebug("Inventory query finished: " + result);
        if (!mDisposed && listener != null) {
            listener.onQueryInventoryFinished(result, inventory);
        }
    }

    /**
     * Consumes a one-time product the account owns, so that it can be bought again.
     */
    public void consumeAsync(final PurchaseOld purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // The flag is set before validation; each invalid case ends through endConsume, which
        // clears it again.
        flagStartAsync("consume");
        // Only one-time products can be consumed, so subscriptions are rejected.
        if (!BillingClient.SkuType.INAPP.equals(purchase.getItemType())) {
            endConsume(listener, purchase, new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed."));
            return;
        }
        // The billing client consumes by token, so an empty token is rejected before any call.
        if (TextUtils.isEmpty(purchase.getToken())) {
            endConsume(listener, purchase, new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "PurchaseInfo is missing token for sku: " + purchase.getSku()));
            return;
        }
        mBillingClient.consumeAsync(purchase.getToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // Every answer, success or not, ends through endConsume, so the flag is always
                // cleared.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    endConsume(listener, purchase, new IabResult(responseCode,
                            "Successful consume of sku " + purchase.getSku()));
                } else {
                    endConsume(listener, purchase, new IabResult(responseCode,
                            "Error consuming sku " + purchase.getSku()));
                }
            }
        });
    }

    private void endConsume(OnConsumeFinishedListener listener, PurchaseOld purchase, IabResult result) {
        flagEndAsync();
        logDebug("Consume finished: " + result);
        if (!mDisposed && listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    /**
     * Check and set happen together; if busy, it throws and nothing changes.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears unconditionally, even when no operation was running.
     */
    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Whether signature is the store's SHA1withRSA signature of signedData under the public key.
     * An empty or undecodable key, data or signature never verifies.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Missing input is treated as a failed check, never as an exception.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // A malformed base64 string throws IllegalArgumentException, which is caught below.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be an X.509 SubjectPublicKeyInfo encoding of an RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The JSON is checked byte for byte as UTF-8, so any change to the string makes
            // verification fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Debug lines appear only after enableDebugLogging(true); warnings are always logged.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}

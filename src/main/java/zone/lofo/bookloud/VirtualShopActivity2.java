/*
 * Shows a store screen of Google Play Billing subscriptions in three lists (ad removal, friend
 * packs, group plans), marks the ones the user already owns, starts purchase flows and records
 * purchases in a Parse backend. onCreate builds three RecyclerViews whose adapters share one
 * `subscribed` map, then setupStore creates a BillingManager that reports back through
 * UpdateListener. When billing setup finishes, querySkuDetails fetches details for all seven SKUs,
 * sorts each bucket by price and refreshes the adapters. Owned purchases fill `subscribed`, and
 * expireSubscription then marks backend quota rows as expired when their SKU is not in that map. A
 * new purchase goes to recordIAPSubscriptionPurchase, which writes transaction and quota rows and
 * then closes the activity with RESULT_OK; the SKU prefix (noad, friendpack, group) picks the
 * bucket, icon, purchase call and quota row throughout.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.billing2.BillingManager;

public class VirtualShopActivity2 extends AppCompatActivity {

    private final String TAG = "VirtualShopActivity2";
    /**
     * Spinner shown once billing setup finishes; it is dismissed after the SKU lists are displayed
     * or when an error dialog is shown.
     */
    private KProgressHUD hud;
    /**
     * The three lists are bound by ButterKnife in onCreate and are null until that bind call has
     * run.
     */
    @BindView(R.id.recylerViewAdShop)
    RecyclerView recylerViewAdShop;
    @BindView(R.id.recylerViewFriendShop)
    RecyclerView recylerViewFriendShop;
    @BindView(R.id.recylerViewGroupShop)
    RecyclerView recylerViewGroupShop;

    /**
     * Filled only by querySkuDetails; each adapter holds a reference to the same list, so adding
     * rows here and then calling notifyDataSetChanged updates the screen.
     */
    private ArrayList<ShopViewData> ads = new ArrayList<>();
    private ArrayList<ShopViewData> friends = new ArrayList<>();
    private ArrayList<ShopViewData> groups = new ArrayList<>();
    private ShopViewAdapter shopAdAdapter;
    private ShopViewAdapter shopFriendAdapter;
    private ShopViewAdapter shopGroupAdapter;

    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    /**
     * Maps each owned SKU to true; only true is ever stored, so a missing key means not owned. The
     * same map instance is handed to all three adapters, so puts made by UpdateListener show up
     * the next time rows are bound.
     */
    private HashMap<String, Boolean> subscribed = new HashMap<>();

    /**
     * The SKU prefix decides routing everywhere in this class, and the suffix is parsed as a quota
     * amount in recordIAPSubscriptionPurchase, for example "friendpack30" gives 30 and
     * "groupnolimit" gives -1.
     */
    private final String[] adskus = { "noad10" };

    private final String[] friendskus = {
            "friendpack5", "friendpack30", "friendpack300"
    };

    private final String[] groupskus = { "group30", "group100", "groupnolimit" };

    private final ArrayList<String> adskuslist = new ArrayList<>(Arrays.asList(adskus));
    private final ArrayList<String> friendskuslist = new ArrayList<>(Arrays.asList(friendskus));
    private final ArrayList<String> groupskuslist = new ArrayList<>(Arrays.asList(groupskus));

    /**
     * Union of all seven SKUs, used both as the detail query list and as the filter that decides
     * which purchases are handled.
     */
    private ArrayList<String> totalskuslist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_shop);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Filled before setupStore creates the BillingManager, because the purchase and SKU
        // callbacks read this list.
        totalskuslist.addAll(adskuslist);
        totalskuslist.addAll(friendskuslist);
        totalskuslist.addAll(groupskuslist);

        recylerViewAdShop.setLayoutManager(new LinearLayoutManager(this));
        recylerViewFriendShop.setLayoutManager(new LinearLayoutManager(this));
        recylerViewGroupShop.setLayoutManager(new LinearLayoutManager(this));

        // All three adapters receive the same `subscribed` map, so one put marks the row in
        // whichever list shows that SKU.
        shopAdAdapter = new ShopViewAdapter(this, ads, subscribed);
        shopFriendAdapter = new ShopViewAdapter(this, friends, subscribed);
        shopGroupAdapter = new ShopViewAdapter(this, groups, subscribed);

        recylerViewAdShop.setAdapter(shopAdAdapter);
        recylerViewFriendShop.setAdapter(shopFriendAdapter);
        recylerViewGroupShop.setAdapter(shopGroupAdapter);

        // Called last, so the views, adapters and SKU list already exist when any billing callback
        // touches them.
        setupStore();

    }

    /**
     * Builds the BillingManager with the update listener; queryPurchases is called here only if
     * the client response code already reads OK right after construction.
     */
    private void setupStore() {
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(this, mUpdateListener);

        if (mBillingManager!=null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }
    }

    /**
     * Row model built from one SkuDetails; with null details it keeps its defaults: gift icon,
     * empty texts, SKU "" and price 0.
     */
    public class ShopViewData {
        private int icon = R.drawable.gift_icon;
        private String title = "";
        private String description = "";
        private String price = "";
        private long priceAmountMicro = 0;
        private String SKU = "";

        public ShopViewData(SkuDetails skuDetails) {
            if (skuDetails!=null) {
                String priceStr = skuDetails.getPrice();
                // Strips a zero fraction, e.g. "90.00" becomes "90"; replace removes every ".00"
                // in the string, not only a trailing one.
                if (priceStr.endsWith(".00")) {
                    priceStr = priceStr.replace(".00","");
                }
                this.title  = skuDetails.getTitle();
                this.description  = skuDetails.getDescription();
                this.SKU = skuDetails.getSku();
                this.priceAmountMicro = skuDetails.getPriceAmountMicros();
                // The period label defaults to month; the ISO 8601 durations P1W, P1M, P3M, P6M
                // and P1Y pick their own labels, and any other value keeps the month label.
                String period = getString(R.string.periodMonth);
                if (skuDetails.getSubscriptionPeriod().equalsIgnoreCase("P1M")) {
                    period = getString(R.string.periodMonth);
                } else if (skuDetails.getSubscriptionPeriod().equalsIgnoreCase("P3M")) {
                    period = getString(R.string.periodSeason);
                } else if (skuDetails.getSubscriptionPeriod().equalsIgnoreCase("P1W")) {
                    period = getString(R.string.periodWeek);
                } else if (skuDetails.getSubscriptionPeriod().equalsIgnoreCase("P6M")) {
                    period = getString(R.string.periodHalfYear);
                } else if (skuDetails.getSubscriptionPeriod().equalsIgnoreCase("P1Y")) {
                    period = getString(R.string.periodYear);
                }

                // Display price is currency code, "$ ", trimmed price and period label joined
                // together; for example code "TWD" and price "90.00" give "TWD$ 90" followed by
                // the month label.
                this.price = skuDetails.getPriceCurrencyCode() + "$ " + priceStr + period;

                // Icon comes from the SKU prefix; group SKUs keep the default gift icon.
                if (this.SKU.startsWith("friendpack")) {
                    this.icon = R.drawable.friends;
                } else if (this.SKU.startsWith("noad")) {
                    this.icon = R.drawable.noads;
                }

            } else {
                Log.d(TAG, "SKU DETAILS IS NULL");
            }
        }

        public int getIcon() {
            return icon;
        }
        public String getTitle() {
            return title;
        }
        public String getDescription() {
            return description;
        }
        public String getPrice() {
            return this.price;
        }
        public long getPriceAmountMicros() {
            return this.priceAmountMicro;
        }
        public String getSKU() {
            return SKU;
        }
    }

    /**
     * One adapter per bucket; when its list is empty it shows a single placeholder row instead of
     * shop items.
     */
    private class ShopViewAdapter extends RecyclerView.Adapter<ShopViewAdapter.ViewHolder> {
        private static final int VIEW_TYPE_EMPTY = 2;
        private static final int VIEW_TYPE_NORMAL = 1;
        /**
         * The constructor replaces this empty map with the activity's shared one.
         */
        private HashMap<String, Boolean> subscribed = new HashMap<>();
        private Context context;
        private List<ShopViewData> mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView gTitle;
            public TextView gDescription;
            public TextView gPrice;
            public ImageView gImage;
            public ImageView gButtonBuy;

            public ViewHolder(View itemView) {
                super(itemView);

                gTitle = (TextView) itemView.findViewById(R.id.gTitle);
                gDescription = (TextView) itemView.findViewById(R.id.gDescription);
                gPrice = (TextView) itemView.findViewById(R.id.gPrice);
                gImage = (ImageView) itemView.findViewById(R.id.gImage);
                gButtonBuy = (ImageView) itemView.findViewById(R.id.gButtonBuy);
            }
        }

        public ShopViewAdapter(Context context, List<ShopViewData> dataset, HashMap<String, Boolean> subscribed) {
            this.context = context;
            this.mDataset = dataset;
            this.subscribed = subscribed;
        }

        @Override
        public ShopViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v;
            // A placeholder row uses the empty-shop layout; onBindViewHolder fills views only for
            // normal rows.
            if (viewType == VIEW_TYPE_EMPTY) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_shop_view, viewGroup, false);
            } else {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_shop_item, viewGroup, false);
            }
            return new ShopViewAdapter.ViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends on the list size, not the position, which pairs with
            // getItemCount returning 1 for an empty list so that one placeholder row appears.
            if (mDataset.size() == 0) {
                return VIEW_TYPE_EMPTY;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }

        @Override
        public void onBindViewHolder(ShopViewAdapter.ViewHolder viewHolder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
                final ShopViewData shopViewData = mDataset.get(position);
                String sku = shopViewData.getSKU();

                viewHolder.gTitle.setText(shopViewData.getTitle());
                viewHolder.gDescription.setText(shopViewData.getDescription());
                viewHolder.gImage.setImageResource(shopViewData.getIcon());
                int buyIcon = R.drawable.cart;
                // containsKey is checked before unboxing the Boolean; owned SKUs show a check mark
                // instead of the cart.
                if (this.subscribed.containsKey(sku) && this.subscribed.get(sku)) {
                    buyIcon = R.drawable.checked_pink;
                }

                viewHolder.gButtonBuy.setImageResource(buyIcon);
                viewHolder.gPrice.setText(shopViewData.getPrice());
                viewHolder.gButtonBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a group plan, when a group SKU is already owned, that SKU is passed
                        // in a one-element list to the overload that also takes current SKUs;
                        // otherwise the plain purchase call is made.
                        if (shopViewData.getSKU().startsWith("group")) {
                            if (isGroupSubscribed()) {
                                ArrayList<String> currentSubscriptionSku = new ArrayList<>();
                                currentSubscriptionSku.add(getCurrentGroupSku());
                                mBillingManager.initiatePurchaseFlow(shopViewData.getSKU(),
                                        currentSubscriptionSku, BillingClient.SkuType.SUBS);
                            } else {
                                mBillingManager.initiatePurchaseFlow(shopViewData.getSKU(),
                                        BillingClient.SkuType.SUBS);
                            }
                        } else if (shopViewData.getSKU().startsWith("friendpack")) {
                            // Friend packs follow the same rule as groups, using the first owned
                            // friend SKU.
                            if (isFriendSubscribed()) {
                                ArrayList<String> currentSubscriptionSku = new ArrayList<>();
                                currentSubscriptionSku.add(getCurrentFriendSku());
                                mBillingManager.initiatePurchaseFlow(shopViewData.getSKU(),
                                        currentSubscriptionSku, BillingClient.SkuType.SUBS);
                            } else {
                                mBillingManager.initiatePurchaseFlow(shopViewData.getSKU(),
                                        BillingClient.SkuType.SUBS);
                            }
                        } else {
                            // noad and any other prefix start a plain subscription flow.
                            mBillingManager.initiatePurchaseFlow(shopViewData.getSKU(),
                                    BillingClient.SkuType.SUBS);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null dataset counts as empty and still yields the single placeholder row.
            int count = (mDataset == null) ? 0 : mDataset.size();

            // an empty list still shows one placeholder row
            if (count == 0) {
                return 1;
            } else {
                return count;
            }

        }
    }

    /**
     * Writes an IAPTransaction row for the current user, applies the prefix-specific backend
     * change, then shows a success dialog. Every save runs in the background and its result is not
     * checked here.
     */
    private void recordIAPSubscriptionPurchase(Purchase purchase) {
        Log.d(TAG, "recordIAPSubscriptionPurchase -- " + purchase.getSku());
        ParseObject iapTransaction = new ParseObject("IAPTransaction");
        iapTransaction.put("user", ParseUser.getCurrentUser());
        iapTransaction.put("type", "subscription");
        iapTransaction.put("device", "android");
        iapTransaction.put("sku", purchase.getSku());
        iapTransaction.saveInBackground();

        String msg = "";
        if (purchase.getSku().startsWith("noad")) {
            // Ad removal is recorded by setting the user's "group" field to "paid-vip".
            ParseUser.getCurrentUser().put("group","paid-vip");
            ParseUser.getCurrentUser().saveInBackground();
            msg = getString(R.string.msg_ads_removed);
        } else if (purchase.getSku().startsWith("friendpack")) {
            msg = getString(R.string.msg_friends_added);
            // Suffix parse, e.g. "friendpack300" gives "300" and then 300; every SKU in friendskus
            // has a numeric suffix, and parseInt would throw NumberFormatException on any other.
            String numStr = purchase.getSku().replaceAll("friendpack","");
            int num = Integer.parseInt(numStr);
            if (num > 0) {
                ParseObject transaction = new ParseObject("friendQuota");
                transaction.put("type","subscription");
                transaction.put("sku",purchase.getSku());
                transaction.put("codeEntered",ParseUser.getCurrentUser());
                transaction.put("amount",num);
                transaction.put("status","active");
                // Links the quota row to the transaction row created above, so expireSubscription
                // can read the SKU back through this pointer.
                transaction.put("iapTransaction", iapTransaction);
                transaction.saveInBackground();
            } else {
                Log.d(TAG, "error friendpack number isn't greater than 0");
            }
        } else if (purchase.getSku().startsWith("group")) {
            msg = getString(R.string.msg_group_subscribed);
            // "group100" gives "100"; "groupnolimit" gives "nolimit", which is stored with amount
            // -1 rather than a count.
            String numStr = purchase.getSku().replaceAll("group","");
            if (numStr.equalsIgnoreCase("nolimit")) {
                ParseObject transaction = new ParseObject("groupMemberQuota");
                transaction.put("type","subscription");
                transaction.put("sku",purchase.getSku());
                transaction.put("codeEntered",ParseUser.getCurrentUser());
                transaction.put("amount",-1);
                transaction.put("status","active");
                transaction.put("iapTransaction", iapTransaction);
                transaction.saveInBackground();
            }  else {
                int num = Integer.parseInt(numStr);
                if (num > 0) {
                    ParseObject transaction = new ParseObject("groupMemberQuota");
                    transaction.put("type", "subscription");
                    transaction.put("sku", purchase.getSku());
                    transaction.put("codeEntered", ParseUser.getCurrentUser());
                    transaction.put("amount", num);
                    transaction.put("status", "active");
                    transaction.put("iapTransaction", iapTransaction);
                    transaction.saveInBackground();
                } else {
                    Log.d(TAG, "error group member number isn't greater than 0");
                }
            }
        }

        // Confirming dismisses the dialog, sets RESULT_OK and finishes the activity, so the screen
        // closes after a recorded purchase; each recorded purchase opens its own dialog.
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.congratulations))
                .setContentText(msg)
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Runs two independent background queries for the current user's active subscription quota
     * rows that carry a transaction, and marks as expired each row whose transaction SKU is not a
     * key in `subscribed`. It must run after `subscribed` has been filled, or rows for owned SKUs
     * would be expired too.
     */
    private void expireSubscription() {
        // check if still subscribed or not
        ParseQuery<ParseObject> friendQuery = new ParseQuery<>("friendQuota");
        friendQuery.whereEqualTo("type","subscription");
        friendQuery.whereEqualTo("status", "active");
        friendQuery.whereEqualTo("codeEntered",ParseUser.getCurrentUser());
        friendQuery.whereExists("iapTransaction");
        // include loads the linked IAPTransaction in the same query, so getString("sku") below
        // reads it without another fetch.
        friendQuery.include("iapTransaction");
        friendQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // On a query error nothing is changed.
                if (e == null) {
                    for (ParseObject sub : list) {
                        ParseObject pObj = sub.getParseObject("iapTransaction");
                        String sku = pObj.getString("sku");
                        // Only key presence is checked, which is enough because only true values
                        // are ever stored.
                        if (!subscribed.containsKey(sku)) {
                            Log.d("cococo","subscription action EXPIRED : " + sku);
                            sub.put("status","expired");
                            sub.saveInBackground();
                        } else {
                            Log.d("cococo","subscription action STILL ACTIVE : " + sku);
                        }
                    }
                }
            }
        });

        ParseQuery<ParseObject> groupQuery = new ParseQuery<>("groupMemberQuota");
        groupQuery.whereEqualTo("type","subscription");
        groupQuery.whereEqualTo("status", "active");
        groupQuery.whereEqualTo("codeEntered",ParseUser.getCurrentUser());
        groupQuery.whereExists("iapTransaction");
        groupQuery.include("iapTransaction");
        groupQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    for (ParseObject sub : list) {
                        ParseObject pObj = sub.getParseObject("iapTransaction");
                        String sku = pObj.getString("sku");
                        // Same rule as for friend quotas, applied to group member quotas.
                        if (!subscribed.containsKey(sku)) {
                            sub.put("status","expired");
                            sub.saveInBackground();
                        }
                    }
                }
            }
        });

    }


    /**
     * Returns the first owned SKU in groupskus order, or "" when none is owned; the click handler
     * calls it only after isGroupSubscribed returned true.
     */
    private String getCurrentGroupSku() {
        for (String sku : groupskus) {
            if (subscribed.containsKey(sku) && subscribed.get(sku)) {
                return sku;
            }
        }
        return "";
    }
    /**
     * True when any group SKU is marked owned.
     */
    private boolean isGroupSubscribed() {
        for (String sku : groupskus) {
            if (subscribed.containsKey(sku) && subscribed.get(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first owned friend SKU in friendskus order, or "" when none is owned.
     */
    private String getCurrentFriendSku() {
        for (String sku : friendskus) {
            if (subscribed.containsKey(sku) && subscribed.get(sku)) {
                return sku;
            }
        }
        return "";
    }
    /**
     * True when any friend SKU is marked owned.
     */
    private boolean isFriendSubscribed() {
        for (String sku : friendskus) {
            if (subscribed.containsKey(sku) && subscribed.get(sku)) {
                return true;
            }
        }
        return false;
    }

    private void querySkuDetails() {
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: " + (System.currentTimeMillis() - startTime)+"ms");
        // All seven SKUs, the noad one included, are queried as subscription type.
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, totalskuslist,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // A non-OK response is only logged.
                        if (responseCode != BillingClient.BillingResponse.OK) {
                            Log.w(TAG, "Unsuccessful query for type: " +
                                    BillingClient.SkuType.SUBS + ". Error code: " + responseCode);
                        } else if (skuDetailsList != null
                                && skuDetailsList.size() > 0) {

                            // Process the result.
                            for (SkuDetails details : skuDetailsList) {
                                String productSKU = details.getSku();
                                Log.d(TAG, "Adding sku: " + details);
                                if (details!=null) {
                                    Log.d(TAG, "Got a one SKU back ");
                                    // Sorts each returned SKU into a bucket by prefix; a SKU with
                                    // any other prefix is dropped.
                                    if (productSKU.startsWith("noad")) {
                                        ads.add(new ShopViewData(details));
                                    } else if (productSKU.startsWith("friendpack")) {
                                        friends.add(new ShopViewData(details));
                                    } else if (productSKU.startsWith("group")) {
                                        groups.add(new ShopViewData(details));
                                    }
                                } else {
                                    Log.d(TAG, "cannot find " + productSKU + " from inventory returned");
                                }
                            }

                            // No usable SKUs in any bucket leads to the error dialog.
                            if (ads.size()==0 && friends.size()==0 && groups.size()==0) {
                                displayAnErrorIfNeeded();
                            } else {
                                if (shopAdAdapter!=null && shopFriendAdapter!=null && shopGroupAdapter!=null) {
                                    // Sorts ascending by price in micros, e.g. 30000000 comes
                                    // before 90000000; explicit comparisons avoid the overflow
                                    // that subtracting longs could cause.
                                    Collections.sort(ads,new Comparator<ShopViewData>() {
                                        @Override
                                        public int compare(ShopViewData obj1, ShopViewData obj2)
                                        {
                                            // ## Ascending order
                                            long priceAmount1 = obj1.getPriceAmountMicros();
                                            long priceAmount2 = obj2.getPriceAmountMicros();

                                            return (priceAmount1 < priceAmount2 ? -1 : (priceAmount1 > priceAmount2 ? 1 : 0));
                                        }
                                    });

                                    Collections.sort(groups,new Comparator<ShopViewData>() {
                                        @Override
                                        public int compare(ShopViewData obj1, ShopViewData obj2)
                                        {
                                            // ## Ascending order
                                            long priceAmount1 = obj1.getPriceAmountMicros();
                                            long priceAmount2 = obj2.getPriceAmountMicros();

                                            return (priceAmount1 < priceAmount2 ? -1 : (priceAmount1 > priceAmount2 ? 1 : 0));
                                        }
                                    });

                                    Collections.sort(friends,new Comparator<ShopViewData>() {
                                        @Override
                                        public int compare(ShopViewData obj1, ShopViewData obj2)
                                        {
                                            // ## Ascending order
                                            long priceAmount1 = obj1.getPriceAmountMicros();
                                            long priceAmount2 = obj2.getPriceAmountMicros();

                                            return (priceAmount1 < priceAmount2 ? -1 : (priceAmount1 > priceAmount2 ? 1 : 0));
                                        }
                                    });

                                    // Adapters are notified only after sorting, so rows appear in
                                    // price order.
                                    shopAdAdapter.notifyDataSetChanged();
                                    shopFriendAdapter.notifyDataSetChanged();
                                    shopGroupAdapter.notifyDataSetChanged();
                                    hud.dismiss();
                                } else {
                                    displayAnErrorIfNeeded();
                                }
                            }

                        }
                    }
                });
    }

    /**
     * Dismisses the spinner and picks an error message from the client response code: OK means
     * billing works but no SKUs came back, BILLING_UNAVAILABLE has its own text, and every other
     * code gets a generic one.
     */
    private void displayAnErrorIfNeeded() {
        hud.dismiss();
        String errorText;
        switch (mBillingManager.getBillingClientResponseCode()) {
            case BillingClient.BillingResponse.OK:
                errorText = getString(R.string.error_no_skus);
                break;
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                errorText = getString(R.string.error_billing_unavailable);
                break;
            default:
                errorText = getString(R.string.error_billing_default);
                break;
        }
        if (!errorText.isEmpty()) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.congratulations))
                    .setContentText(errorText)
                    .setConfirmText("OK")
                    .show();

        }
    }

    /**
     * Receives BillingManager callbacks and connects them to the screen and the backend.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            // The spinner is shown through a post to the root view, while the SKU query starts
            // right away.
            findViewById(R.id.activity_virtual_shop).post(new Runnable() {
                @Override
                public void run() {
                    hud.show();
                }
            });
            querySkuDetails();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(TAG, "onConsumeFinished. Purchase token: " + token + ", result: " + result);
            // After a successful consume, stored quota rows are checked against `subscribed`
            // again.
            if (result == BillingClient.BillingResponse.OK) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Log.d(TAG, "End onConsumeFinished flow.");
                expireSubscription();
            } else {
                Log.d(TAG, "onIabPurchaseFinished - Error purchasing: " + result);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated Started");
            for (Purchase purchase : purchases) {
                // Purchases of SKUs this screen does not sell are skipped.
                if (!totalskuslist.contains(purchase.getSku())) {
                    continue;
                }
                Log.d(TAG, "Purchased: " + purchase.getSku() + ", with signature: " + purchase.getSignature() + ", update UI");
                // Marks the SKU owned and refreshes only the adapter of its bucket, then records
                // the purchase, which opens the closing dialog.
                subscribed.put(purchase.getSku(),true);
                if (purchase.getSku().startsWith("noad")) {
                    shopAdAdapter.notifyDataSetChanged();
                } else if (purchase.getSku().startsWith("friendpack")) {
                    shopFriendAdapter.notifyDataSetChanged();
                } else if (purchase.getSku().startsWith("group")) {
                    shopGroupAdapter.notifyDataSetChanged();
                }

                if (totalskuslist.contains(purchase.getSku())) {
                    Log.d(TAG, "Purchased: " + purchase.getSku() +", with signature: " + purchase.getSignature() +", Record it to DB --- ");
                    recordIAPSubscriptionPurchase(purchase);
                }
            }
            Log.d(TAG, "onPurchasesUpdated Done.");
        }

        @Override
        public void previousPurchasesFinished(List<Purchase> purchases) {
            // Marks every known SKU among the past purchases as owned.
            Log.d(TAG, "previousPurchasesFinished Started" + purchases.size());
            boolean somethingPurchased = false;
            for (Purchase purchase : purchases) {
                Log.d(TAG, "Received past purchased item: " + purchase.getSku() + ", with signature: " + purchase.getSignature());
                if (totalskuslist.contains(purchase.getSku())) {
                    Log.d(TAG, "Received past purchased item: " + purchase.getSku() + ", with signature: " + purchase.getSignature()+", Mark UI");
                    subscribed.put(purchase.getSku(),true);
                    somethingPurchased = true;
                }
            }
            // Expiry and the adapter refresh run only when at least one known SKU is owned; with
            // none owned the stored quota rows are left unchanged.
            if (somethingPurchased) {
                // expire stored subscriptions that are no longer among the active purchases
                expireSubscription();
                shopAdAdapter.notifyDataSetChanged();
                shopFriendAdapter.notifyDataSetChanged();
                shopGroupAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "previousPurchasesFinished Done.");
        }
    }
}

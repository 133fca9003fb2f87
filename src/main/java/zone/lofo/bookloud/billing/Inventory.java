/*
 * What an inventory query found: the listings of the SKUs asked for and the purchases the account
 * owns (only those whose signature checked out), each keyed by SKU.
 */
package zone.lofo.bookloud.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetailsOld> mSkuMap = new HashMap<>();
    private final Map<String, PurchaseOld> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetailsOld getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public PurchaseOld getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetailsOld details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(PurchaseOld purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** SKUs of the owned purchases of one item type. */
    List<String> getOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (PurchaseOld purchase : mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }
}

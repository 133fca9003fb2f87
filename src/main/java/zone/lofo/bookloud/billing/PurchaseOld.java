/*
 * A purchase as IabHelper hands it over: the billing client's purchase of one item type, with the
 * JSON and the store's signature of it.
 */
package zone.lofo.bookloud.billing;

import com.android.billingclient.api.Purchase;

public class PurchaseOld {

    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    PurchaseOld(String itemType, Purchase purchase) {
        mItemType = itemType;
        mSku = purchase.getSku();
        mToken = purchase.getPurchaseToken();
        mOriginalJson = purchase.getOriginalJson();
        mSignature = purchase.getSignature();
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseOld(type:" + mItemType + "):" + mOriginalJson;
    }
}

/*
 * A store listing of one SKU as IabHelper hands it over, copied from the billing client's details.
 */
package zone.lofo.bookloud.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * One listing holds the SKU, title, price text and currency code.
 */
public class SkuDetailsOld {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    /**
     * The four values are read once, and no reference to the SkuDetails is kept.
     */
    SkuDetailsOld(SkuDetails details) {
        mSku = details.getSku();
        mTitle = details.getTitle();
        mPrice = details.getPrice();
        mPriceCurrencyCode = details.getPriceCurrencyCode();
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        // The fields are joined with single spaces, and a null field prints as "null".
        return "SkuDetailsOld:" + mSku + " " + mTitle + " " + mPrice + " " + mPriceCurrencyCode;
    }
}

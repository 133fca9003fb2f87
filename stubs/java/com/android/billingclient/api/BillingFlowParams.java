// Stand-in for Play Billing 1.x's BillingFlowParams (com.android.billingclient.api): what a purchase
// flow buys (a SKU of a type) and, for a subscription change, which SKUs it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

    private final String sku;
    private final String skuType;
    private final ArrayList<String> oldSkus;

    private BillingFlowParams(String sku, String skuType, ArrayList<String> oldSkus) {
        this.sku = sku;
        this.skuType = skuType;
        this.oldSkus = oldSkus;
    }

    /**
     * These getters are package-private here, where the library's are public.
     */
    String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    ArrayList<String> getOldSkus() {
        return oldSkus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String sku;
        private String skuType;
        private ArrayList<String> oldSkus = new ArrayList<>();

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            this.oldSkus = oldSkus == null ? new ArrayList<String>() : oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType, oldSkus);
        }
    }
}

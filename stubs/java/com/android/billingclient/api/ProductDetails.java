/* Stand-in for Google Play Billing's ProductDetails, made by BillingClient.listProduct. */
package com.android.billingclient.api;

public class ProductDetails {
    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final String mPriceCurrencyCode;
        private final long mPriceAmountMicros;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            mFormattedPrice = formattedPrice;
            mPriceCurrencyCode = priceCurrencyCode;
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }
    }

    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOfferDetails;

    ProductDetails(String productId, OneTimePurchaseOfferDetails offerDetails) {
        mProductId = productId;
        mOfferDetails = offerDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * This is always set here, since listProduct makes only one-time products, while the library
     * gives null for products without a one-time offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOfferDetails;
    }
}

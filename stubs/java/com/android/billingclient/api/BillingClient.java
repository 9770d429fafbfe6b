/*
 * Stand-in for Google Play Billing's BillingClient: the billing service (the store app on a device) is
 * not here. It answers unpaid: its store lists no product, owns no purchase and cancels every purchase
 * flow until a test's own listProduct, ownPurchase or payNextFlow says otherwise. It signs nothing.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    private static final Map<String, ProductDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static Purchase sNextFlowPurchase;

    /** What a developer lists in the store's console. */
    public static void listProduct(String productId, String formattedPrice, String currencyCode, long priceMicros) {
        sProducts.put(productId, new ProductDetails(productId,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, currencyCode, priceMicros)));
    }

    /** A purchase that the user already owns. */
    public static void ownPurchase(Purchase purchase) {
        sOwned.add(purchase);
    }

    /** The user pays in the next purchase flow, which then owns this purchase. */
    public static void payNextFlow(Purchase purchase) {
        sNextFlowPurchase = purchase;
    }

    public static void clearStore() {
        sProducts.clear();
        sOwned.clear();
        sNextFlowPurchase = null;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * This builds even when no listener was set, unlike the library's build, which throws
         * without one.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * This reports OK and sets ready at once, before returning, while the library connects to the
     * Play service and reports later.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * This answers before returning and ignores each product's type.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (sProducts.containsKey(product.productId))
                found.add(sProducts.get(product.productId));
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * This ignores the product type and answers before returning with every owned purchase.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(sOwned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = sOwned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.purchaseToken);
    }

    /** The store screen answers later, on the main thread, after this returns. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase paid = sNextFlowPurchase;
        sNextFlowPurchase = null;
        if (paid != null)
            sOwned.add(paid);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid == null)
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(paid));
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}

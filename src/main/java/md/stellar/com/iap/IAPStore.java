/*
 * Wraps the Google Play Billing client for one-time in-app products and reports results to native
 * code. A single static instance, created by `init` and dropped by `onFinalize`, serves every
 * static call. Each request goes through `executeServiceRequest`, which connects first when needed
 * and runs a failure callback if connecting fails. Fetched ProductDetails are cached so purchase
 * payloads can carry currency and price. A purchase launches the billing flow;
 * `onPurchasesUpdated` then verifies and consumes owned purchases, and `finalizePurchase` clears
 * the running flags and reports each outcome.
 */
package md.stellar.com.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import md.stellar.com.params.Params;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IAPStore implements PurchasesUpdatedListener {
    private static final String TAG = "IAPStore";

    /**
     * Native receiver for a serialized `IAPModels.Products` message, or null when the fetch
     * failed.
     */
    private static native void onProductsHandler(byte[] data);

    /**
     * Native receiver for the overall restore outcome; true even when no purchases were found.
     */
    private static native void onPurchasesRestored(Boolean success);

    /**
     * Native receiver for one purchase result: store id, Params bytes or null, and an
     * `IAPPurchaseStatus` code.
     */
    private static native void onPurchaseHandler(String storeId, byte[] data, int status);

    /**
     * Last non-empty product list returned by `fetchProducts`. `getPurchasePayload` reads it for
     * currency and price, and an empty successful result keeps the previous contents.
     */
    private static final List<ProductDetails> products = new ArrayList<>();
    /**
     * Store ids listed here are never consumed. `consumePurchases` finalizes them by signature
     * alone, and `fetchPurchasesInternal` skips them entirely.
     */
    private static final List<String> nonconsumable = new ArrayList<>();
    /**
     * Key handed to `Security.verifyPurchase`; each signature check uses whatever value is set at
     * that moment.
     */
    private static String publicKey;

    private static IAPStore instance;

    private final Context mContext;
    private BillingClient mClient;

    /**
     * Copied from `mRunningPurchase` on pause. Resume uses it to schedule a restore, and it also
     * suppresses cancel reports in `onPurchasesUpdated`.
     */
    private boolean mRestorePurchase = false;
    /**
     * True from `productPurchaseInternal` until `finalizePurchase` reports the same store id.
     */
    private boolean mRunningPurchase;
    /**
     * Id of the latest purchase request. The failure branches of `onPurchasesUpdated` report
     * against it because those results carry no purchase of their own.
     */
    private String mStoreId;

    public static void init(Context context) {
        // Repeated `init` calls are ignored, so the first Context stays in use.
        if (instance != null)
            return;
        instance = new IAPStore(context);
    }

    public static void onPause() {
        if (instance != null)
            instance.pausePurchasesInternal();
    }

    public static void onResume() {
        if (instance != null)
            instance.resumePurchasesInternal();
    }

    /**
     * Ends the connection and drops the instance; later static calls do nothing until `init` runs
     * again.
     */
    public static void onFinalize() {
        if (instance != null) {
            instance.closeServiceConnection();
            instance = null;
        }
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static void fetchProducts(String[] storeIds) {
        if (instance != null)
            instance.fetchProductsInternal(storeIds);
    }

    public static void fetchPurchases() {
        if (instance != null)
            instance.fetchPurchasesInternal();
    }

    public static void restorePurchases() {
        if (instance != null)
            instance.restorePurchasesInternal();
    }

    public static void purchaseProduct(String productId) {
        if (instance != null)
            instance.productPurchaseInternal(productId);
    }

    public IAPStore(Context context) {
        mContext = context;
        mStoreId = "";
        mRunningPurchase = false;
        // Registering this object as listener routes every billing-flow result to
        // `onPurchasesUpdated`.
        mClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Runs `executeOnSuccess` at once when the client is ready. Otherwise it starts a connection
     * and runs it only on an OK setup result. A non-OK result, or a later
     * `onBillingServiceDisconnected`, runs `executeOnFailed`; either callback may be null.
     */
    private void startServiceConnection(Runnable executeOnSuccess, Runnable executeOnFailed) {
        if (mClient.isReady()) {
            if (executeOnSuccess != null)
                executeOnSuccess.run();
            return;
        }

        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                } else if (executeOnFailed != null) executeOnFailed.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (executeOnFailed != null)
                    executeOnFailed.run();
            }
        });

    }

    /**
     * Runs the request now when connected, or defers it until the connection setup succeeds.
     */
    private void executeServiceRequest(Runnable runnable, Runnable executeOnFailed) {
        if (mClient.isReady())
            runnable.run();
        else
            startServiceConnection(runnable, executeOnFailed);
    }

    /**
     * Only a ready client is ended and cleared; one that is not ready is left as is.
     */
    private void closeServiceConnection() {
        if (mClient != null && mClient.isReady()) {
            mClient.endConnection();
            mClient = null;
        }
    }

    /**
     * A null list sends null to native code to signal failure. An empty list still builds and
     * sends a Products message with no items.
     */
    private void productsHandler(List<IAPProduct> products) {
        if (products == null) {
            onProductsHandler(null);
        } else {
            IAPModels.Products.Builder message = IAPModels.Products.newBuilder();
            for (IAPProduct product : products) {
                IAPModels.Product.Builder productBuilder = message.addItemsBuilder();
                productBuilder.setId(product.getProductId());
                productBuilder.setPrice(product.getPrice());
                productBuilder.setCurrency(product.getCurrency());
                productBuilder.setAmount(product.getAmount());
            }
            onProductsHandler(message.build().toByteArray());
        }
    }

    /**
     * Null or empty Params send null bytes, but the status code is passed in every case.
     */
    private void purchaseHandler(String storeId, Params data, IAPPurchaseStatus status) {
        if (data == null || data.empty()) {
            onPurchaseHandler(storeId, null, status.code);
        } else {
            byte[] bytes = data.getProtoBytes();
            onPurchaseHandler(storeId, bytes, status.code);
        }
    }

    /**
     * An IOException from the check counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Queries all ids as INAPP products in one request; a connection failure is reported as null
     * products, the same as a query error.
     */
    private void fetchProductsInternal(String[] storeIds) {
        executeServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String storeId : storeIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .setProductId(storeId)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            mClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The cache is replaced only by a non-empty result, so cached price data
                    // survives an empty answer.
                    if (!productDetailsList.isEmpty()) {
                        products.clear();
                        products.addAll(productDetailsList);
                    }
                    List<IAPProduct> storeProducts = new ArrayList<>();
                    for (ProductDetails item : productDetailsList) {
                        IAPProduct product = new IAPProduct(item.getProductId());
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
                        // A product without a one-time offer keeps an empty price and currency and
                        // a zero amount.
                        if (offerDetails != null) {
                            product.setPrice(offerDetails.getFormattedPrice());
                            product.setCurrency(offerDetails.getPriceCurrencyCode());
                            // Micros are millionths of the currency unit; for example, 990000 /
                            // 1000000.0 gives an amount of 0.99.
                            product.setAmount(offerDetails.getPriceAmountMicros() / 1000000.0);
                        }
                        storeProducts.add(product);
                    }
                    productsHandler(storeProducts);
                } else {
                    productsHandler(null);
                    Log.e(TAG, "Got an Error code: " + billingResult.getResponseCode() + ", debug message: " + billingResult.getDebugMessage());
                }
            });
        }, () -> {
            productsHandler(null);
        });
    }

    /**
     * Consumes owned consumable purchases found at startup and reports them as UNFINISHED. The
     * failure callback is null, so a connection failure produces no report.
     */
    private void fetchPurchasesInternal() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        executeServiceRequest(() -> mClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    // Pending or product-less purchases are skipped, and only the first product id
                    // of each purchase is used.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().isEmpty())
                        continue;
                    String storeId = purchase.getProducts().get(0);
                    Params data = getPurchasePayload(storeId, purchase);
                    // The signature result affects only reporting: an invalid purchase is still
                    // consumed but is not reported.
                    boolean valid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());

                    if (nonconsumable.contains(storeId))
                        continue;
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // A report is sent only when consumption returns OK and the signature was
                    // valid; any other outcome stays silent.
                    mClient.consumeAsync(consumeParams, (result, outToken) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            if (valid)
                                purchaseHandler(storeId, data, IAPPurchaseStatus.UNFINISHED);
                    });
                }
            }
        }), null);
    }

    /**
     * Records whether a purchase flow was in progress when the app paused.
     */
    private void pausePurchasesInternal() {
        mRestorePurchase = mRunningPurchase;
    }

    private void resumePurchasesInternal() {
        if (!mRestorePurchase)
            return;
        // `Handler()` binds to the calling thread's Looper, so `onResume` must run on a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        // After 3000 ms the flag is cleared and a restore runs, so purchases completed while
        // paused are reported as RESTORED.
        handler.postDelayed(() -> {
            mRestorePurchase = false;
            restorePurchasesInternal();
        }, 3000);
    }

    /**
     * Reports every valid purchased item as RESTORED without consuming it, then calls
     * `onPurchasesRestored(true)`. A query error or a connection failure reports false instead.
     */
    private void restorePurchasesInternal() {
        executeServiceRequest(() -> mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().isEmpty())
                        continue;
                    String storeId = purchase.getProducts().get(0);
                    Params data = getPurchasePayload(storeId, purchase);
                    boolean valid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                    if (valid)
                        purchaseHandler(storeId, data, IAPPurchaseStatus.RESTORED);
                }
                onPurchasesRestored(true);
            } else
                onPurchasesRestored(false);
        }), () -> onPurchasesRestored(false));
    }

    /**
     * The flags are set before connecting, so a pause during connection or inside the billing UI
     * is tracked.
     */
    private void productPurchaseInternal(String storeId) {
        mStoreId = storeId;
        mRunningPurchase = true;
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow.");
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .setProductId(storeId)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        // An OK result with an empty list counts as product not found and is
                        // finalized as FAILED.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList.size() > 0) {
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    Collections.singletonList(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .build()
                                    );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            // The billing UI is launched on the Cocos2dx activity; its result
                            // arrives later in `onPurchasesUpdated`, not here.
                            mClient.launchBillingFlow((Activity) Cocos2dxActivity.getContext(), billingFlowParams);
                        } else {
                            Log.d(TAG, "Product Not found:" + storeId);
                            finalizePurchase(storeId, getPurchasePayload(storeId, null), IAPPurchaseStatus.FAILED);
                        }
                    }
            );
        }, () -> {
            finalizePurchase(storeId, getPurchasePayload(storeId, null), IAPPurchaseStatus.FAILED);
        });
    }

    /**
     * The flags are cleared only when the id matches the current purchase, so results for other
     * ids leave an in-flight purchase marked as running. Native code is notified in every case.
     */
    private void finalizePurchase(String storeId, Params data, IAPPurchaseStatus status) {
        if (mStoreId.equals(storeId)) {
            mRestorePurchase = false;
            mRunningPurchase = false;
        }
        purchaseHandler(storeId, data, status);
    }

    /**
     * Queries all owned INAPP purchases and finalizes each one under its own id; unlike the fetch
     * and restore paths, purchase state is not checked here. Non-consumables are finalized by
     * signature alone. Others are consumed first and reported COMPLETED only when the consume is
     * OK and the signature is valid. `onFailed` runs on a query error or a connection failure.
     */
    private void consumePurchases(Runnable onFailed) {
        executeServiceRequest(() -> mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().isEmpty())
                        continue;
                    String storeId = purchase.getProducts().get(0);
                    Params data = getPurchasePayload(storeId, purchase);
                    boolean valid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());

                    if (nonconsumable.contains(storeId)) {
                        if (valid)
                            finalizePurchase(storeId, data, IAPPurchaseStatus.COMPLETED);
                        else
                            finalizePurchase(storeId, data, IAPPurchaseStatus.FAILED);
                        continue;
                    }

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    mClient.consumeAsync(consumeParams, (result, token) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && valid)
                            finalizePurchase(storeId, data, IAPPurchaseStatus.COMPLETED);
                        else
                            finalizePurchase(storeId, data, IAPPurchaseStatus.FAILED);
                    });
                }
            } else {
                // `onFailed` runs once for the whole query, not per purchase.
                onFailed.run();
            }
        }), onFailed);
    }

    /**
     * Every branch ends in `finalizePurchase`, directly or through `consumePurchases`. OK with a
     * list, and ITEM_ALREADY_OWNED, both re-query owned purchases rather than using the list
     * passed in. If that query fails, the current `mStoreId` is reported FAILED.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            consumePurchases(() -> {
                finalizePurchase(mStoreId, getPurchasePayload(mStoreId, null), IAPPurchaseStatus.FAILED);
            });
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            consumePurchases(() -> {
                finalizePurchase(mStoreId, getPurchasePayload(mStoreId, null), IAPPurchaseStatus.FAILED);
            });
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is reported unless a restore is pending with no purchase running. For
            // example, `mRestorePurchase` true and `mRunningPurchase` false skips the report.
            if (!mRestorePurchase || mRunningPurchase)
                finalizePurchase(mStoreId, getPurchasePayload(mStoreId, null), IAPPurchaseStatus.CANCELED);
        } else {
            // Any other response code is reported as FAILED for the current store id.
            finalizePurchase(mStoreId, getPurchasePayload(mStoreId, null), IAPPurchaseStatus.FAILED);
        }
    }

    /**
     * Builds the payload sent with a purchase status. `bundle_id` is always set. Currency and
     * `price_micros` come from the first cached product with that id that has a one-time offer.
     * Quantity, order id and token are added only when a purchase is given, so the failure paths
     * that pass null send only the id and any cached price data.
     */
    private Params getPurchasePayload(String storeId, Purchase purchase) {
        Params payload = new Params();
        payload.putString("bundle_id", storeId);
        for (ProductDetails product : products) {
            if (product == null || !storeId.equals(product.getProductId()))
                continue;
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                payload.putString("currency", offerDetails.getPriceCurrencyCode());
                payload.putLong("price_micros", offerDetails.getPriceAmountMicros());
                break;
            }
        }
        if (purchase != null) {
            payload.putLong("quantity", purchase.getQuantity());
            payload.putString("order_id", purchase.getOrderId());
            payload.putString("token", purchase.getPurchaseToken());
        }
        return payload;
    }
}

/*
 * Drives IAPStore against the BillingClient test double. Products are listed in a fake store,
 * purchases are handed to the next billing flow or to the owned list, and each outcome is read
 * back from the calls recorded for the native side. Purchases are signed with a generated RSA key
 * whose public half is set on IAPStore before launch, so signature checks pass only for data
 * signed here. tearDown finalises the store after each test.
 */
package md.stellar.com.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import md.stellar.Apps;
import md.stellar.com.params.Params;
import md.stellar.src.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class IAPStoreTest {
    /**
     * Static and created only while null, so one key pair serves every test in the run.
     */
    private static KeyPair keys;
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() throws Exception {
        if (keys == null)
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is passed as Base64 of its X.509 encoding with no line wraps, the same
        // Base64 form that signed() uses for signatures.
        IAPStore.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Clears the fake store and lists two products; prices are in micros, so 990000 is 0.99
        // and 3990000 is 3.99.
        BillingClient.clearStore();
        BillingClient.listProduct("gems_100", "$0.99", "USD", 990000);
        BillingClient.listProduct("gems_500", "$3.99", "USD", 3990000);
        controller = Apps.launch();
    }

    @After
    public void tearDown() {
        IAPStore.onFinalize();
    }

    /**
     * Purchase JSON holding the product id, an order id of GPA. plus the token, the token itself,
     * a purchased state and quantity 1.
     */
    private static String json(String productId, String token) {
        return "{\"productId\":\"" + productId + "\",\"orderId\":\"GPA." + token + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + ",\"quantity\":1}";
    }

    /**
     * Signs the exact JSON bytes with SHA1withRSA, so any change to the JSON makes verification
     * fail.
     */
    private static Purchase signed(String productId, String token) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json(productId, token).getBytes());
        return new Purchase(json(productId, token), Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /** The latest purchase report: store id, payload and status code. */
    private static Object[] report() {
        // The main looper is idled first so that handler calls posted to it have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return Apps.last("IAPStore.onPurchaseHandler");
    }

    private static Params payload(Object[] report) {
        return Params.protoBytes((byte[]) report[1]);
    }

    @Test
    public void fetchProductsSendsListedProducts() throws Exception {
        IAPStore.fetchProducts(new String[]{"gems_100", "gems_500"});
        // Products come back as IAPModels.Products proto bytes in listed order; amount is
        // price_micros / 1,000,000, for example 990000 gives 0.99.
        List<IAPModels.Product> items = IAPModels.Products.parseFrom((byte[]) Apps.last("IAPStore.onProductsHandler")[0]).getItemsList();
        assertEquals(2, items.size());
        assertEquals("gems_100", items.get(0).getId());
        assertEquals("$0.99", items.get(0).getPrice());
        assertEquals("USD", items.get(0).getCurrency());
        assertEquals(0.99, items.get(0).getAmount(), 1e-9);
        assertEquals(3.99, items.get(1).getAmount(), 1e-9);

        // An unknown id still gets an answer, with zero items; after onFinalize, fetchProducts
        // sends no answer at all.
        IAPStore.fetchProducts(new String[]{"unknown"});
        assertEquals(0, IAPModels.Products.parseFrom((byte[]) Apps.last("IAPStore.onProductsHandler")[0]).getItemsCount());

        int answers = Apps.count("IAPStore.onProductsHandler");
        IAPStore.onFinalize();
        IAPStore.fetchProducts(new String[]{"gems_100"});
        assertEquals(answers, Apps.count("IAPStore.onProductsHandler"));
    }

    @Test
    public void purchaseProductReportsEachOutcome() throws Exception {
        // Without products fetched first, a purchase is reported as CANCELED (status at index 2).
        IAPStore.purchaseProduct("gems_100");
        assertEquals(IAPPurchaseStatus.CANCELED.code, report()[2]);

        IAPStore.fetchProducts(new String[]{"gems_100"});
        // The next billing flow returns this signed purchase.
        BillingClient.payNextFlow(signed("gems_100", "tok1"));
        IAPStore.purchaseProduct("gems_100");
        Object[] completed = report();
        assertEquals("gems_100", completed[0]);
        assertEquals(IAPPurchaseStatus.COMPLETED.code, completed[2]);
        Params data = payload(completed);
        // The completed payload holds the product id, currency, price in micros, order id and
        // token.
        assertEquals("gems_100", data.getString("bundle_id"));
        assertEquals("USD", data.getString("currency"));
        assertEquals(990000, data.getLong("price_micros"));
        assertEquals("GPA.tok1", data.getString("order_id"));
        assertEquals("tok1", data.getString("token"));
        // The restore adds no new report, so the latest report is still the completed one, which
        // the test reads as the purchase having been consumed.
        IAPStore.restorePurchases();
        assertEquals("consumed", IAPPurchaseStatus.COMPLETED.code, report()[2]);

        // The forged purchase carries the JSON for tok2 but a signature made over the JSON for
        // token other, so verification fails and it is reported FAILED.
        Purchase forged = new Purchase(json("gems_500", "tok2"), signed("gems_500", "other").getSignature());
        BillingClient.payNextFlow(forged);
        IAPStore.purchaseProduct("gems_500");
        assertEquals(IAPPurchaseStatus.FAILED.code, report()[2]);

        // An id that was never listed is reported FAILED under that same id.
        IAPStore.purchaseProduct("unlisted");
        assertEquals("unlisted", report()[0]);
        assertEquals(IAPPurchaseStatus.FAILED.code, report()[2]);
    }

    @Test
    public void restoreReportsValidPurchasesAndFetchConsumesThem() throws Exception {
        // Of one validly signed owned purchase and one with a bad signature, restore reports only
        // the valid one, as RESTORED, then reports that restoring finished with true.
        BillingClient.ownPurchase(signed("gems_100", "tok1"));
        BillingClient.ownPurchase(new Purchase(json("gems_500", "tok2"), "bad"));
        IAPStore.restorePurchases();
        assertEquals(1, Apps.count("IAPStore.onPurchaseHandler"));
        assertEquals(IAPPurchaseStatus.RESTORED.code, report()[2]);
        assertEquals("gems_100", report()[0]);
        assertEquals(true, Apps.last("IAPStore.onPurchasesRestored")[0]);

        // fetchPurchases reports the owned purchase as UNFINISHED with its token; a later restore
        // leaves the count at two, which fits fetch having consumed it.
        IAPStore.fetchPurchases();
        assertEquals(IAPPurchaseStatus.UNFINISHED.code, report()[2]);
        assertEquals("tok1", payload(report()).getString("token"));
        IAPStore.restorePurchases();
        assertEquals(2, Apps.count("IAPStore.onPurchaseHandler"));
    }

    @Test
    public void flowRunningAtPauseRestoresAfterResume() {
        // A flow left running across pause and resume leads to a restore 3000 ms after resume:
        // none by 2900 ms, one once 100 ms more have passed.
        IAPStore.purchaseProduct("gems_100");
        controller.pause();
        controller.resume();
        int restoresBefore = Apps.count("IAPStore.onPurchasesRestored");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(restoresBefore, Apps.count("IAPStore.onPurchasesRestored"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(restoresBefore + 1, Apps.count("IAPStore.onPurchasesRestored"));
    }

    @Test
    public void verifyPurchaseRejectsMissingMalformedAndTamperedData() throws Exception {
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Purchase purchase = signed("gems_100", "tok1");
        // verifyPurchase is true for the signed JSON and false for empty data, a null key or JSON
        // changed from tok1 to tok9; a key string that does not give a public key throws
        // IOException instead of returning false.
        assertTrue(Security.verifyPurchase(key, purchase.getOriginalJson(), purchase.getSignature()));
        assertFalse(Security.verifyPurchase(key, "", purchase.getSignature()));
        assertFalse(Security.verifyPurchase(null, purchase.getOriginalJson(), purchase.getSignature()));
        assertThrows(java.io.IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", purchase.getOriginalJson(), purchase.getSignature()));
        assertFalse(Security.verifyPurchase(key, purchase.getOriginalJson().replace("tok1", "tok9"), purchase.getSignature()));
    }

    @Test
    public void cheatingDetectedWhenHostsDoNotResolve() {
        // In the test environment cheatingDetected is expected to return true.
        assertTrue(Security.cheatingDetected());
    }
}

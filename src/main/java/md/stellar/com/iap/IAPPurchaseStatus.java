/*
 * Purchase outcomes reported to native code, each with the integer code passed across.
 */
package md.stellar.com.iap;

public enum IAPPurchaseStatus {
    COMPLETED(1),

    UNFINISHED(2),

    CANCELED(3),

    FAILED(4),

    RESTORED(5),

    CHEATING(6);

    public final int code;

    IAPPurchaseStatus(int code) {
        this.code = code;
    }
}

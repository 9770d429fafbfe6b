/*
 * Holds one store product's id together with its formatted price, currency code and numeric
 * amount. The constructor starts price and currency empty and amount at zero until the store query
 * fills them in.
 */
package md.stellar.com.iap;

public class IAPProduct {

    private String mProductId;

    private String mCurrency;

    private String mPrice;

    private double mAmount;

    public IAPProduct(String productId) {
        mProductId = productId;
        mPrice = "";
        mCurrency = "";
        mAmount = 0;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        this.mAmount = amount;
    }
}

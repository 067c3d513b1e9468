/*
 * Parses one item's detail JSON into its product id, which keys the inventory, and its currency
 * code; a missing field becomes "".
 */
package jp.belmeria.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service lists them.
 */
public class SkuDetails {
    String mSku;
    String mCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getCurrencyCode() { return mCurrencyCode; }
}

/*
 * Holds one purchase: the JSON string and its signature are kept as given, and the product id,
 * time, state and token are parsed from the JSON once, in the constructor.
 */
package jp.belmeria.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the signature over it.
 */
public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    /**
     * Token that consumeAsync passes to the service.
     */
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Missing fields become "" or 0 instead of failing; malformed JSON throws JSONException.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}

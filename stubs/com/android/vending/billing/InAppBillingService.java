// Stand-in for the Play Store's billing service on the device. Nothing was paid here: it owns no
// purchase, answers a buy request with 1 (the user didn't pay) and a consume with 8 (not owned).
// Item details carry the currency of the device's locale.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class InAppBillingService extends IInAppBillingService.Stub {
    /** The store's purchase screen; only a test's own call sets it, and buy requests then open it. */
    public static PendingIntent purchaseScreen;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price_currency_code", currency).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (purchaseScreen == null) {
            return response(1);
        }
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", purchaseScreen);
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}

/*
 * Wraps Google Play's in-app billing service. startSetup binds to the Play Store's service and,
 * once connected, keeps its interface in mService; every later call needs it, and checkSetupDone
 * tests for it. queryInventory keeps only owned purchases whose signature verifyPurchase accepts.
 * queryInventoryAsync and consumeAsync make their service call on a new thread and post the
 * listener call to the main looper. A purchase takes two steps: launchPurchaseFlow records the
 * request code and listener, then the activity passes its onActivityResult arguments to
 * handleActivityResult, which reports the verified purchase once. dispose unbinds the service and
 * clears the shared state.
 */
package jp.belmeria.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.belmeria.Log;

/**
 * The shop's helper over Google Play's in-app billing service, version 3. Each purchase's signature
 * is checked with the public key before it is reported as bought or listed in an inventory.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    /**
     * Response codes as the service returns them under RESPONSE_CODE; any other code is carried
     * unchanged into IabResult and IabException.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key; verifyPurchase decodes and parses it again on
     * each call.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Set when the connection arrives and cleared on disconnect and in dispose; null means not set
     * up, which checkSetupDone turns into response 3.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Handler on the main looper: the async methods post their listener calls through it, so
     * listeners run on the main thread and not on the worker thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    // The purchase flow that waits for its activity result
    int mRequestCode;
    /**
     * Non-null only between a started purchase flow and its matching handleActivityResult, which
     * clears it so the listener gets one result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * The listener hears the outcome either at once, when bindService refuses, or later from
     * onServiceConnected after the isBillingSupported check; until then mService stays null.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Only response 0 reads as success; for example, a 3 from isBillingSupported is
                // reported as "In-app billing v3 not supported." with that 3.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback follows. The listener is told
        // here with response 3, and mServiceConn is cleared so dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Blocks on service calls in the caller's thread. Throws IabException with the service's code,
     * or with 6 for any other failure.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone();
        try {
            Inventory inv = new Inventory();
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            checkResponse(owned, "Error refreshing inventory");
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase whose signature fails is logged and left out, rather than failing the
                // whole query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.d(TAG, "Purchase signature verification failed, left out: " + dataList.get(i));
                }
            }

            // Item details are fetched only when asked for and with at least one SKU; otherwise
            // the inventory holds purchases alone.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details, "Error querying item details");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails sku = new SkuDetails(json);
                    inv.mSkuMap.put(sku.mSku, sku);
                }
            }
            return inv;
        } catch (IabException e) {
            // An IabException from checkResponse passes through with the service's own code;
            // anything else, such as a remote or JSON failure, becomes response 6.
            throw e;
        } catch (Exception e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
        }
    }

    void checkSetupDone() throws IabException {
        if (mService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
        }
    }

    void checkResponse(Bundle bundle, String message) throws IabException {
        // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE counts as
        // success.
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * Asks for owned purchases only. On failure the success result is replaced by the exception's
     * result, and the inventory passed on is null.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(false, null);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // The final copies exist because the inner Runnable can capture only effectively
                // final variables, and result and inv are reassigned.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            checkSetupDone();
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            checkResponse(buyIntentBundle, "Unable to buy item " + sku);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code and listener are stored before the screen starts, so
            // handleActivityResult can recognise its result.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            // Setup and response failures reach the listener with their own code, for example 3
            // when the service is not set up.
            listener.onIabPurchaseFinished(e.mResult, null);
        } catch (Exception e) {
            // Any other failure, such as a missing buy intent, drops the stored listener so no
            // later activity result is delivered to it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase flow: " + e), null);
        }
    }

    /**
     * Gives the purchase flow's result to its listener; true when it was that flow's result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no waiting flow, returns false so the caller's own result
        // handling runs.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // No data counts as 6; data without a code counts as 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A non-OK activity result with code 0 becomes a user cancel: RESULT_CANCELED with code 0
        // gives 1, while a non-zero code from the data is kept.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed or canceled."), null);
            return true;
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Stays null when the signature fails or the data cannot be parsed; both cases are
        // reported as response 6.
        Purchase purchase = null;
        try {
            if (verifyPurchase(purchaseData, dataSignature)) {
                purchase = new Purchase(purchaseData, dataSignature);
            }
        } catch (Exception e) {
            Log.e(TAG, "Bad purchase data: " + e);
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Signature verification failed for the purchase."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    /**
     * Consumes by the purchase's token. The service's code is passed on as it is; a thrown
     * exception, including one from a null mService, gives 6.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks the SHA1withRSA signature over the purchase data with the base64 X.509 public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Checks the signature against the UTF-8 bytes of the data string exactly as received.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a bad key, bad base64, null data or a null signature, counts as
            // not verified instead of throwing.
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}

/*
 * Runs Google Play in-app billing for a Unity game: Unity calls arrive through ShopPlugin, and
 * dialog outcomes go back with UnityPlayer.UnitySendMessage. onCreate sets up IabHelper and caches
 * owned purchases in mPurchase. SetSKU must run before SetBaseUrl, which builds the prefixed SKU
 * list for the currency query and stores the callback parameters used later. requestBilling builds
 * the result dialog and launches the purchase flow. The purchase listener checks the purchase with
 * a server round trip in verifyDeveloperPayload before consuming it, and records the outcome in
 * _shop_active, which is copied to shop_active only when the dialog's OK button is pressed.
 */
package jp.belmeria.googleplay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.belmeria.Log;
import jp.belmeria.googleplay.util.IabException;
import jp.belmeria.googleplay.util.IabHelper;
import jp.belmeria.googleplay.util.IabResult;
import jp.belmeria.googleplay.util.Inventory;
import jp.belmeria.googleplay.util.Purchase;
import jp.belmeria.googleplay.util.SkuDetails;
import jp.belmeria.networkstatus.NetworkStatusActivity;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ShopActivity extends NetworkStatusActivity {
	public String shopPlugin ;
	
	// Debug tag, for logging
	final static String TAG = "ShopActivity";
	/**
	 * Each instance can be started only once, so verifyDeveloperPayload replaces it after every
	 * run, and SetParam must be called on the current instance before each check.
	 */
	HttpVerifyThread mHttpClient;
	/**
	 * 0 while VerifyPurchase is iterating and 1 once it returns; Unity polls it through
	 * isVerifyPurchase.
	 */
	int _verify_purchase;
	/**
	 * Purchases owned at startup, filled by the inventory listener; stays null if setup or the
	 * query fails, and VerifyPurchase then does nothing.
	 */
	List<Purchase> mPurchase;
    // The helper object
    IabHelper mHelper;
    /**
     * Dialog texts from SetMessage; msg_success is a format string whose first specifier receives
     * msg_cnt, the count returned by the verification server.
     */
    String msg_success;
    String msg_cancel;
    String msg_error;
    String msg_title;
    String msg_cnt;
    /**
     * Currency of the first SKU that has details, or JPY if none does; null until the query in
     * SetBaseUrl completes.
     */
    String _currencyCode;
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    boolean mIsPremium = false;
    
    boolean mSubscribedToInfiniteGas = false;

    
    // SKUs of the shop items
    HashMap<String, String> mSKU;
    String callback_url;
    String product_prefix;
    String user_agent;
    /**
     * Pending outcome set by the purchase listener (2 success, 3 cancel or failure); shop_active
     * is what Unity reads and takes this value only when OK is pressed.
     */
    int _shop_active = 0;
	int shop_active = 0;
	int GetActive() {
		return shop_active;
	}
	
	void SetActive(int active) {
		// 1 Active
		// 0 not Active
		shop_active = active;
	}
	
	AlertDialog dialog;
	/**
	 * Relies on dialog having been built by requestBilling, and posts to the UI thread because
	 * dialogs can only be shown there.
	 */
	void OpenDialog(final String message){
		runOnUiThread(new Runnable() {
		    public void run() {
		    	dialog.setMessage(message);
		    	dialog.show();
		    }
		});
	}

	/**
	 * Stores the callback parameters, then queries details for every prefixed SKU on the UI thread
	 * to learn the currency. For example, prefix "p." with SKUs a and b queries p.a and p.b. An
	 * IabException is only printed and leaves _currencyCode unchanged.
	 */
	void SetBaseUrl(String url, String prefix, String agent) {
		callback_url = url;
		product_prefix = prefix;
		user_agent = agent;
		final Activity activity = UnityPlayer.currentActivity;

	   	final List<String> skuList = new ArrayList<String> ();

		Iterator<String> mItr = mSKU.keySet().iterator();
	   	while(mItr.hasNext())
	   	{
	   		skuList.add(prefix + mItr.next());
	   	}
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					Inventory inv = mHelper.queryInventory(true,skuList);
					// ログ出力
					Iterator<String>	mItr = skuList.iterator();
			        while(mItr.hasNext())
			        {
			            String		productItem = mItr.next();
			            SkuDetails	skuDetails  = inv.getSkuDetails(productItem);
			            if(skuDetails == null) {
			            	continue;
			            }
			            Log.d(TAG, skuDetails.getCurrencyCode());
			            // Only the first SKU with details sets the currency and the scan stops
			            // there; a code set by an earlier call is kept.
			            if(_currencyCode == null) {
			            	_currencyCode = skuDetails.getCurrencyCode();
			            	break;
			            }
			                
			        }
			        // Fallback when no SKU returned details.
			        if(_currencyCode == null) {
		            	_currencyCode = "JPY";
		            }
				} catch (IabException e) {
					e.printStackTrace();
				}
			}
		});
	}
    
    void SetMessage(String success, String cancel, String error, String title) {
    	msg_success = success;
    	msg_cancel = cancel;
    	msg_error = error;
    	msg_title = title;
    	msg_cnt = "";
    }
    
    /**
     * Replaces mSKU with the comma-separated names and resets shop_active to 0; duplicates
     * collapse, so "a,b,a" yields the keys a and b.
     */
    public void SetSKU(String skus) {
    	SetActive(0);
    	HashMap<String, String> item = new HashMap<String, String>();
    	String[]ary = skus.split(",");
    	for(String s : ary) {
    		item.put(s, s);
    		Log.d(TAG, "item: " + s);
    	}
    	mSKU = item;
    }
    
    /**
     * For each startup purchase in state 0 (purchased), points the verifier at this session and
     * SKU and runs the server check on the calling thread. On success, consumption is posted to
     * the UI thread. The flag goes to 1 when the loop ends, before any consumption finishes.
     */
    void VerifyPurchase(String session) {
    	_verify_purchase = 0;
    	if(mPurchase != null) {
    	    Iterator<Purchase> mItr = mPurchase.iterator();
    	    while(mItr.hasNext()) {
    	    	final Purchase purchase = mItr.next();
    	    	Log.d(TAG, "+++ SKU +++ " + purchase.getSku() + " " + purchase.getPurchaseTime() + " " + purchase.getPurchaseState());
    	    	if(purchase.getPurchaseState() == 0) {
    	    		final String sku = purchase.getSku();
    	    		Log.d(TAG, "VerifyPurchase: " + sku);
    	    		// Must precede verifyDeveloperPayload, which starts the configured thread and
    	    		// then swaps in a fresh, unconfigured one.
    	    		mHttpClient.SetParam(callback_url, product_prefix, session, sku, user_agent);
    		    	boolean ret = verifyDeveloperPayload(purchase);
    		    	Log.d(TAG, "VerifyPurchase: ret " + ret);
    		    	if(ret) {
    		    		runOnUiThread(new Runnable() {
    		    		    public void run() {
    		    		    	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		    		    }
    		    		});
    		    	}
    	    	}
    	    }
    	}
    	_verify_purchase = 1;
    }
    
    String getCurrencyCode() {
    	return _currencyCode;
    }
    
    int isVerifyPurchase() {
    	return _verify_purchase;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
    	mHttpClient = new HttpVerifyThread();
        // compute your public key and store it in base64EncodedPublicKey
		/**
		 * 【TODO】事前に取得したアプリの公開鍵を設定して下さい。
		 */
		String base64EncodedPublicKey = "";

        // Stops the activity with an exception if the key is a placeholder or the package still
        // uses the sample name.
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }
        
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // TODO 消す
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous; only on success does the inventory query run and fill mPurchase.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Caches every owned purchase; a failure is only logged and leaves mPurchase as it was.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            
            mPurchase = inventory.getAllPurchases();
            
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Listener that's called when we finish a purchase flow
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed flow or a failed server check sets 3 and shows the cancel text. Otherwise it
        // starts consumption, sets 2 and shows msg_success formatted with the count; "Got %s
        // items" with cnt "5" shows "Got 5 items". Unity sees the status only after OK.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                _shop_active = 3; 
                OpenDialog(msg_cancel);
                return;
            }
            
            // 検証処理
            boolean ret = verifyDeveloperPayload(purchase);
	    	if(!ret || msg_cnt == "") {
	    		Log.d(TAG, "Error purchasing. Authenticity verification failed.");
	    		_shop_active = 3; 
	    		OpenDialog(msg_cancel);
	    		return;
	    	}
  
            Log.d(TAG, "Purchase successful.");

            // given purchase is authentic.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			String message = String.format(msg_success, msg_cnt);
			_shop_active = 2;
			OpenDialog(message);
        }
    };
    
    /** Verifies the developer payload of a purchase. */
    @TargetApi(Build.VERSION_CODES.FROYO)
	boolean verifyDeveloperPayload(Purchase p) {

    	// TODO return false でエラーコード表示
    	try {
	    	// Hands the purchase JSON and signature to the thread, starts it and waits in join, so
	    	// the caller blocks until the server replies. {"code":"0","cnt":"3"} returns true and
	    	// sets msg_cnt to "3". A code other than 0, a cnt of 0, a missing or empty reply, or
	    	// any exception returns false.
	    	mHttpClient.SetData(p.getOriginalJson(),p.getSignature());
	    	
	    	mHttpClient.start();  
	        mHttpClient.join();  
	        String json = mHttpClient.getResult();
	        // a thread can only be started once, so prepare a fresh one
	        mHttpClient = new HttpVerifyThread();
	    	// TODO 条件文は改善の余地あり・・・
	    	Log.d(TAG, "http:" + json);
	    	
	        if(json == null) {
	        	return false;
	        }
	        if(json.length() == 0) {
	        	return false;
	        } else {
	        	JSONObject req = new JSONObject(json);
	        	String code = req.getString("code");
	        	if(code == null) {
	        		Log.e(TAG, "code is invalid " + json);
	        		return false;
	        	}
	        	
	        	// Integer.parseInt throws on non-numeric text, and the catch below turns that into
	        	// false.
	        	if(Integer.parseInt(code) != 0) {
	        		Log.e(TAG, "error code " + json);
	        		return false;
	        	}
	        	String cnt = req.getString("cnt");
	        	if(cnt == null) {
	        		Log.e(TAG, "cnt is invalid " + json);
	        		return false;
	        	}
	        	
	        	if(Integer.parseInt(cnt) == 0) {
	        		Log.e(TAG, "error cnt " + json);
	        		return false;
	        	}
	        	
	        	// Read by the purchase listener when it formats the success message.
	        	msg_cnt = cnt;
	        	Log.d(TAG, "Buy cnt " + msg_cnt);
	        	return true;
	        }
    	} catch (Exception e) {
        	Log.e(TAG, "Exception:" + e.getMessage().toString());
        	return false;
        }
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; a failed consumption is not retried here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
            	Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Disposed once and cleared, so the billing connection is released when the activity goes
        // away.
        if (mHelper != null) {
        	
            mHelper.dispose();
            mHelper = null;
        }
        Log.e(TAG, "shop.onDestroy");

        super.onDestroy();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// IabHelper handles the result of the purchase flow started with RC_REQUEST; any other
		// result goes to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
	}
	
	
    /**
     * Marks the shop busy (1), builds the result dialog on the UI thread, sets the verification
     * parameters for this session and item, and buys product_prefix + item_code; prefix "p." and
     * item "gem" buy "p.gem". OpenDialog shows the dialog later.
     */
    public void requestBilling(String item_code, String session) {
    	// 支払い処理中
    	SetActive(1);
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	

    	    	dialog = new AlertDialog.Builder(ShopActivity.this)
    	    	.setTitle(msg_title)
    	    	.setMessage("")
    	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			// OK publishes the pending outcome and sends it to the Unity object named
    	    			// in Init: 2 becomes OK, 3 CANCEL, 1 INIT, and anything else NONE.
    	    			SetActive(_shop_active);
    	    			String st = "NONE";
    	    			switch(_shop_active) {
    	    			case 0:
    	    				st = "NONE";
    	    				break;
    	    			case 1:
    	    				st = "INIT";
    	    				break;
    	    			case 2:
    	    				st = "OK";
    	    				break;
    	    			case 3:
    	    				st = "CANCEL";
    	    				break;
    	    			}
    	    			UnityPlayer.UnitySendMessage(shopPlugin, "ShopDialogClose", st);
					}
    	    	})
    	    	.create();

    	        // An outside tap can't close the dialog, so OK is the path that reports back to
    	        // Unity.
    	        dialog.setCanceledOnTouchOutside(false);
    	        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    	        	/**
    	        	 * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
    	        	 */
    	        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    	        		boolean retVal = false;
    	    			switch (keyCode) {
    	    			// Back goes to the activity and is consumed so the dialog stays open;
    	    			// search is swallowed.
    	    			case KeyEvent.KEYCODE_BACK:
    	    				dispatchKeyEvent(event);
    	    				retVal = true;
    	    				break;
    	    			case KeyEvent.KEYCODE_SEARCH:
    	    				retVal = true;
    	    				break;
    	    			}
    	    			return retVal;
    	        	}
    	        });
    	    }
    	});
        
    	// Configures the thread that the purchase listener's verification will start.
    	mHttpClient.SetParam(callback_url, product_prefix, session, item_code, user_agent);
    	String product = product_prefix + item_code;

    	mHelper.launchPurchaseFlow(this, product, RC_REQUEST, mPurchaseFinishedListener);
    }

}

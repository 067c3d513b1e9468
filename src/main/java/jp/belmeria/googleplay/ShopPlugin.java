/*
 * Gives Unity a plain object whose methods forward to the running ShopActivity, found by casting
 * UnityPlayer.currentActivity on each call. Init must precede SetBaseUrl, because SetBaseUrl reads
 * the SKU set that Init stores, along with the name of the Unity object that receives dialog
 * results. GetActive and isVerifyPurchase let Unity poll for status, and getCurrencyCode returns
 * null until the price query finishes.
 */
package jp.belmeria.googleplay;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.Log;

public class ShopPlugin{
	boolean mInit = false;
	public ShopPlugin(){
		try {
			Activity activity = UnityPlayer.currentActivity;
		} catch (ClassCastException e) {
			Log.e("ShopPlugin",e.getMessage().toString());
			Log.e("ShopPlugin","not install ShopPlugin");
			return;
		}
		mInit = true;
	}

	public boolean isCreate() {
		return mInit;
	}
	
	/**
	 * Always returns 0; the outcome arrives later through ShopDialogClose and GetActive.
	 */
	public int Buy(String item_code, String session) {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
		Log.d("ShopPlugin", "Buy item_code: " + item_code + " session: " + session);
		mPlugin.requestBilling(item_code, session);
		return 0;
	}
	
	void SetBaseUrl(String url, String prefix, String agent) {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
		mPlugin.SetBaseUrl(url,prefix,agent);
	}
    
    void SetMessage(String success, String cancel, String error, String title) {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
		mPlugin.SetMessage(success, cancel, error, title);
    }
	
    public int GetActive() { 
    	ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
    	return mPlugin.GetActive();
    }
    
    public void SetActive(int active) {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
		mPlugin.SetActive(active);
	}

	public void Init(String obj, String sku) {
    	ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
		mPlugin.shopPlugin = obj;
		mPlugin.SetSKU(sku);
	}

	public void VerifyPurchase(String session) {
    	ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
    	mPlugin.VerifyPurchase(session);
	}
	
	public int isVerifyPurchase() {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
    	return mPlugin.isVerifyPurchase();
	}
	
	public String getCurrencyCode() {
		ShopActivity mPlugin = (ShopActivity)UnityPlayer.currentActivity;
    	return mPlugin.getCurrencyCode();
	}

	/**
	 * Does nothing; billing is released in the activity's onDestroy.
	 */
	public void Destroy() {
		return;
	}
	
}

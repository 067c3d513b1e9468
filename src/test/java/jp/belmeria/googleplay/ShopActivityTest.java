package jp.belmeria.googleplay;

import static jp.belmeria.googleplay.GameHost.frame;
import static jp.belmeria.googleplay.GameHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import gameserver.CallbackServer;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import jp.belmeria.googleplay.util.IabResult;
import jp.belmeria.googleplay.util.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    CallbackServer server;
    ActivityController<?> controller;
    ShopActivity activity;
    ShopPlugin shop;

    /** The game with the Play Store's stand-in and the game server's stand-in, set up by the game's scripts. */
    void startShop(String prefix) throws Exception {
        GameHost.installPlayStore();
        server = new CallbackServer(Collections.singletonMap("gem100", 100));
        controller = GameHost.startGame(null);
        activity = (ShopActivity) controller.get();
        // Waits for the owned-purchase list, which stays null when billing setup fails.
        assertTrue(runUntil(() -> activity.mPurchase != null));
        shop = new ShopPlugin();
        shop.Init("Shop", "gem100,gem500");
        shop.SetMessage("got %s", "cancelled", "error", "Title");
        // The prefix matches the product ids each test uses: "jp.belmeria." with
        // jp.belmeria.gem100, and "" with gem100, while the server knows gem100.
        shop.SetBaseUrl(server.url(), prefix, "agent");
    }

    @After
    public void tearDown() {
        InAppBillingService.purchaseScreen = null;
        if (server != null) server.stop();
    }

    static Purchase purchase(String productId) throws Exception {
        // The signature does not verify under the activity's key, which
        // purchaseResultWhoseSignatureFailsIsCancelled relies on.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "c2ln");
    }

    /** The dialog's message, then the message that its OK sent to the game's scripts. */
    static String closeDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        return sent.get(sent.size() - 1).msg;
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startSetsUpBillingAndCurrency() throws Exception {
        startShop("jp.belmeria.");
        assertTrue(shop.isCreate());
        assertTrue(activity.mPurchase.isEmpty());
        assertTrue(runUntil(() -> shop.getCurrencyCode() != null));
        assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), shop.getCurrencyCode());
    }

    @Test
    public void startWithoutBillingServiceLogsTheFailure() {
        // Makes bindService fail, taking the setup path that reports response 3 without a
        // connection.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(GameHost.BILLING_BIND);
        ShopActivity activity = GameHost.startGame(null).get();
        frame();
        assertTrue(logged("ShopActivity", "Problem setting up in-app billing"));
        assertNull(activity.mPurchase);
    }

    @Test
    public void buyOnTheUnpaidStoreIsCancelled() throws Exception {
        startShop("jp.belmeria.");
        // No purchaseScreen is set here, and the buy ends in the cancel dialog.
        shop.Buy("gem100", "sid");
        // GetActive reads 1 while a purchase is open, 3 after a cancel and 2 after a success, and
        // SetActive resets it.
        assertEquals(1, shop.GetActive());
        assertEquals("Title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Shop.ShopDialogClose(CANCEL)", closeDialog("cancelled"));
        assertEquals(3, shop.GetActive());
        shop.SetActive(0);
        assertEquals(0, shop.GetActive());
    }

    @Test
    public void purchaseResultWhoseSignatureFailsIsCancelled() throws Exception {
        startShop("jp.belmeria.");
        InAppBillingService.purchaseScreen = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        shop.Buy("gem100", "sid");
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase("jp.belmeria.gem100").getOriginalJson())
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        // Feeds the result straight to the activity with its request code, as the purchase screen
        // would.
        activity.onActivityResult(ShopActivity.RC_REQUEST, Activity.RESULT_OK, result);
        assertTrue(logged("ShopActivity", "onActivityResult handled by IABUtil."));
        assertEquals("Shop.ShopDialogClose(CANCEL)", closeDialog("cancelled"));
        assertEquals(3, shop.GetActive());
    }

    @Test
    public void buyIsVerifiedByTheGameServer() throws Exception {
        startShop("jp.belmeria.");
        shop.Buy("gem100", "sid");
        // Calls the purchase listener directly with a successful result, skipping the purchase
        // screen and the signature check, so the game server decides.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase("jp.belmeria.gem100"));
        // The server's 100 for gem100 fills the %s of the OK message.
        assertEquals("Shop.ShopDialogClose(OK)", closeDialog("got 100"));
        assertEquals(2, shop.GetActive());
        assertTrue(runUntil(() -> logged("ShopActivity", "Consumption finished")));

        // gem999 is unknown to the server, so verification fails and the purchase is cancelled.
        shop.Buy("gem999", "sid");
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase("jp.belmeria.gem999"));
        assertEquals("Shop.ShopDialogClose(CANCEL)", closeDialog("cancelled"));
        assertEquals(3, shop.GetActive());
    }

    @Test
    public void verifyPurchaseVerifiesAndConsumesOwnedItems() throws Exception {
        startShop("");
        // Replaces the owned list, so VerifyPurchase has one item to send to the server and then
        // consume.
        activity.mPurchase = Collections.singletonList(purchase("gem100"));
        shop.VerifyPurchase("sid");
        // isVerifyPurchase reads 1 right after VerifyPurchase; consumption finishes later, after
        // frames run.
        assertEquals(1, shop.isVerifyPurchase());
        assertTrue(runUntil(() -> logged("ShopActivity", "Consumption finished")));
    }

    /** Posts a purchase to url: the thread's result, and verifyDeveloperPayload refuses it. */
    void assertVerificationFails(String url, String expectedResult) throws Exception {
        HttpVerifyThread thread = new HttpVerifyThread();
        thread.SetParam(url, "jp.belmeria.", "sid", "gem100", "agent");
        thread.SetData(purchase("jp.belmeria.gem100").getOriginalJson(), "c2ln");
        thread.start();
        thread.join();
        // The thread reports "" for an error response and null when the server cannot be reached,
        // as the two calls below expect.
        assertEquals(expectedResult, thread.getResult());
        activity.mHttpClient.SetParam(url, "jp.belmeria.", "sid", "gem100", "agent");
        // The activity's own check must refuse the purchase in both cases.
        assertFalse(activity.verifyDeveloperPayload(purchase("jp.belmeria.gem100")));
    }

    @Test
    public void serverErrorsFailTheVerification() throws Exception {
        startShop("jp.belmeria.");
        assertVerificationFails(server.url() + "/missing", "");
        String unreachable = server.url();
        server.stop();
        server = null;
        assertVerificationFails(unreachable, null);
    }

    @Test
    public void destroyUnbindsTheBillingService() throws Exception {
        startShop("jp.belmeria.");
        controller.pause().stop().destroy();
        // Destroying the activity unbinds exactly one connection, the billing one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}

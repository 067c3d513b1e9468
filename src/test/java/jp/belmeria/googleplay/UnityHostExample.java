package jp.belmeria.googleplay;

import static jp.belmeria.googleplay.GameHost.frame;
import static jp.belmeria.googleplay.GameHost.runUntil;
import static jp.belmeria.googleplay.GameHost.unity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import gameserver.CallbackServer;

import java.util.Collections;
import java.util.List;

import jp.belmeria.fcm.FCMPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -B test -Dtest=UnityHostExample). Unity on a device can't run here, so this does
 * the host's part: as the device it puts the Play Store's stand-in in place, starts the game
 * server's stand-in and starts the game's activity as a tapped push message does; as the game's
 * scripts it calls FCMPlugin and ShopPlugin from Unity's thread, with frames between the calls, and
 * prints what each call returns and each message that reached the game's scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    int messagesShown = 0;

    @Test
    public void run() throws Exception {
        GameHost.installPlayStore();
        CallbackServer server = new CallbackServer(Collections.singletonMap("gem100", 100));
        GameHost.startGame("login_bonus");
        final ShopActivity activity = (ShopActivity) UnityPlayer.currentActivity;
        runUntil(() -> activity.mPurchase != null);
        print("start: owned purchases", activity.mPurchase);

        final FCMPlugin fcm = new FCMPlugin();
        unity(() -> { fcm.Init("FCMReceiver"); return null; });
        print("FCMPlugin.GetRegistrationId()", unity(fcm::GetRegistrationId));
        frame();
        print("FCMPlugin.GetRegistrationId()", unity(fcm::GetRegistrationId));
        print("FCMPlugin.GetEvent()", unity(fcm::GetEvent));
        frame();
        print("FCMPlugin.GetEvent()", unity(fcm::GetEvent));
        unity(() -> { fcm.ClearEvent(); return null; });
        frame();
        print("FCMPlugin.ClearEvent(), then GetEvent()", unity(fcm::GetEvent));

        final ShopPlugin shop = unity(ShopPlugin::new);
        print("ShopPlugin.isCreate()", shop.isCreate());
        unity(() -> {
            shop.Init("ShopReceiver", "gem100,gem500");
            shop.SetMessage("You got %s gems.", "The purchase was cancelled.", "The purchase failed.", "Shop");
            shop.SetBaseUrl(server.url(), "jp.belmeria.", "UnityHostExample/1.0");
            return null;
        });
        runUntil(() -> shop.getCurrencyCode() != null);
        print("ShopPlugin.getCurrencyCode()", unity(shop::getCurrencyCode));
        print("ShopPlugin.Buy(\"gem100\", \"session-1\")", unity(() -> shop.Buy("gem100", "session-1")));
        frame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("dialog", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        print("dialog's OK, then ShopPlugin.GetActive()", unity(shop::GetActive));
        unity(() -> { shop.VerifyPurchase("session-1"); return null; });
        print("ShopPlugin.VerifyPurchase(\"session-1\"), then isVerifyPurchase()", unity(shop::isVerifyPurchase));
        server.stop();
    }

    void print(String call, Object result) {
        System.out.println(call + " -> " + result);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("  UnitySendMessage: " + messages.get(messagesShown).msg);
        }
    }
}

package jp.belmeria.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import jp.belmeria.fcm.FCMActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device's and Unity's part for the example and the tests: the Play Store's stand-in, the
 * game's start, the Unity thread that calls the plug-ins, and the frames that run the main looper.
 */
public class GameHost {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void installPlayStore() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new InAppBillingService());
    }

    public static ActivityController<FCMActivity> startGame(String event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FCMActivity.class).putExtra("event", event);
        return Robolectric.buildActivity(FCMActivity.class, intent).setup();
    }

    /** Calls a plug-in from Unity's own thread, as the game's scripts do. */
    public static <T> T unity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task.get();
    }

    /** One frame: runs what waits on the main looper. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs frames until done holds, for 5 seconds at most. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int frames = 0; frames < 500 && !done.getAsBoolean(); frames++) {
            frame();
            Thread.sleep(10);
        }
        frame();
        return done.getAsBoolean();
    }
}

/*
 * Tests the push-message activity and FCMPlugin under Robolectric. Each test starts the game as a
 * tapped message would, then calls the plug-in from a separate thread with frames in between. The
 * tests show that a requested value becomes available only after a frame runs.
 */
package jp.belmeria.fcm;

import static jp.belmeria.googleplay.GameHost.frame;
import static jp.belmeria.googleplay.GameHost.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import jp.belmeria.googleplay.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCMActivityTest {
    FCMPlugin plugin = new FCMPlugin();

    @Before
    public void setUp() {
        // The plug-in keeps the token and event in static fields, so each test starts with them
        // cleared.
        FCMPlugin.deviceToken = null;
        FCMPlugin.event = null;
        GameHost.installPlayStore();
    }

    @Test
    public void startClearsNotificationsAndTakesTheEvent() {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        ActivityController<FCMActivity> controller = GameHost.startGame("bonus");
        FCMActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("bonus", activity.getEvent());
        // After taking the event, the activity leaves an empty string in its intent's extra.
        assertEquals("", activity.getIntent().getStringExtra("event"));

        notifications.notify(2, new Notification());
        // Restarting the activity clears notifications again, not only on the first start.
        controller.pause().stop().restart();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void registrationIdIsReadOnTheUiThreadAndCached() throws Exception {
        GameHost.startGame(null);
        // The first call returns null; the token appears after one frame, and later calls return
        // the same token.
        assertNull(unity(plugin::GetRegistrationId));
        frame();
        String token = unity(plugin::GetRegistrationId);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertNotNull(token);
        assertEquals(token, unity(plugin::GetRegistrationId));
    }

    @Test
    public void eventIsReadThenCleared() throws Exception {
        FCMActivity activity = GameHost.startGame("bonus").get();
        assertNull(unity(plugin::GetEvent));
        frame();
        assertEquals("bonus", unity(plugin::GetEvent));

        // ClearEvent takes effect on the activity after a frame, and the plug-in then returns null
        // too.
        unity(() -> { plugin.ClearEvent(); return null; });
        frame();
        assertNull(activity.getEvent());
        assertNull(unity(plugin::GetEvent));
    }
}

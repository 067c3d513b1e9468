/*
 * Bridge for calls from the Unity side. Each method casts UnityPlayer.currentActivity to
 * FCMActivity, so that activity has to be the current one. Getters return a static cache at once
 * and post the real read to the UI thread, so a fetched value shows up only on a later call. Init
 * stores a game object name in a static field, and Destroy does nothing.
 */
package jp.belmeria.fcm;

import android.annotation.TargetApi;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.Log;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class FCMPlugin {
    static final String TAG = "FCMPlugin";

    static String deviceToken;
    static String event;
    static String mGameObject;

    public void ClearEvent() {
        final FCMActivity currentActivity = (FCMActivity) UnityPlayer.currentActivity;

        // When nothing is cached, it returns without posting anything to the activity.
        if (event == null)
            return;

        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "clearEvent " + event);
                currentActivity.clearEvent();
                event = null;
            }
        });
    }

    public void Destroy() {
    }

    public String GetEvent() {
        final FCMActivity currentActivity = (FCMActivity) UnityPlayer.currentActivity;

        // Example: the first call with event null posts the read and returns null. After the
        // runnable has run, the next call returns the cached string without posting again.
        if (event == null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    event = currentActivity.getEvent();

                    if (event != null) {
                        Log.d(TAG, "getEvent " + event);
                    }
                }
            });
        }
        return event;
    }

    public String GetRegistrationId() {
        final FCMActivity currentActivity = (FCMActivity) UnityPlayer.currentActivity;

        // Once a non-null token is cached, it is returned without asking Firebase again. While it
        // stays null, each call posts another fetch.
        if (deviceToken == null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    deviceToken = currentActivity.GetDeviceToken();

                    if (deviceToken != null) {
                        Log.d(TAG, "GetRegistrationId " + deviceToken);
                    }
                }
            });
        }
        return deviceToken;
    }

    public void Init(String object) {
        Log.d(TAG, "Init: " + object);
        mGameObject = object;
    }
}

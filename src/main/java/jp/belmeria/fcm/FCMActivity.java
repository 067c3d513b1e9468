/*
 * Extends the shop activity so that on creation it dismisses all posted notifications and copies
 * the "event" string extra of the launching intent into a static field. Other code reads that
 * field through getEvent and resets it through clearEvent. GetDeviceToken asks Firebase Instance
 * ID for the current token, which can be null until one has been issued.
 */
package jp.belmeria.fcm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.belmeria.Log;
import jp.belmeria.googleplay.ShopActivity;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class FCMActivity extends ShopActivity {
    static final String TAG = "FCMActivity";

    /**
     * Static, so FCMPlugin reads the same value through whichever instance is current; null means
     * no pending event.
     */
    static String strEvent = null;

    protected String SENDER_ID = null;
    
    public String GetDeviceToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void clearEvent() {
        strEvent = null;
    }

    public String getEvent() {
        return strEvent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "onCreate");

        super.onCreate(bundle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        //取得したイベント情報をセットする。
        Intent intent = getIntent();
        // getStringExtra gives null when the launch carried no event extra.
        strEvent = intent.getStringExtra("event");
        // Overwritten with an empty string rather than removed, so a later read of this intent
        // gets "" instead of the old event.
        intent.putExtra("event", "");

        Log.d(TAG, "FCM event " + strEvent);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "fcm onDestroy");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        // Runs on every start, not only on creation, so notifications posted while the activity
        // was in the background are dismissed on return.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}

package jp.belmeria.networkstatus;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity, which ShopActivity extends.
 */
public class NetworkStatusActivity extends UnityPlayerActivity {
}

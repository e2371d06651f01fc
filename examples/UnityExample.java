import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talnenex.fieldcompanion.androidgpsplugin.MainManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part under Robolectric: an activity, the callback names, init(), then the calls
 * that a Unity script makes first. The UnityPlayer stand-in prints each message Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

  @Test
  public void startThePlugin() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    MainManager.GameObjectCb = "GpsManager";
    MainManager.CbMessage = "OnMessage";
    MainManager.CbError = "OnError";
    MainManager.CbData = "OnData";
    MainManager.init();

    System.out.println("GetBluetoothAdapter: " + MainManager.GetBluetoothAdapter());
    MainManager.GetBondedDevices();
    System.out.println("InitLocationManager: " + MainManager.InitLocationManager());
    System.out.println("InitUsbManager: " + MainManager.InitUsbManager());
    System.out.println("InitWiFiManager: " + MainManager.InitWiFiManager());
    System.out.println("InitWiFiP2PManager: " + MainManager.InitWiFiP2PManager());
    MainManager.StartWiFiAPDiscovery();
    shadowOf(Looper.getMainLooper()).idle();
  }
}

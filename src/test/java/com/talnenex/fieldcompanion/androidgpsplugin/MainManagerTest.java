package com.talnenex.fieldcompanion.androidgpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainManagerTest extends PluginTest {

  private static NetworkInfo network(int type, int subtype) {
    return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
        NetworkInfo.State.CONNECTED);
  }

  @Test
  public void startSendsTheEncodedTextAndTheNetworkClass() {
    ConnectivityManager connectivity = activity.getApplication().getSystemService(ConnectivityManager.class);
    Object[][] networks = {
        {network(ConnectivityManager.TYPE_WIFI, 0), ".WIFI"},
        {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE), ".2G"},
        {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP), ".3G"},
        {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE), ".4G"},
        {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR), ".UnknownMobile"},
        {network(ConnectivityManager.TYPE_ETHERNET, 0), ".Unknown"},
        {null, ".NotConnected"}};
    for (Object[] network : networks) {
      shadowOf(connectivity).setActiveNetworkInfo((NetworkInfo) network[0]);
      clearReceived();
      MainManager.init();
      idle();
      String start = received();
      assertTrue(start, start.startsWith("GPS OnMessage BROADCAST_START.") && start.endsWith(network[1] + "\n"));
      assertEquals(start, 1, start.split("\n").length);
    }
  }

  @Test
  public void startingAgainOrEndingTheActivityUnregistersTheReceiver() throws Exception {
    MainManager.init();
    idle();
    clearReceived();
    Intent wifiState = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
    activity.sendBroadcast(wifiState);
    idle();
    assertEquals("GPS OnMessage android.net.wifi.network.WIFI_STATE_CHANGED\n", received());

    controller.pause().stop().destroy();
    clearReceived();
    activity.getApplication().sendBroadcast(wifiState);
    idle();
    assertEquals("", received());
  }

  @Test
  public void toastShowsTheMessageForTheGivenSeconds() {
    MainManager.makeLongToast("Receiver connected", 3);
    Toast toast = ShadowToast.getLatestToast();
    assertEquals("Receiver connected", ShadowToast.getTextOfLatestToast());
    assertEquals(Gravity.CENTER, toast.getGravity());
    assertFalse(shadowOf(toast).isCancelled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertTrue(shadowOf(toast).isCancelled());
  }

  @Test
  public void startingAnotherKindOfLinkClosesTheOpenOne() {
    LocationManager locationManager = activity.getSystemService(LocationManager.class);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MainManager.StartLocationManagerListener();
    idle();
    assertEquals(1, shadowOf(locationManager).getRequestLocationUpdateListeners().size());

    MainManager.ConnectUsbDevice(9600);
    assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
  }

  @Test
  public void broadcastsReachUnityAsCBroadcastReceiverBuildsThem() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice device = activity.getSystemService(BluetoothManager.class).getAdapter()
        .getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("GPS receiver");
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Object[][] broadcasts = {
        {new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE),
            BluetoothDevice.ACTION_FOUND + "\rGPS receiver\r00:11:22:33:44:55\rNOT_BONDED"},
        {new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
            BluetoothDevice.ACTION_ACL_DISCONNECTED + ".00:11:22:33:44:55"},
        {new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON),
            BluetoothAdapter.ACTION_STATE_CHANGED + ".STATE_ON"},
        {new Intent(LocationManager.PROVIDERS_CHANGED_ACTION), LocationManager.PROVIDERS_CHANGED_ACTION + ".AVAILABLE"},
        {new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED),
            WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION + ".DISCOVERY_STOPPED"},
        {new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, 0)),
            "android.net.wifi.network.NETWORK_STATE_CHANGED"}};
    for (Object[] broadcast : broadcasts) {
      activity.sendBroadcast((Intent) broadcast[0]);
      idle();
      waitFor("OnMessage", (String) broadcast[1]);
    }
  }
}

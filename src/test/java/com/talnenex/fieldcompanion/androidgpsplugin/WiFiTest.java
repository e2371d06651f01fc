package com.talnenex.fieldcompanion.androidgpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@Config(shadows = ShadowWiFiDirectService.class)
public class WiFiTest extends PluginTest {

  private static ScanResult network(String ssid, String bssid) {
    ScanResult network = new ScanResult();
    network.SSID = ssid;
    network.BSSID = bssid;
    return network;
  }

  @Test
  public void wifiNetworksAreListedJoinedAndLeft() throws Exception {
    WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
    shadowOf(wifi).setScanResults(Arrays.asList(network("Field", "02:00:00:00:00:01"), network("Office", "02:00:00:00:00:02")));
    WifiConfiguration home = new WifiConfiguration();
    home.SSID = "\"Home\"";
    wifi.addNetwork(home);
    assertTrue(MainManager.InitWiFiManager());
    MainManager.AskPermissionEnableWiFi();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    MainManager.StartWiFiAPDiscovery();
    idle();
    waitFor("OnMessage", "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STARTED");
    waitFor("OnMessage", "android.net.wifi.network.action.FOUND\rField\r02:00:00:00:00:01");
    waitFor("OnMessage", "android.net.wifi.network.action.FOUND\rOffice\r02:00:00:00:00:02");
    waitFor("OnMessage", "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STOPPED");

    MainManager.ConnectWiFiAP("Office");
    int netId = shadowOf(wifi).getLastEnabledNetwork().first;
    WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(netId);
    assertEquals("\"Office\"", joined.SSID);
    assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    assertFalse(CWiFi.instance.ConnectToNetwork("Elsewhere"));
    assertTrue(CWiFi.instance.ConnectToNetwork("Office"));

    // Leaving Office forgets both of its entries and keeps the other saved network.
    shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Office".getBytes("UTF-8")).setNetworkId(netId).build());
    MainManager.DisconnectWiFiAP();
    assertEquals(1, wifi.getConfiguredNetworks().size());
    assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
  }

  @Test
  public void cancellingWifiDiscoveryTellsUnityItStopped() throws Exception {
    MainManager.CancelWiFiAPDiscovery();
    waitFor("OnMessage", "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STOPPED");
  }

  private static WifiP2pDevice peer(String name, String address) {
    WifiP2pDevice peer = new WifiP2pDevice();
    peer.deviceName = name;
    peer.deviceAddress = address;
    return peer;
  }

  /** Wi-Fi Direct on, the plug-in set up and two peers found. */
  private void findPeers() throws Exception {
    ShadowWiFiDirectService.peers.clear();
    ShadowWiFiDirectService.peers.add(peer("Tablet", "02:00:00:00:01:01"));
    ShadowWiFiDirectService.peers.add(peer("GPS box", "02:00:00:00:01:02"));
    ShadowWiFiDirectService.connectedTo = null;
    activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    idle();
    assertTrue(MainManager.InitWiFiP2PManager());
    assertTrue(MainManager.IsWiFiP2PEnabled());
    MainManager.StartWiFiP2PDiscovery();
    assertTrue(ShadowWiFiDirectService.discovering);
    activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    idle();
    waitFor("OnMessage", "android.net.wifi.p2p.device.action.FOUND\rTablet\r02:00:00:00:01:01");
    waitFor("OnMessage", "android.net.wifi.p2p.device.action.FOUND\rGPS box\r02:00:00:00:01:02");
  }

  @Test
  public void wifiDirectPeerSendsGpsTextOverUdp() throws Exception {
    findPeers();
    MainManager.AskPermissionEnableWiFiDirect();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    MainManager.ConnectWiFiP2PDevice("02:00:00:00:01:02");
    idle();
    assertEquals("02:00:00:00:01:02", ShadowWiFiDirectService.connectedTo);
    activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
    idle();

    byte[] text = "$GPGGA,1\r\n$GPRMC,2\r\n".getBytes("US-ASCII");
    try (DatagramSocket peer = new DatagramSocket()) {
      for (int i = 0; i < 100 && !received().contains("GPS OnData $GPRMC,2\n"); i++) {
        peer.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 8988));
        Thread.sleep(50);
      }
    }
    waitFor("OnData", "$GPGGA,1");
    waitFor("OnData", "$GPRMC,2");

    MainManager.DisconnectWiFiP2PDevice();
    idle();
    assertFalse(CServerAsyncTask.isRunning);
    waitFor("OnError", "Server error on running task :Socket closed");
  }

  @Test
  public void wifiDirectDiscoveryCancelsAndConnectsOnlyToFoundPeers() throws Exception {
    findPeers();
    MainManager.CancelWiFiP2PDiscovery();
    assertFalse(ShadowWiFiDirectService.discovering);
    MainManager.StartWiFiP2PDiscovery();
    assertTrue(ShadowWiFiDirectService.discovering);
    // A second start while discovering cancels it.
    MainManager.StartWiFiP2PDiscovery();
    assertFalse(ShadowWiFiDirectService.discovering);

    MainManager.ConnectWiFiP2PDevice("02:00:00:00:09:09");
    idle();
    assertNull(ShadowWiFiDirectService.connectedTo);
  }
}

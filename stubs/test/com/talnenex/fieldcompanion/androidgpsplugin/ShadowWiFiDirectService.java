/*
 * Stand-in for the phone's Wi-Fi Direct service in tests: Robolectric's WifiP2pManager, with the
 * peer discovery calls that it lacks. Discovery starts and stops at once, requestPeers hands over
 * the peers that the test put in range, and a connect forms a group with that peer.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class ShadowWiFiDirectService extends ShadowWifiP2pManager {
  public static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
  public static boolean discovering;
  public static String connectedTo;

  @Implementation
  protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    discovering = true;
    listener.onSuccess();
  }

  @Implementation
  protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    discovering = false;
    listener.onSuccess();
  }

  @Implementation
  protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
    listener.onPeersAvailable(new WifiP2pDeviceList(peers));
  }

  @Implementation
  @Override
  protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
    connectedTo = config.deviceAddress;
    WifiP2pInfo group = new WifiP2pInfo();
    group.groupFormed = true;
    setConnectionInfo(channel, group);
    super.connect(channel, config, listener);
  }
}

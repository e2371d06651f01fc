/*
 * Drives Wi-Fi Direct (peer-to-peer) discovery and connection through WifiP2pManager and reports
 * peers and errors to Unity. InitializeWiFiP2P must run first, because every other call returns
 * early while channel is null. RetrieveDevicesList asks for peers, and onPeersAvailable caches
 * them in mPeersList and reports each one. ConnectWiFiP2PDevice accepts only an address found in
 * that cache. Once a group forms, RequestConnectionInfo starts CServerAsyncTask.
 * DisconnectWiFiP2PDevice removes the group and stops that server. Discovery and enabled state
 * live in two flags that callbacks and the setters update.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class CWiFiDirect implements WifiP2pManager.ChannelListener, WifiP2pManager.PeerListListener {
    public static CWiFiDirect instance;
    private WifiP2pManager mWifiP2pManager;
    /**
     * Changed only by SetWiFiP2PState; IsWiFiP2PEnabled reads it.
     */
    private boolean mWiFiP2PState = false;
    /**
     * Set asynchronously by the discovery callbacks and by SetDiscoveryState; StartDiscovery uses
     * it to choose between starting and stopping.
     */
    private boolean mWiFiDiscovering = false;
    private WifiP2pManager.Channel channel;
    private List<WifiP2pDevice> mPeersList = new ArrayList<>();
    /**
     * Static, set by IsDeviceSelected to the last peer whose address matched.
     */
    public static WifiP2pDevice CurrentDevice;

    public CWiFiDirect() {
        instance = this;
        mWifiP2pManager = (WifiP2pManager) UnityPlayer.currentActivity.getApplication().getSystemService(Context.WIFI_P2P_SERVICE);
    }

    public void CancelDiscovery()
    {
        if (mWifiP2pManager == null || channel == null) return;

        mWifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Cleared only on success, so after a failed stop the next StartDiscovery tries to
                // cancel again.
                mWiFiDiscovering = false;
            }

            @Override
            public void onFailure(int reasonCode) {
            }
        });
    }

    public void ConnectWiFiP2PDevice(String deviceId) {
        // The address must be among the peers from the last onPeersAvailable; otherwise nothing is
        // sent.
        if (mWifiP2pManager == null || channel == null || !IsDeviceSelected(deviceId))return;

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceId;
        // Push-button configuration, so the other device confirms the pairing by a button press
        // rather than a PIN.
        config.wps.setup = WpsInfo.PBC;

        // Success only means the request was accepted, so nothing is reported; the group result
        // comes later through RequestConnectionInfo.
        mWifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                // Each known failure code is sent on the error callback as its own string; any
                // other code sends nothing.
                switch (reason) {
                    case WifiP2pManager.P2P_UNSUPPORTED:
                    {
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "P2P_UNSUPPORTED");
                        break;
                    }
                    case WifiP2pManager.BUSY:
                    {
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "P2P_BUSY");
                        break;
                    }
                    case WifiP2pManager.ERROR:
                    {
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "P2P_ERROR");
                        break;
                    }
                    case WifiP2pManager.NO_SERVICE_REQUESTS:
                    {
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "P2P_NO_SERVICE_REQUESTS");
                        break;
                    }
                }
            }
        });
    }

    public void DisconnectWiFiP2PDevice()
    {
        if (mWifiP2pManager != null && channel != null){
            mWifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The socket server is closed only after the group has been removed.
                    if(CServerAsyncTask.isRunning) CServerAsyncTask.CloseSocketServer();
                }

                @Override
                public void onFailure(int i) {
                }
            });
        }
    }

    @Override
    public void onChannelDisconnected(){
        if (mWifiP2pManager != null) {
            // Create channel again
            channel = mWifiP2pManager.initialize(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getApplication().getMainLooper(), this);
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // Clearing first makes the cache match the latest snapshot instead of growing with old
        // peers.
        mPeersList.clear();
        mPeersList.addAll(peers.getDeviceList());

        // Sending peers list
        for(WifiP2pDevice peer : mPeersList){
            String message = "android.net.wifi.p2p.device.action.FOUND" + '\r' +
                    peer.deviceName + '\r' +
                    peer.deviceAddress;
            UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, message);
        }
    }

    public void InitializeWiFiP2P() {
        if (mWifiP2pManager != null){
            // Add a channel to connect the application to the WiFi P2P framework.
            channel = mWifiP2pManager.initialize(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getApplication().getMainLooper(), this);
        }
    }

    public boolean IsDeviceSelected(String deviceAddress) {

        // If list is empty there is no selected device
        if (mPeersList.isEmpty()) {
            CurrentDevice = null;
            return false;
        }

        // Returns on the first matching address; if none matches, CurrentDevice keeps its earlier
        // value.
        for(WifiP2pDevice device: mPeersList){
            if(device.deviceAddress.equals(deviceAddress)){
                CurrentDevice = device;
                return true;
            }
        }
        return false;
    }

    public boolean IsWiFiP2PEnabled(){
        // Reads the flag through the static instance, so it is false until an object exists.
        return (instance != null)? instance.mWiFiP2PState : false;
    }

    public void RequestConnectionInfo()
    {
        if (mWifiP2pManager != null && channel != null) {
            mWifiP2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // The peer sends its GPS text to the UDP server once the group is formed.
                    if (info.groupFormed && !CServerAsyncTask.isRunning) new CServerAsyncTask().execute();
                }
            });
        }
    }

    public void RetrieveDevicesList() {
        if (mWifiP2pManager != null && channel != null) mWifiP2pManager.requestPeers(channel, this);
    }

    public void SetDiscoveryState(boolean state){
        // Without an instance the flag is forced to false whatever state is given.
        mWiFiDiscovering = (instance != null) ? state : false;
    }

    public void SetWiFiP2PState(boolean state){
        if (instance != null) instance.mWiFiP2PState = state;
        else mWiFiP2PState = false;
    }

    public void StartDiscovery() {
        if (mWifiP2pManager == null || channel == null) return;

        // Acts as a toggle: calling it while discovery runs stops discovery, so a second call
        // after a successful start cancels it.
        if(mWiFiDiscovering)
        {
            CancelDiscovery();
        }
        else{
            mWifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The flag changes only once the framework confirms the start, not when the
                    // request is made.
                    mWiFiDiscovering = true;
                }

                @Override
                public void onFailure(int reasonCode) {
                    mWiFiDiscovering = false;
                }
            });
        }
    }
}

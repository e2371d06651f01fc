/*
 * Wraps the Android WifiManager for the Unity side and reports results with UnitySendMessage,
 * using carriage-return separated text messages. StartDiscovery asks the system to scan.
 * RetrieveNetworkList stores the latest scan results in mNetworkList and reports each network.
 * ConnectToNetwork then looks up an SSID in that stored list and adds and enables it as an open
 * network. disconnectAP removes the current network and every saved entry that shares its SSID.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class CWiFi {
    private WifiManager mWifiManager;
    private List<ScanResult> mNetworkList;
    public static CWiFi instance;

    public CWiFi() {
        // Each new object replaces the static instance, which IsWiFiEnabled and StartDiscovery
        // check before using the manager.
        instance = this;
        mWifiManager = (WifiManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void CancelDiscovery() {
        if (instance != null) {
            UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STOPPED");
        }
    }

    /**
     * WifiConfiguration.SSID expects a quoted name, so "Lab" becomes "\"Lab\"", while
     * ScanResult.SSID holds it unquoted.
     */
    protected static String convertToQuotedString(String string) {
            return "\"" + string + "\"";
    }

    /**
     * RetrieveNetworkList must run first so that mNetworkList is filled.
     */
    public boolean ConnectToNetwork(String ssid) {
        // -1 means failure, 0 means the network was enabled, and 1 means it was enabled and the
        // configured list is non-empty; only 1 returns true.
        int res = -1;
        ScanResult scanResult;

        boolean wifiEnabled = mWifiManager.isWifiEnabled();

        if (wifiEnabled) {
            for (int index = 0; index < mNetworkList.size(); index++) {
                scanResult = mNetworkList.get(index);

                // The name must match exactly; the break makes the first matching scan entry win.
                if (scanResult.SSID.equals(ssid)) {
                    WifiConfiguration conf = new WifiConfiguration();
                    conf.SSID = convertToQuotedString(scanResult.SSID);
                    // No key management means the network is set up as open, with no password.
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    int netId = mWifiManager.addNetwork(conf);
                    // The true argument asks the system to connect to this network and turn off
                    // the others.
                    res = mWifiManager.enableNetwork(netId, true) ? 0 : -1;
                    mWifiManager.saveConfiguration();
                    mWifiManager.reconnect();
                    break;
                }
            }
            List<WifiConfiguration> netConfigs = mWifiManager.getConfiguredNetworks();

            // Success means the chosen network was found in the scan list, added and enabled.
            if (netConfigs.size() > 0 && res == 0) {
                res = 1;
            }
        }
        else res = -1;
        if(res > 0) {
            return true;
        }
        return false;
    }

    public boolean disconnectAP() {
        WifiConfiguration wifiConfig;
        boolean wifiEnabled = mWifiManager.isWifiEnabled();

        if(wifiEnabled) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo == null){
                return false;
            }
            // The network id is read now because removeNetwork below drops that entry.
            int netId = wifiInfo.getNetworkId();

            // The current network is removed first; the loop below then removes the other saved
            // entries with its SSID, such as those that ConnectToNetwork added before.
            mWifiManager.removeNetwork(netId);
            mWifiManager.saveConfiguration();

            List<WifiConfiguration> netConfigs = mWifiManager.getConfiguredNetworks();

            if (netConfigs != null) {
                for (int index = 0; index < netConfigs.size(); index++) {
                    wifiConfig = netConfigs.get(index);
                    // The SSID comes from the WifiInfo read before the removal.
                    if (wifiInfo.getSSID().equals(wifiConfig.SSID)) mWifiManager.removeNetwork(wifiConfig.networkId);
                }
            }
        }
        // Returns true whenever connection info exists, including when Wi-Fi is off.
        mWifiManager.saveConfiguration();
        return true;
    }

    public boolean IsWiFiEnabled() {
        return (instance != null && instance.mWifiManager != null)? instance.mWifiManager.isWifiEnabled() : false;
    }

    public void RetrieveNetworkList() {
        if (mWifiManager != null) {
            // Results come from the last completed scan, not from the request made in
            // StartDiscovery.
            mNetworkList = mWifiManager.getScanResults();
            // Sending networks list
            for (int i = 0; i < mNetworkList.size(); i++) {
                ScanResult scanResult = mNetworkList.get(i);
                // Each network is sent as its SSID and BSSID after the FOUND tag, separated by
                // carriage returns.
                String message = "android.net.wifi.network.action.FOUND" + '\r' + scanResult.SSID + '\r' + scanResult.BSSID;
                UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, message);
            }
        }
    }

    public void StartDiscovery() {
        if (instance != null && mWifiManager != null) {
            mWifiManager.startScan();
        }
        // The start message is sent even when no scan was requested.
        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STARTED");
    }
}

/*
 * Turns system broadcasts for Bluetooth, location, USB, Wi-Fi Direct and Wi-Fi into text messages
 * for Unity. The intent's action string is extended with suffixes such as a device address or a
 * state name, and then always sent through CbMessage. Each check compares against the already
 * extended string, so once a branch appends something, later equals checks no longer match; the
 * USB check uses contains and still matches after a suffix. Some branches also drive CUsb,
 * CWiFiDirect or CWiFi, for example by refreshing peer lists or network lists.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Broadcast receiver for receiving all Broadcast events from Bluetooth, Network, USB
 */
public class CBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		    // Get the BluetoothDevice object from the Intent
			BluetoothDevice device  = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    // The previous bond state decides the flag: only BOND_NONE gives NOT_BONDED, and any
		    // other value gives BONDED, including the ERROR default when the extra is absent.
		    int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
			action += "\r" + device.getName() + "\r" + device.getAddress();
			if (previousBondState == BluetoothDevice.BOND_NONE) action += "\rNOT_BONDED";
			else action += "\rBONDED";
		}
		
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
		    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    // The result is the action followed by "." and the device address, and the same holds
		    // for the disconnect actions below.
		    action+="."+device.getAddress();
		}
		
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			action+="."+device.getAddress();
		}
		
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			// Get the adapterState to see what was the new state
		    final int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		    // Connection states are folded into the matching power states, so STATE_CONNECTING and
		    // STATE_TURNING_ON both produce ".STATE_TURNING_ON"; any other value leaves the action
		    // unsuffixed.
		    switch (adapterState) {
			case BluetoothAdapter.STATE_DISCONNECTING:
			case BluetoothAdapter.STATE_TURNING_OFF:
				action+=".STATE_TURNING_OFF";
				break;
			case BluetoothAdapter.STATE_CONNECTED:
			case BluetoothAdapter.STATE_ON:
				action+=".STATE_ON";
				break;
			case BluetoothAdapter.STATE_DISCONNECTED:
			case BluetoothAdapter.STATE_OFF:
				action+=".STATE_OFF";
				break;
			case BluetoothAdapter.STATE_CONNECTING:
			case BluetoothAdapter.STATE_TURNING_ON:
				action+=".STATE_TURNING_ON";
				break;
		    }
		}
		
		if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action))
		{
			// When no LocationManager is returned, the action is sent without an availability
			// suffix.
			LocationManager locationManager = (LocationManager)UnityPlayer.currentActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null)
			{
				// Only the GPS provider is checked, so a network-only location setting reports
				// ".OUT_OF_SERVICE".
				boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (isLocationEnabled) action+=".AVAILABLE";
				else action+=".OUT_OF_SERVICE";
			}
		}
		
		// Matches both the attach and the detach USB actions. The suffix is a name, then the
		// vendor ID and product ID in decimal, each preceded by a carriage return.
		if (action.contains("USB_DEVICE"))
		{
			 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			 if (device != null)
			 {
				 int vendorId = device.getVendorId();
				 int productId = device.getProductId();
				 // getProductName exists only from Lollipop on; older versions send the device
				 // name instead.
				 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
					 action += "\r"+device.getProductName();
				 else action += "\r"+ device.getDeviceName();
				 action += "\r"+ Integer.toString(vendorId);
				 action += "\r"+ Integer.toString(productId);
				 // Only attach events add the device to CUsb; detach events are reported but
				 // change no list.
				 if (action.contains("USB_DEVICE_ATTACHED") && CUsb.instance!= null) 
				 	CUsb.instance.AddDeviceToList(device);
			 }
		}
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Determine if Wifi P2P mode is enabled or not, and notify
			// CWiFiDirect.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// Any other state, including the -1 used when the extra is missing, is reported as
			// disabled.
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				CWiFiDirect.instance.SetWiFiP2PState(true);
			} else {
				CWiFiDirect.instance.SetWiFiP2PState(false);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Refresh the list of available peers
			if (CWiFiDirect.instance != null) {
				CWiFiDirect.instance.RetrieveDevicesList();
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			if (CWiFiDirect.instance != null) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				
				// Only a connected state triggers the connection-info request; a disconnection is
				// forwarded with no suffix.
				if (networkInfo.isConnected()) { // Wifi connected !
					CWiFiDirect.instance.RequestConnectionInfo();
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			if (CWiFiDirect.instance != null && CWiFiDirect.CurrentDevice != null)
			{
				// The suffix comes from CWiFiDirect.CurrentDevice, not from the intent, and gives
				// ".STATE." followed by that device's address.
				switch (CWiFiDirect.CurrentDevice.status)
				{
				case WifiP2pDevice.CONNECTED : action+=".CONNECTED."; break;
				case WifiP2pDevice.INVITED : action+=".INVITED."; break;
				case WifiP2pDevice.FAILED : action+=".FAILED."; break;
				case WifiP2pDevice.AVAILABLE : action+=".AVAILABLE."; break;
				case WifiP2pDevice.UNAVAILABLE : action+=".UNAVAILABLE."; break;
				default : action+=".UNKNOWN.";
				}
				action+=CWiFiDirect.CurrentDevice.deviceAddress;
			}
		} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
			// Discovery states other than started or stopped leave the action unchanged and do not
			// update CWiFiDirect.
			int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,  -1);
			if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED)
			{
				action+=".DISCOVERY_STARTED";
				if (CWiFiDirect.instance != null)
					CWiFiDirect.instance.SetDiscoveryState(true);
			} else if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED)
			{
				action+=".DISCOVERY_STOPPED";
				if (CWiFiDirect.instance != null)
					CWiFiDirect.instance.SetDiscoveryState(false);
			}
		}
		
		if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
		{
			if (CWiFi.instance !=null)
				CWiFi.instance.RetrieveNetworkList();
			// Wi-Fi actions are replaced with fixed names rather than suffixed, and a scan result
			// is reported to Unity as a stopped discovery.
			action = "android.net.wifi.network.SCAN_RESULTS.DISCOVERY_STOPPED";
		}
		else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
		{
			action = "android.net.wifi.network.WIFI_STATE_CHANGED";
		}
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
			action = "android.net.wifi.network.NETWORK_STATE_CHANGED";
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				// The connection has been established
			}
		}
		
		// Sent for every broadcast; an action that matched no branch goes to Unity unchanged.
		UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, action);
	}
	
}

/*
 * Connects the Unity side to a Bluetooth GPS device over an RFCOMM socket. The adapter is looked
 * up lazily and cached, paired devices are reported to Unity as text messages, and OpenDevice
 * hands the connected socket's input stream to CDataReader, which turns it into lines. The
 * adapter, device and socket live in one object that the constructor publishes as the static
 * instance. GetBluetoothAdapter must run before GetBondedDevices or OpenDevice, because both
 * return early while the adapter field is still null.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Class for managing Bluetooth
 */
public class CBluetooth {
	
	/**
	 * Set by the most recent constructor call; GetAdapterState and GetBluetoothAdapter read and
	 * write the adapter through this reference rather than through this.
	 */
	public static CBluetooth instance;


	private BluetoothAdapter mBluetoothAdapter;
	private  BluetoothDevice mBTDevice;
	private BluetoothSocket mBTSocket;
	
	public CBluetooth ()
	{
		instance = this;
	}
	
	public void CloseDevice() throws IOException
	{
		if (mBTSocket != null) mBTSocket.close();
		CDataReader.StopReading();
	}
	
	public boolean GetAdapterState()
	{
		// Returns false until GetBluetoothAdapter has stored an adapter, even if Bluetooth is
		// enabled on the device.
		if (instance.mBluetoothAdapter!=null)
			return instance.mBluetoothAdapter.isEnabled();
		else
			return false;
	}
	
	public BluetoothAdapter GetBluetoothAdapter()
	{
		// First tries the BluetoothManager system service, then falls back to getDefaultAdapter;
		// the result is cached, so later calls skip both lookups.
		if (instance.mBluetoothAdapter==null) {
			final BluetoothManager bluetoothManager = 
					(BluetoothManager) UnityPlayer.currentActivity.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		  instance.mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		
		// Checks if Bluetooth is supported on the device.
		// TODO take in account the fact that Bluetooth is currently OFF
		if (instance.mBluetoothAdapter == null) {
			instance.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		return instance.mBluetoothAdapter;
	}
	
	public void GetBondedDevices()
	{
		if (mBluetoothAdapter == null) {
			return;
		}
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
		    // Loop through paired devices
		    for (BluetoothDevice device : pairedDevices) {
		        // Send the name and address of each paired device to Unity
				String msg = BluetoothDevice.ACTION_FOUND + "\r" + device.getName() + "\r" + device.getAddress();
				// Same carriage-return-separated shape as the discovery message built in
				// CBroadcastReceiver (action, name, address, bond flag), so Unity can parse paired
				// and discovered devices alike.
				msg += "\rBONDED";
				UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, msg);
		    }
		}
	}
	
	public boolean OpenDevice(String deviceToConnect) throws IOException
	{
		if (mBluetoothAdapter == null) return false;
		
		mBTDevice = mBluetoothAdapter.getRemoteDevice(deviceToConnect);
		if (mBTDevice == null) return false;
		
		// If the BTDevice is not bonded, we try to bond it.
		// As this is an asynchronous proccess, there is no warrantee that the bound is done.
		// So we return, and we need to wait for a new call to this method to do the connection.
		if (mBTDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			// On Android KitKat or newer, we CAN create a bound with the device.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) 
				mBTDevice.createBond();	
			
			// Bonding completes asynchronously, so the caller has to call OpenDevice again once
			// the device is bonded; until then this always returns false.
			return false;
		}
		
		final String msg =  "android.bluetooth.device.action.TRYING_TO_CONNECT_DEVICE";
		// Unity is told before the blocking connect, so it can show progress while connect()
		// waits.
		UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, msg); 
		
		// We need to retrieve the last UUIDs that the device has broadcasted.
		// TODO : see if the first one is always the one to use ?
		// A device whose UUIDs are not cached gives none to create the socket with.
		if (mBTDevice.getUuids() == null) {
			UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, "BT_CONNECTION_FAILED_CANT_CREATE_SOCKET");
			return false;
		}
		UUID serviceUuid = mBTDevice.getUuids()[0].getUuid();
		
		
		// The error text is advanced after socket creation succeeds, so the catch block reports
		// which step failed: creating the socket or connecting it.
		String error = "BT_CONNECTION_FAILED_CANT_CREATE_SOCKET";
		try { 
			if (mBTSocket==null) mBTSocket = mBTDevice.createRfcommSocketToServiceRecord(serviceUuid);
			else {
				// Reconnecting closes the old socket and stops the CDataReader worker before a new
				// socket replaces it.
				this.CloseDevice();
				mBTSocket = mBTDevice.createRfcommSocketToServiceRecord(serviceUuid);
			}
			error = "BT_CONNECTION_FAILED_CANT_CONNECT_DEVICE";
			// Blocks until the connection is made or an IOException is thrown.
			mBTSocket.connect();
		}	
		catch(IOException connectException )
		{
			UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, error);
			if (mBTSocket != null) mBTSocket.close();
			return false;
		}
		
		// If the Socket is connected, we will retrieve the data
		if (mBTSocket.isConnected())
			CDataReader.ReadDataFromStream(mBTSocket.getInputStream());
		
		// True only when the socket is connected, which is also the only case in which the reader
		// thread was started.
		return mBTSocket.isConnected();
	}
	

}

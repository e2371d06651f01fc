package com.talnenex.fieldcompanion.androidgpsplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;
import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.PL2303SerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bridges USB serial GPS receivers to Unity: lists attached devices, asks for permission, opens a
 * serial port with a matching driver and forwards received text to CDataReader.
 */
public class CUsb {
    private UsbSerialDevice mSerialPort;
    private UsbDevice mCurrentUsbGpsDevice;
    private UsbManager mUsbGpsManager;
    private UsbDeviceConnection mUsbGpsConnection;
    PendingIntent mPermissionIntent;
    /**
     * Set by the constructor, so it points to the last CUsb created.
     */
    public static CUsb instance;
    /**
     * Filled by retrieveUsbDevicesList and AddDeviceToList, and searched by selectUsbDevice, so a
     * device must be listed here before it can be selected or connected.
     */
    public List<UsbDevice> UsbDevicesList = new ArrayList<>();

    /**
     * Needs UnityPlayer.currentActivity to be set already, since the manager is taken from its
     * application context.
     */
    public CUsb() {
        instance = this;
        // Obtain the UsbManager
        mUsbGpsManager = (UsbManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.USB_SERVICE);

        // Retrieve the initial devices list
        GetUsbAdapterState();
    }

    /**
     * Rebuilds UsbDevicesList from the devices attached now and sends one FOUND message per device
     * to Unity.
     */
    private void retrieveUsbDevicesList(){
        // To prevent errors
        if (mUsbGpsManager == null) return;

        // To prevent stored devices to be showed twice or more times
        UsbDevicesList.clear();

        // Store and report every connected device
        HashMap<String, UsbDevice> deviceList;
        // getDeviceList keys devices by device name, so each attached device is visited once.
        deviceList = mUsbGpsManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            UsbDevice device;
            for (Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext(); ) {
                device = iterator.next();
                sendDeviceInfoToUnity(device);
            }
        }
    }

    /// <summary>
    /// Gets an UsbDevice from the Usb device connected list, that matches the given vendor id
    /// </summary>
    /// <param name="vendorIdText"></param>
    private void selectUsbDevice(String vendorIdText){
        // Matching compares decimal text, so vendorIdText must be the plain decimal vendor id,
        // e.g. "1027" for 0x0403, and not hex text.
        UsbDevice device;
        String currentVendor;

        // Looks for the device in the Usb list by its vendor Id, in order to identify and open it
        mCurrentUsbGpsDevice = null;
        // The last matching device in list is selected
        if (!UsbDevicesList.isEmpty()) {
            for (Iterator<UsbDevice> iterator = UsbDevicesList.iterator(); iterator.hasNext(); ) {
                device = iterator.next();
                currentVendor = Integer.toString(device.getVendorId());
                if (currentVendor.equals(vendorIdText)) mCurrentUsbGpsDevice = device;
            }
        }
    }

    /// <summary>
    /// Inserts the device within the Usb devices list UsbDevicesList, to make it visible from the Unity's AndroidGps plugin
    /// and sends its vendor info.
    /// </summary>
    /// <param name="device"></param>
    private void sendDeviceInfoToUnity(UsbDevice device){
        // Adds without a duplicate check; AddDeviceToList does that check before calling here.
        UsbDevicesList.add(device);

        // Get the vendor/product low-level Ids
        int vendorId, productId;
        vendorId = device.getVendorId();
        productId = device.getProductId();

        // Create vendor/product info message
        String message = "";
        // getProductName exists only from Lollipop on, so older systems send the device path name
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fields are separated by '\r', in the order action, name, vendor id, product id, with
            // ids in decimal.
            message = "android.usb.device.action.FOUND" + '\r' +
            device.getProductName() + '\r' +
            Integer.toString(vendorId) + '\r' +
            Integer.toString(productId);
        }
        else {
            message = "android.usb.device.action.FOUND" + '\r' +
            device.getDeviceName() + '\r' +
            Integer.toString(vendorId) + '\r' +
            Integer.toString(productId);
        }

        // Send the connection device info to Unity
        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, message);
    }

    /// <summary>
    /// Calls this function every time a device is added/connected to Android device, in order to add it to usb devices available list
    /// and send its vendor info to Unity
    /// before call, it checks if usb manager is null or not, to prevent errors
    /// </summary>
    /// <param name="device"></param>
    public void AddDeviceToList(UsbDevice device) {
        // To prevent errors
        if (mUsbGpsManager == null) return;

        // Check if the new device connected is already inserted in the USB devices list
        // Only add it when is maybe new, in order to prevent duplicates
        int matchingDevices = 0;
        // Duplicates are judged by vendor and product id, so a second identical receiver plugged
        // in is neither listed nor reported.
        if (!UsbDevicesList.isEmpty()) {
            for (UsbDevice dev : UsbDevicesList) {
                // If a stored device matches the new device request...
                if ((dev.getProductId() == device.getProductId()) && (dev.getVendorId() == device.getVendorId())) {
                    // Device already exists
                    matchingDevices++;
                }
            }
        }

        // if the new device is not already existing in the devices list...
        if (matchingDevices < 1) sendDeviceInfoToUnity(device);
    }

    /// <summary>
    /// Ask user to grant permission to your app
    /// In first call it shows a confirmation pop up dialog and returns false,
    /// but returns true if user already granted access or it was given in a previous call
    /// </summary>
    public boolean AskPermission(String vendorIdText){
        // Returns true only when permission is already held; a new request returns false and the
        // answer arrives later as a broadcast.
        boolean permission = false;

        // Looks for current USB device with that vendor
        selectUsbDevice(vendorIdText);
        // When no listed device has that vendor, mCurrentUsbGpsDevice stays null and false is
        // returned without a request.
        if (mCurrentUsbGpsDevice != null) {
            // If user already granted permission
            permission = mUsbGpsManager.hasPermission(mCurrentUsbGpsDevice);
            if (!permission) {
                // Request the permission; the answer arrives as a broadcast
                mPermissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 1, new Intent(MainManager.ACTION_USB_DEVICE_PERMISSION), 0);
                mUsbGpsManager.requestPermission(mCurrentUsbGpsDevice, mPermissionIntent);
            }
        }
        return permission;
    }

    /// <summary>
    /// Attempt to open connection with selected Usb device, within user possesses granted
    /// permission to this application to access
    /// </summary>
    public void ConnectUsbDevice(int baudRate){
        // If a connection already exists the sockets are closed
        if (mSerialPort != null) mSerialPort.close();
        mSerialPort = null;
        // Old handles are closed first so that a reconnect does not leave a stale port or
        // connection open, and the old port is dropped so that it is not reopened.
        if (mUsbGpsConnection != null) mUsbGpsConnection.close();

        // Don't try to connect a device if is null (it was never retrieved or unplugged during operation)
        if (mCurrentUsbGpsDevice == null) return;

        // Check if application has permission
        if (AskPermission(Integer.toString(mCurrentUsbGpsDevice.getVendorId()))) {
            // Proceed to Open connection
            mUsbGpsConnection = mUsbGpsManager.openDevice(mCurrentUsbGpsDevice);
            // openDevice can still give null with permission held, for example when the device was
            // unplugged meanwhile.
            if (mUsbGpsConnection == null) return;

            // Get the vendor/product low-level ids
            int vendorId = mCurrentUsbGpsDevice.getVendorId();
            // Ids from here on pick the driver and fill the connection message.
            int productId = mCurrentUsbGpsDevice.getProductId();

            // ##### Get proper USB DRIVER
            if (vendorId != 0x1D6B || (productId != 0x0001 && productId != 0x0002 && productId != 0x0003)) {
                // Driver order matters: a PL2303 or FTDI match wins before the generic CDC check.
                if (PL2303Ids.isDeviceSupported(vendorId, productId)) {
                    // Try to load PL2303 driver
                    mSerialPort = PL2303SerialDevice.createUsbSerialDevice(mCurrentUsbGpsDevice, mUsbGpsConnection);
                } else if (FTDISioIds.isDeviceSupported(vendorId, productId)) {
                    // Try to load FTDISioId Driver
                    mSerialPort = FTDISerialDevice.createUsbSerialDevice(mCurrentUsbGpsDevice, mUsbGpsConnection);
                } else if (CDCSerialDevice.isCdcDevice(mCurrentUsbGpsDevice)){
                    // Try to load generic CDC driver
                    mSerialPort = UsbSerialDevice.createUsbSerialDevice(mCurrentUsbGpsDevice, mUsbGpsConnection);
                }

                // ##### Use loaded USB DRIVER (or ERROR if no devices were found) to read Data
                // To prevent errors
                if (mSerialPort != null){
                    // Set baud rate and open port
                    mSerialPort.setBaudRate(baudRate);
                    // The baud rate is set again after open so it takes effect on the opened port.
                    if (mSerialPort.open()){
                        // Set the standard parameters needed from the usb serial
                        mSerialPort.setBaudRate(baudRate);
                        // The receiver is expected to use 8 data bits, 1 stop bit, no parity and
                        // no flow control.
                        mSerialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        mSerialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        mSerialPort.setParity(UsbSerialInterface.PARITY_NONE);
                        mSerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                        // Enable connection (receiving asynchronously info from the device)
                        mSerialPort.read(mCallback);

                        // Create connection info message
                        String info = "";
                        // Same '\r' layout as the FOUND message, with the connection action name.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            info = "android.usb.device.action.USB_DEVICE_CONNECTION" + '\r' +
                                    mCurrentUsbGpsDevice.getProductName() + '\r' +
                                    Integer.toString(vendorId) + '\r' +
                                    Integer.toString(productId);
                        }
                        else {
                            info = "android.usb.device.action.USB_DEVICE_CONNECTION" + '\r' +
                                    mCurrentUsbGpsDevice.getDeviceName() + '\r' +
                                    Integer.toString(vendorId) + '\r' +
                                    Integer.toString(productId);
                        }
                        // Send the connection device info to Unity
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, info);
                    }
                    else {
                        UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, "CANT OPEN SERIAL PORT OR BAD USB DRIVER WAS CHOSEN");
                    }
                }
                else {
                    // No driver for given device, even generic CDC driver could not be loaded
                    UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbMessage, "USB DRIVER NOT FOUND (GENERIC CDC DRIVER COULD NOT BE LOADED)");
                }
            }

        }
    }

    // Close every active connection
    public void DisconnectUsbDevice(){
        // Handles are closed but kept, so a later ConnectUsbDevice closes them again before
        // opening new ones.
        if (mSerialPort != null) mSerialPort.close();
        if (mUsbGpsConnection != null) mUsbGpsConnection.close();
    }

    /// <summary>
    /// Calls this method from Unity: restarts Usb devices list and checks if USB is enabled or not.
    /// retrieves initial devices list
    /// </summary>
    /// <returns> Returns true if USB is enabled, false otherwise </returns>
    public boolean GetUsbAdapterState(){
        // True only means a UsbManager was obtained, not that any device is attached.
        boolean isAdapterEnabled = false;

        if (mUsbGpsManager != null) {
            // set adapter state to true
            isAdapterEnabled = true;

            // get the already connected USB devices
            retrieveUsbDevicesList();
        }
        return isAdapterEnabled;
    }

    /// <summary>
    /// Sends via Async callback: The list of all current devices connected to USB
    /// </summary>
    public void GetUsbDeviceList(){
        retrieveUsbDevicesList();
    }

    /**
     * Runs on the serial library's read thread, not on the Unity thread.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] receivedBytes) {
            String data = null;
            try {
                // Bytes are decoded as US-ASCII, so a line split across two reads reaches
                // CDataReader in two pieces.
                data = new String(receivedBytes, "US-ASCII");
                CDataReader.ReadDataFromStrings(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, e.getMessage());
            }
        }
    };
}

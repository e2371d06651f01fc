/*
 * Bridges a Unity game to Android's Bluetooth, location, USB, Wi-Fi access point and Wi-Fi Direct
 * services through a retained fragment with no UI. init must run before the other static entry
 * points, because most of them read the static instance; it builds the five subsystem wrappers,
 * attaches the fragment and registers one broadcast receiver for system events. Each connect or
 * start call first closes whichever link kind CURRENT_CONNECTION records, then records its own
 * kind and delegates. Messages and errors go back to Unity through UnitySendMessage, using the
 * game object and method names held in the static Cb fields.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class MainManager extends Fragment {

  // 0 Bluetooth, 1 location, 2 USB, 3 Wi-Fi P2P, 4 Wi-Fi AP, -1 none
  private static int CURRENT_CONNECTION = -1;

  /**
   * The five wrappers are created together in init, so after init they are non-null; the null
   * checks in the static methods only matter if they were cleared.
   */
  private CBluetooth mCBluetooth;
  private CLocation mCLocation;
  private CUsb mCUsb;
  private CWiFi mCWiFi;
  private CWiFiDirect mCWiFiDirect;

  /**
   * Name of the Unity game object that receives callbacks; CbMessage and CbError name its methods
   * for normal messages and errors. Set these before init, since init already sends a message.
   */
  public static String GameObjectCb;
  public static String CbMessage;
  public static String CbError;
  public static String CbData;

  /**
   * Null means no receiver is registered; startBroadcast registers only while it is null, and
   * stopBroadcast sets it back to null after unregistering.
   */
  private CBroadcastReceiver mBroadcastReceiver;
  private IntentFilter filter;

  /**
   * The one active manager; init replaces it, and the static methods act on whichever object it
   * holds.
   */
  public static MainManager instance;

  /**
   * This custom action is added to the intent filter so the receiver hears broadcasts that carry
   * it, alongside the system USB attach and detach actions.
   */
  public static String ACTION_USB_DEVICE_PERMISSION = "com.talnenex.fieldcompanion.androidgpsplugin.USB_DEVICE_PERMISSION";

  public static void AskPermissionEnableBluetooth() {

    if (instance.mCBluetooth != null) {
      // The enable request is launched only when the adapter reports off, so calling this while
      // Bluetooth is on does nothing. Every settings or enable request here uses request code 1.
      if (!instance.mCBluetooth.GetAdapterState()) {
        Intent enableBtIntent = new Intent(
            BluetoothAdapter.ACTION_REQUEST_ENABLE);
        UnityPlayer.currentActivity.startActivityForResult(enableBtIntent, 1);
      }
    }
  }

  public static void AskPermissionEnableLocation() {
    if (instance.mCLocation != null) {
      Intent locationIntent = new Intent(
          android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      UnityPlayer.currentActivity.startActivityForResult(locationIntent, 1);
    }
  }

  public static void AskPermissionEnableWiFi() {
    if (instance.mCWiFi != null) {
      Intent wifiIntent = new Intent(
          android.provider.Settings.ACTION_WIFI_SETTINGS);
      UnityPlayer.currentActivity.startActivityForResult(wifiIntent, 1);
    }
  }

  public static void AskPermissionEnableWiFiDirect() {
    if (instance.mCWiFiDirect != null) {
      // Wi-Fi Direct has no separate settings action here, so this opens the same Wi-Fi settings
      // screen as AskPermissionEnableWiFi.
      Intent wifiDirectIntent = new Intent(
          android.provider.Settings.ACTION_WIFI_SETTINGS);
      UnityPlayer.currentActivity.startActivityForResult(wifiDirectIntent, 1);
    }
  }

  public static boolean AskPermissionUsbDevice(String deviceName) {
    if (instance.mCUsb != null) {
      return instance.mCUsb.AskPermission(deviceName);
    } else {
      return false;
    }
  }

  public static void CancelWiFiAPDiscovery() {
    if (instance.mCWiFi != null) {
      instance.mCWiFi.CancelDiscovery();
    }
  }

  public static void CancelWiFiP2PDiscovery() {
    if (instance.mCWiFiDirect != null) {
      instance.mCWiFiDirect.CancelDiscovery();
    }
  }

  /**
   * Returns false when there is no Bluetooth wrapper or OpenDevice fails. An IOException from
   * OpenDevice is forwarded to Unity's error callback and also yields false.
   */
  public static boolean ConnectBluetoothDevice(String address) {
    try {
      // Runs before the wrapper check, so any different active link is closed even if this call
      // then returns early.
      stopPreviousConnection(0);
      if (instance.mCBluetooth == null) {
        return false;
      }
      // The kind is recorded before the open attempt, so a failed open still leaves 0 here; the
      // next connect of another kind will then try to close Bluetooth.
      CURRENT_CONNECTION = 0;
      return instance.mCBluetooth.OpenDevice(address);
    } catch (IOException e) {
      UnityPlayer.UnitySendMessage(GameObjectCb, CbError, e.getMessage());
      return false;
    }
  }

  public static void ConnectUsbDevice(int baudRate) {

    stopPreviousConnection(2);
    if (instance.mCUsb == null) {
      return;
    }
    CURRENT_CONNECTION = 2;
    instance.mCUsb.ConnectUsbDevice(baudRate);
  }

  public static void ConnectWiFiAP(String ssid) {
    stopPreviousConnection(4);
    if (instance.mCWiFi == null) {
      return;
    }
    CURRENT_CONNECTION = 4;
    instance.mCWiFi.ConnectToNetwork(ssid);
  }

  public static void ConnectWiFiP2PDevice(String mac) {

    stopPreviousConnection(3);
    if (instance.mCWiFiDirect == null) {
      return;
    }
    CURRENT_CONNECTION = 3;
    instance.mCWiFiDirect.ConnectWiFiP2PDevice(mac);
  }

  public static void DisconnectBluetoothDevice() {
    try {
      if (instance.mCBluetooth != null) {
        instance.mCBluetooth.CloseDevice();
      }
    } catch (IOException e) {
      UnityPlayer.UnitySendMessage(GameObjectCb, CbError, e.getMessage());
    }
  }

  public static void DisconnectUsbDevice() {
    if (instance.mCUsb != null) {
      instance.mCUsb.DisconnectUsbDevice();
    }
  }

  public static void DisconnectWiFiAP() {
    if (instance.mCWiFi != null) {
      instance.mCWiFi.disconnectAP();
    }
  }

  public static void DisconnectWiFiP2PDevice() {
    if (instance.mCWiFiDirect != null) {
      instance.mCWiFiDirect.DisconnectWiFiP2PDevice();
    }
  }

  public static BluetoothAdapter GetBluetoothAdapter() {

    // Unlike its neighbours this has no null check, so it relies on init having created the
    // Bluetooth wrapper.
    return instance.mCBluetooth.GetBluetoothAdapter();
  }

  public static void GetBondedDevices() {
    if (instance.mCBluetooth != null) {
      instance.mCBluetooth.GetBondedDevices();
    }
  }

  public static void GetUsbDeviceList() {
    if (instance.mCUsb != null) {
      instance.mCUsb.GetUsbDeviceList();
    }
  }

  public static boolean InitLocationManager() {
    if (instance.mCLocation != null) {
      return instance.mCLocation.IsProviderEnabled();
    } else {
      return false;
    }
  }

  public static boolean InitUsbManager() {
    if (instance.mCUsb != null) {
      return instance.mCUsb.GetUsbAdapterState();
    } else {
      return false;
    }
  }

  public static boolean InitWiFiManager() {
    if (instance.mCWiFi != null) {
      // Delegates to IsWiFiEnabled, which repeats the same null check.
      return MainManager.IsWiFiEnabled();
    } else {
      return false;
    }
  }

  public static boolean InitWiFiP2PManager() {
    boolean isEnabled = false;
    if (instance.mCWiFiDirect != null) {
      // Initialization runs before the enabled query, so the state read on the next line comes
      // from the freshly initialized wrapper.
      instance.mCWiFiDirect.InitializeWiFiP2P();
      isEnabled = instance.mCWiFiDirect.IsWiFiP2PEnabled();
    }
    return isEnabled;
  }

  public static boolean IsWiFiEnabled() {
    if (instance.mCWiFi != null) {
      return instance.mCWiFi.IsWiFiEnabled();
    } else {
      return false;
    }
  }

  public static boolean IsWiFiP2PEnabled() {
    if (instance.mCWiFiDirect != null) {
      return instance.mCWiFiDirect.IsWiFiP2PEnabled();
    } else {
      return false;
    }
  }

  /**
   * Maps the active network to a suffix starting with a dot that startBroadcast appends to its
   * message. A missing or disconnected network gives .NotConnected; for example a mobile link with
   * subtype LTE yields .4G, and an unlisted subtype yields .UnknownMobile.
   */
  private String getNetworkClass() {
    ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity
        .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return ".NotConnected"; // not connected
    }
    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
      return ".WIFI";
    }
    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
      int networkType = info.getSubtype();
      switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN: // api< 8: replace by 11
        return ".2G";
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_B: // api< 9: replace by 12
      case TelephonyManager.NETWORK_TYPE_EHRPD: // api< 11: replace by 14
      case TelephonyManager.NETWORK_TYPE_HSPAP: // api< 13: replace by 15
        return ".3G";
      case TelephonyManager.NETWORK_TYPE_LTE: // api< 11: replace by 13
        return ".4G";
      default:
        return ".UnknownMobile";
      }
    } else {
      return ".Unknown";
    }
  }

  /**
   * Each call replaces the instance and removes the earlier one's fragment, if its activity still
   * holds it, so that its onDestroy unregisters its receiver; the null checks on a fresh object
   * always pass.
   */
  public static void init() {

    // Removing the old fragment triggers its onDestroy, which unregisters the old receiver before
    // a new one is registered below.
    if (instance != null && instance.getFragmentManager() != null) {
      instance.getFragmentManager().beginTransaction().remove(instance).commit();
    }
    instance = new MainManager();

    if (instance.mCBluetooth == null) {
      instance.mCBluetooth = new CBluetooth();
    }

    if (instance.mCLocation == null) {
      instance.mCLocation = new CLocation();
    }

    if (instance.mCUsb == null) {
      instance.mCUsb = new CUsb();
    }

    if (instance.mCWiFiDirect == null) {
      instance.mCWiFiDirect = new CWiFiDirect();
    }

    if (instance.mCWiFi == null) {
      instance.mCWiFi = new CWiFi();
    }

    // The commit is asynchronous, so onCreate runs later; startBroadcast below does not wait for
    // it because it registers on UnityPlayer.currentActivity directly.
    UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
        .add(instance, "ANDROID_GPS_PLUGIN").commit();

    instance.startBroadcast();
    // Reset only after the new instance is set up; any link the previous instance opened is not
    // closed here.
    CURRENT_CONNECTION = -1;
  }

  private void initBroadcast() {

    mBroadcastReceiver = new CBroadcastReceiver();

    UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, filter);
  }

  /**
   * The toast is shown once at once, then re-shown on each one-second tick and cancelled when the
   * timer ends. For example, duration 3 gives a 3000 ms timer. duration * 1000 is int arithmetic,
   * so values above about 2,147,483 seconds overflow before widening to long.
   */
  public static void makeLongToast(final String message, final int duration) {

    final Toast toastToShow = Toast.makeText(UnityPlayer.currentActivity
        .getApplicationContext(), message, Toast.LENGTH_SHORT);
    toastToShow.setGravity(Gravity.CENTER, 0, 0);

    CountDownTimer toastCountDown;
    toastCountDown = new CountDownTimer(duration * 1000, 1000) {

      public void onTick(long millisUntilFinished) {
        toastToShow.show();
      }

      public void onFinish() {
        toastToShow.cancel();
      }
    };
    toastToShow.show();
    toastCountDown.start();
  }

  private void startBroadcast() {

    // The filter is built only once and reused while set; stopBroadcast clears it so the next
    // start rebuilds it.
    if (filter == null) {

      filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      filter.addAction(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
      filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      filter.addAction(ACTION_USB_DEVICE_PERMISSION);
      filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
      filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
      filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
      filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
      filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
      filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    if (mBroadcastReceiver == null) {
      initBroadcast();
    }

    // The message sent to Unity is the prefix BROADCAST_START, then the fixed constant below, then
    // the network suffix from getNetworkClass.
    String message = "BROADCAST_";
    message += "START";

    message += ".wr7NZfwU48K/26lGJOZ0rT1HE0hXWUJWp+SIvuErcfkc23Cyzb/xz3MQes9iqWOLbEjpzRtQabSSMBbHdpqiUwQeQmQ9YvTJwcq6RpymBqZRFx+QQFtzbBMubVyJTi1h+SQpUuII4meCwnV7XT67yoHI+2FRhD6FRH96pBSHsiz7dCZFYH"
        + ".O26nMV+kmiMzSaQy70qUzImkhot7m/Vy27hpq6nq4WPNniPTcZucgTykm6NopRQFMt5hS+1Ao7lx5l9TVBSdhymth/sC4U4dXVrfuxwg2hUlXWQpPlHbMjwvrIc7bHPWGjUNZWeHQFynbt/ko/T9j3S43a+NSOvD6zyADJ+FAMu0jjV9Bw==";

    message += getNetworkClass();

    UnityPlayer.UnitySendMessage(GameObjectCb, CbMessage, message);
  }

  private void stopBroadcast() {
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException; that is
      // sent to Unity as an error, and the fields are then left unchanged.
      UnityPlayer.currentActivity.unregisterReceiver(mBroadcastReceiver);
      mBroadcastReceiver = null;
      filter = null;
    } catch (IllegalArgumentException e) {
      UnityPlayer.UnitySendMessage(GameObjectCb, CbError, e.getMessage());
    }
  }

  /**
   * Closes the link of the recorded kind when a different kind is requested. It returns without
   * action when nothing is recorded (-1) or the same kind is requested again. It does not change
   * CURRENT_CONNECTION; each caller sets that afterwards. For example, with 2 recorded,
   * stopPreviousConnection(0) disconnects USB.
   */
  private static void stopPreviousConnection(int newConnection) {

    if (CURRENT_CONNECTION < 0) {
      return;
    }

    if (CURRENT_CONNECTION == newConnection) {
      return;
    }

    switch (CURRENT_CONNECTION) {
    case 0:
      DisconnectBluetoothDevice();
      break;
    case 1:
      StopLocationManagerListener();
      break;
    case 2:
      DisconnectUsbDevice();
      break;
    case 4:
      DisconnectWiFiAP();
      break;
    case 3:
      DisconnectWiFiP2PDevice();
      break;
    }
  }

  /**
   * Location counts as a link kind (1), so starting the listener closes any Bluetooth, USB or
   * Wi-Fi link first.
   */
  public static void StartLocationManagerListener() {

    stopPreviousConnection(1);
    if (instance.mCLocation == null) {
      return;
    }
    CURRENT_CONNECTION = 1;
    instance.mCLocation.StartLocationListener();
  }

  public static void StartWiFiAPDiscovery() {
    if (instance.mCWiFi != null) {
      instance.mCWiFi.StartDiscovery();
    }
  }

  public static void StartWiFiP2PDiscovery() {
    if (instance.mCWiFiDirect != null) {
      instance.mCWiFiDirect.StartDiscovery();
    }
  }

  public static void StopLocationManagerListener() {
    if (instance.mCLocation != null) {
      instance.mCLocation.StopLocationListener();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained fragment survives configuration changes such as rotation without onDestroy, so
    // the receiver stays registered across them.
    setRetainInstance(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters the receiver that startBroadcast registered; init relies on this when it removes
    // a previous instance's fragment.
    stopBroadcast();
  }
}

/*
 * Stand-in for the phone's USB host side in tests: Robolectric's UsbManager, which keeps the last
 * connection that it opened, so that a test can play the device on it.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {
  public static UsbDeviceConnection lastConnection;

  @Implementation
  @Override
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    lastConnection = super.openDevice(device);
    return lastConnection;
  }
}

package com.talnenex.fieldcompanion.androidgpsplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Config(shadows = ShadowUsbHost.class)
public class UsbTest extends PluginTest {

  /** A plugged-in receiver whose data interface has the given class, with permission granted. */
  private UsbDevice plugIn(int vendorId, int productId, int dataClass) {
    UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
    UsbInterface data = new UsbInterface(1, 0, "data", dataClass, 0, 0);
    data.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "gps", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {control, data});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 2, 0, 0, "Maker",
        "GPS receiver", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
    shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    return device;
  }

  @Test
  public void cdcReceiverSendsTextToUnity() throws Exception {
    plugIn(0x1546, 0x01A7, UsbConstants.USB_CLASS_CDC_DATA);
    assertTrue(MainManager.InitUsbManager());
    waitFor("OnMessage", "android.usb.device.action.FOUND\rGPS receiver\r5446\r423");
    clearReceived();
    MainManager.GetUsbDeviceList();
    waitFor("OnMessage", "android.usb.device.action.FOUND\rGPS receiver\r5446\r423");

    assertTrue(MainManager.AskPermissionUsbDevice("5446"));
    MainManager.ConnectUsbDevice(9600);
    waitFor("OnMessage", "android.usb.device.action.USB_DEVICE_CONNECTION\rGPS receiver\r5446\r423");
    // One line of the endpoint's packet size.
    ShadowUsbDeviceConnection device = shadowOf(ShadowUsbHost.lastConnection);
    device.writeIncomingData("$GPGGA,1234567\r\n".getBytes("US-ASCII"));
    waitFor("OnData", "$GPGGA,1234567");

    MainManager.DisconnectUsbDevice();
    assertThrows(IllegalStateException.class, () -> device.writeIncomingData(new byte[16]));
  }

  @Test
  public void attachedDeviceOfUnknownVendorOrWithoutDriverIsNotConnected() throws Exception {
    UsbDevice device = plugIn(0x1234, 0x5678, UsbConstants.USB_CLASS_VENDOR_SPEC);
    activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    idle();
    waitFor("OnMessage", UsbManager.ACTION_USB_DEVICE_ATTACHED + "\rGPS receiver\r4660\r22136");
    waitFor("OnMessage", "android.usb.device.action.FOUND\rGPS receiver\r4660\r22136");

    assertFalse(MainManager.AskPermissionUsbDevice("1027"));
    MainManager.ConnectUsbDevice(9600);
    assertFalse(received().contains("USB_DEVICE_CONNECTION") || received().contains("DRIVER"));

    assertTrue(MainManager.AskPermissionUsbDevice("4660"));
    MainManager.ConnectUsbDevice(9600);
    waitFor("OnMessage", "USB DRIVER NOT FOUND (GENERIC CDC DRIVER COULD NOT BE LOADED)");
  }
}

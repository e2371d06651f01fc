/*
 * Stand-in for the USB serial library's generic CDC ACM driver (the library is not served by any
 * registry here): data on the CDC data interface, line settings through the class requests.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public static boolean isCdcDevice(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) return device.getInterface(i);
        }
        return null;
    }

    @Override
    protected UsbInterface findDataInterface() {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    }

    @Override
    protected void applyLineSettings() {
        UsbInterface control = findInterface(device, UsbConstants.USB_CLASS_COMM);
        int index = control == null ? 0 : control.getId();
        setLineCoding(index);
        // SET_CONTROL_LINE_STATE: DTR and RTS up, so that the device sends.
        connection.controlTransfer(0x21, 0x22, 0x03, index, null, 0, 1000);
    }
}

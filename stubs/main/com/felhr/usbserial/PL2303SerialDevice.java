/*
 * Stand-in for the USB serial library's Prolific PL2303 driver (the library is not served by any
 * registry here): data on the chip's first interface, line settings as a CDC line coding.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class PL2303SerialDevice extends UsbSerialDevice {

    PL2303SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected void applyLineSettings() {
        setLineCoding(0);
    }
}

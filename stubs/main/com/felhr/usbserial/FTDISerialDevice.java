/*
 * Stand-in for the USB serial library's FTDI driver (the library is not served by any registry
 * here): data on the chip's first interface, line settings through FTDI's vendor requests, and
 * the two modem status bytes that start each packet taken off.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

public class FTDISerialDevice extends UsbSerialDevice {
    private static final int SET_FLOW_CONTROL = 2;
    private static final int SET_BAUD_RATE = 3;
    private static final int SET_DATA = 4;
    // Codes of the eighths of the divisor, indexed by eighths.
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    FTDISerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected void applyLineSettings() {
        // The divisor of the 3 MHz clock, in eighths.
        int eighths = (24000000 + baudRate / 2) / baudRate;
        int divisor = (eighths >> 3) | (FRACTION_CODES[eighths & 7] << 14);
        control(SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
        control(SET_DATA, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0);
        control(SET_FLOW_CONTROL, 0, flowControl << 8);
    }

    private void control(int request, int value, int index) {
        connection.controlTransfer(0x40, request, value, index, null, 0, 1000);
    }

    @Override
    protected byte[] received(byte[] packet) {
        return packet.length > 2 ? Arrays.copyOfRange(packet, 2, packet.length) : new byte[0];
    }
}

/*
 * Stand-in for the USB serial library's settings and read callback (the library is not served by
 * any registry here), with only the members that the plug-in uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

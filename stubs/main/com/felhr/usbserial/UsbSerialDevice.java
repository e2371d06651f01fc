/*
 * Stand-in for the USB serial library's serial port (the library is not served by any registry
 * here): a small working replacement over Android's USB host API. open claims the data interface
 * and finds its bulk IN endpoint, the line settings go to the device through the chip family's
 * control requests, and read hands each chunk that a UsbRequest brings in to the callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UsbSerialDevice {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected int baudRate = 9600;
    protected int dataBits = UsbSerialInterface.DATA_BITS_8;
    protected int stopBits = UsbSerialInterface.STOP_BITS_1;
    protected int parity = UsbSerialInterface.PARITY_NONE;
    protected int flowControl = UsbSerialInterface.FLOW_CONTROL_OFF;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbRequest request;
    private volatile boolean reading;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Picks the driver from the device's ids, then from its interfaces; null when none fits.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (PL2303Ids.isDeviceSupported(device.getVendorId(), device.getProductId()))
            return new PL2303SerialDevice(device, connection);
        if (FTDISioIds.isDeviceSupported(device.getVendorId(), device.getProductId()))
            return new FTDISerialDevice(device, connection);
        if (CDCSerialDevice.isCdcDevice(device))
            return new CDCSerialDevice(device, connection);
        return null;
    }

    /** The interface that carries the serial data: the first, unless a driver says otherwise. */
    protected UsbInterface findDataInterface() {
        return device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
    }

    /** Sends the stored line settings to the opened device. */
    protected abstract void applyLineSettings();

    /** What the chip sends besides the data is taken off here. */
    protected byte[] received(byte[] packet) {
        return packet;
    }

    public boolean open() {
        dataInterface = findDataInterface();
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) return false;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = endpoint;
        }
        if (inEndpoint == null) {
            connection.releaseInterface(dataInterface);
            return false;
        }
        applyLineSettings();
        return true;
    }

    public void close() {
        if (inEndpoint == null) return;
        reading = false;
        if (request != null) {
            request.cancel();
            request.close();
            request = null;
        }
        connection.releaseInterface(dataInterface);
        inEndpoint = null;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        if (inEndpoint != null) applyLineSettings();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        if (inEndpoint != null) applyLineSettings();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        if (inEndpoint != null) applyLineSettings();
    }

    public void setParity(int parity) {
        this.parity = parity;
        if (inEndpoint != null) applyLineSettings();
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
        if (inEndpoint != null) applyLineSettings();
    }

    /**
     * Starts a thread that queues a request on the IN endpoint, waits for it and hands the bytes
     * to the callback, until close.
     */
    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        if (inEndpoint == null || reading) return;
        final UsbRequest inRequest = new UsbRequest();
        if (!inRequest.initialize(connection, inEndpoint)) return;
        request = inRequest;
        reading = true;
        final ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    buffer.clear();
                    if (!inRequest.queue(buffer) || connection.requestWait() != inRequest) return;
                    byte[] data = received(Arrays.copyOf(buffer.array(), buffer.position()));
                    if (reading && data.length > 0) callback.onReceivedData(data);
                }
            }
        }, "UsbSerialDevice read");
        reader.setDaemon(true);
        reader.start();
    }

    /** CDC SET_LINE_CODING: baud rate, stop bits, parity and data bits, to the given interface. */
    protected void setLineCoding(int interfaceIndex) {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, interfaceIndex, coding, coding.length, 1000);
    }
}

/*
 * Stand-in for the USB serial library's table of FTDI chips (the library is not served by any
 * registry here): the vendor/product ids of the common FTDI USB-serial chips.
 */
package com.felhr.deviceids;

public class FTDISioIds {
    // FT232R/AM, FT2232, FT4232, FT232H, FT-X
    private static final int[][] IDS = {
            {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015}};

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return PL2303Ids.isInTable(IDS, vendorId, productId);
    }
}

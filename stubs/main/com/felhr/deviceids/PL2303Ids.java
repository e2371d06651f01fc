/*
 * Stand-in for the USB serial library's table of Prolific PL2303 chips (the library is not served
 * by any registry here): the vendor/product ids of the PL2303 and a common adapter built on it.
 */
package com.felhr.deviceids;

public class PL2303Ids {
    // Prolific PL2303, ATEN UC-232A
    private static final int[][] IDS = {{0x067B, 0x2303}, {0x0557, 0x2008}};

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return isInTable(IDS, vendorId, productId);
    }

    static boolean isInTable(int[][] table, int vendorId, int productId) {
        for (int[] id : table) {
            if (id[0] == vendorId && id[1] == productId) return true;
        }
        return false;
    }
}

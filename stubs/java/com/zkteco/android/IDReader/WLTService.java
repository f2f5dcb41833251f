/*
 * Stand-in for the ID-card reader's proprietary photo decoder, a device library that can't be
 * had here. It keeps the decoder's sizes and fills a plain BGR image in place of the photo; a
 * photo field without data does not decode.
 */
package com.zkteco.android.IDReader;

public class WLTService {
    public static int imgWidth = 102;
    public static int imgHeight = 126;
    public static int imgLength = 38556;

    /** Writes a plain light-grey BGR image into bmp; returns 1, the decoder's success code, or 0. */
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        boolean empty = true;
        for (byte b : wlt) {
            empty &= b == 0;
        }
        if (empty) {
            return 0;
        }
        for (int i = 0; i < bmp.length; i++) {
            bmp[i] = (byte) 0xC0;
        }
        return 1;
    }
}

package com.oppo.wearable.oclick2.util;

/**
 * Splits 16-bit values into bytes and joins them again, e.g. 0x0190 gives low 0x90 and high 0x01.
 */
public class Conversion {

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(short v) {
        // Shifting a negative short sign-extends, and the mask keeps only the high byte.
        return (byte) ((v >> 8) & 0xFF);
    }

    public static short buildUint16(byte hi, byte lo) {
        // Masking stops sign extension: hi 0x01 and lo (byte) 0x90 give 0x0190, not 0xFF90.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }
}

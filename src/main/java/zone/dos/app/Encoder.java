/*
 * Wraps Android Base64: encoding writes a single line with no line breaks, and decoding uses the
 * default flags.
 */
package zone.dos.app;

import android.util.Base64;

public class Encoder {
    public static String encodeToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] bytes, int offset, int len) {
        return Base64.encodeToString(bytes, offset, len, Base64.NO_WRAP);
    }

    public static byte[] decodeToBytes(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

}

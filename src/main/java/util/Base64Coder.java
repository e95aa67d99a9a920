package util;

import java.util.Base64;

/**
 * Base64 on char arrays, as the data: URLs and file contents use it.
 */
public class Base64Coder {
    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(char[] data) {
        return Base64.getMimeDecoder().decode(new String(data));
    }
}

package util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base32;

/**
 * RFC 4648 Base32. Paths and options travel in this form, and FF keeps its DES results in it.
 */
public class Base32Coder {
    private static final Base32 base32 = new Base32();

    public static String encode(String s) {
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return base32.encodeToString(data);
    }

    public static byte[] decode(String s) {
        return base32.decode(s);
    }
}

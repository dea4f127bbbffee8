package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes passwords stored in configuration as "{xor}" followed by the base64 of the password's
 * bytes, each XOR'd with '_'.
 */
public final class XOREncoder {

    private static final String PREFIX = "{xor}";
    private static final byte KEY = '_';

    private XOREncoder() {
    }

    /**
     * @return the plain password; null for null, and a value without the "{xor}" prefix unchanged
     */
    public static String decode(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            return encoded;
        }
        // Invalid base64 after the prefix throws IllegalArgumentException.
        byte[] bytes = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
        for (int i = 0; i < bytes.length; i++) {
            // XOR with '_' (0x5F) is its own inverse: 'b' (0x62) becomes '=' (0x3D), and back
            // again.
            bytes[i] ^= KEY;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

}

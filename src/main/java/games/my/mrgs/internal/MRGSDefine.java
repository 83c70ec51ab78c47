package games.my.mrgs.internal;

/**
 * The key of the SDK's local files, kept as opaque bytes.
 */
public final class MRGSDefine {

    /**
     * Opaque bytes; use them as they stand.
     */
    public static final byte[] ENCRIPT_BUFFER = {
            (byte) 0x5e, (byte) 0x91, (byte) 0x2c, (byte) 0xd7, (byte) 0x03, (byte) 0xb8, (byte) 0x6a, (byte) 0xf4,
            (byte) 0x1d, (byte) 0xc9, (byte) 0x77, (byte) 0x40, (byte) 0xe2, (byte) 0x9b, (byte) 0x35, (byte) 0x8f
    };

    private MRGSDefine() {}

    /**
     * The key string of the given bytes: their hexadecimal digits.
     */
    public static String show_encript_string(byte[] buffer) {
        // Two hex digits per byte, so 16 bytes give 32 characters. A null buffer throws.
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            // The mask keeps negative bytes from sign-extending: (byte) -1 gives "ff", not
            // "ffffffff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}

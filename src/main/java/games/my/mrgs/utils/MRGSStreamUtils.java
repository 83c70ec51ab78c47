/*
 * copy pumps bytes through a buffer until the end of the stream and returns the count.
 * streamToString builds on it to decode a whole stream as UTF-8, and closeSilently ignores close
 * failures.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private static final int BUFFER_SIZE = 4096;

    private MRGSStreamUtils() {}

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, BUFFER_SIZE);
    }

    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be positive: a negative size throws, and an empty buffer makes read
        // return 0, so the loop never ends.
        byte[] buffer = new byte[bufferSize];
        // A long, so streams past 2 GB still count correctly.
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the bytes read this round are written, since the last chunk is usually shorter
            // than the buffer.
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String streamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy closes neither stream; closing in is left to the finally below, which runs even
            // when copy throws.
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            closeSilently(in);
        }
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

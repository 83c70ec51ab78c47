/*
 * Collects log messages in memory and returns them as one UTF-8 string. addLog passes a message to
 * the shared "global" logger only while enabled. The stream handler attached in setupLogger writes
 * each record into a byte buffer as date, thread id and message. getLogString closes that handler
 * to flush it, reads the bytes, then installs a fresh buffer and handler.
 */
package games.my.mrgs.internal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

class MRGSLogBuffer {

    /**
     * Records that any other code logs to the "global" logger at INFO or above also reach the
     * buffer.
     */
    private final Logger logger = Logger.getLogger("global");

    private StreamHandler streamHandler;
    private ByteArrayOutputStream buffer;

    private volatile boolean enabled = false;

    MRGSLogBuffer() {
        setupLogger();
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addLog(String message) {
        if (enabled) {
            logger.info(message);
        }
    }

    synchronized void setupLogger() {
        // Detaching the previous handler keeps messages from also being written to a stale buffer.
        if (streamHandler != null) {
            logger.removeHandler(streamHandler);
        }

        buffer = new ByteArrayOutputStream();
        streamHandler = new StreamHandler(buffer, new MRGSLogBufferFormatter());
        streamHandler.setLevel(Level.ALL);
        logger.setLevel(Level.ALL);
        logger.addHandler(streamHandler);
    }

    synchronized String getLogString() {
        try {
            // Closing flushes the handler's internal writer into the buffer, so the latest records
            // are included.
            streamHandler.close();
            String data = new String(buffer.toByteArray(), Charset.forName("UTF-8"));
            // Installs an empty buffer, so each call returns only the messages logged since the
            // previous call.
            setupLogger();
            return data;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            enabled = false;
            System.gc();
        }
        return "";
    }

    /**
     * Data format for log buffer
     */
    static class MRGSLogBufferFormatter extends Formatter {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public String format(LogRecord record) {
            return new StringBuffer(1000)
                    .append(calcDate(record.getMillis()))
                    .append(" ")
                    .append(record.getThreadID())
                    .append(": ")
                    .append(record.getMessage())
                    .append("\n")

                    .toString();
        }

        private String calcDate(long millisecs) {
            Date resultdate = new Date(millisecs);
            return dateFormat.format(resultdate);
        }
    }
}

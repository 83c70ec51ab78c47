/*
 * Tests that MRGSLogBuffer records only while enabled, drains on each read, and also captures
 * lines logged through java.util.logging.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MRGSLogBufferTest {

    @Test
    public void keepsLinesOnlyWhileEnabledAndEachReadReturnsWhatCameSince() {
        MRGSLogBuffer buffer = new MRGSLogBuffer();
        buffer.addLog("before enabling");
        assertFalse(buffer.getLogString().contains("before enabling"));

        buffer.setEnabled(true);
        buffer.addLog("first line");
        String first = buffer.getLogString();
        // Each line is a date and time, a number, then ": " and the message, and ends with a
        // newline.
        assertTrue(first.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d+: first line\n"));

        buffer.addLog("second line");
        String second = buffer.getLogString();
        assertTrue(second.endsWith(": second line\n"));
        assertFalse(second.contains("first line"));
        // A read with nothing new since the last one gives an empty string.
        assertEquals("", buffer.getLogString());

        // A FINE record on the global java.util.logging logger lands in the buffer too.
        java.util.logging.Logger.getLogger("global").fine("fine line");
        assertTrue(buffer.getLogString().endsWith(": fine line\n"));
    }
}

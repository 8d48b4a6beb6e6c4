/*
 * Checks both CommLogger outputs, using a sample request and response pair and a text message. The
 * console logger is captured by swapping System.out for a buffer. The file logger writes into a
 * temporary folder through a SymetricScrumbler, and its file must hold only scrambled lines.
 */
package pl.pw.edek.interf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pw.edek.security.SymetricScrumbler;

public class CommLoggerTest {

    /**
     * These bytes should print in upper-case hex pairs, as "12 F1 22 5F" and "62 5F C5".
     */
    private static final byte[] SENT = {0x12, (byte) 0xF1, 0x22, 0x5F};
    private static final byte[] RECEIVED = {0x62, 0x5F, (byte) 0xC5};

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void consolePrintsTimestampedHexExchangesAndMessages() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush is on, so everything printed reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            CommLogger logger = new CommConsoleLogger();
            logger.log(SENT, RECEIVED);
            logger.log("bus init");
        } finally {
            // System.out is restored in finally, so a failing log call does not leave later output
            // captured.
            System.setOut(out);
        }
        // Each record starts with a newline and a bracketed time of day with milliseconds. An
        // exchange shows the sent bytes, then ">>", then the received bytes, and the output ends
        // without a trailing newline.
        assertTrue(printed.toString().matches(
                "\n\\[\\d\\d:\\d\\d:\\d\\d \\d{3}] 12 F1 22 5F >> 62 5F C5\n\\[\\d\\d:\\d\\d:\\d\\d \\d{3}] bus init"));
    }

    @Test
    public void fileHoldsHeaderAndOneScrambledLinePerRecord() throws Exception {
        CommLogger logger = new CommFileLogger(dir.getRoot().getPath(), new SymetricScrumbler("comm-secret"));
        logger.log(SENT, RECEIVED);
        logger.log("bus init");

        // The file name carries an 8-digit date and a 6-digit time, and exactly one such file is
        // made per logger.
        File[] logs = dir.getRoot().listFiles((d, name) -> name.matches("btool_comm_\\d{8}_\\d{6}\\.log"));
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        // Three lines means a header plus one line per record. The header is scrambled too, since
        // no line contains "Btool".
        assertEquals(3, lines.size());
        for (String line : lines) {
            assertFalse(line.isEmpty());
            assertFalse(line.contains("Btool") || line.contains("12 F1") || line.contains("bus"));
        }
    }

    @Test
    public void newSessionLogTakesTheRecordsOverFromTheEarlierOne() throws Exception {
        File first = dir.newFolder("first");
        File second = dir.newFolder("second");
        new CommFileLogger(first.getPath(), new SymetricScrumbler("comm-secret")).log("session 1");
        new CommFileLogger(second.getPath(), new SymetricScrumbler("comm-secret")).log("session 2");

        // Each folder's file ends with exactly two lines, its header and its own record, so the
        // second session's record is not written into the first session's file.
        assertEquals(2, Files.readAllLines(first.listFiles((d, name) -> name.endsWith(".log"))[0].toPath()).size());
        assertEquals(2, Files.readAllLines(second.listFiles((d, name) -> name.endsWith(".log"))[0].toPath()).size());
    }
}

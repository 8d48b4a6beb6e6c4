/*
 * Checks that when file logging is never switched on, a record from a Log4jHelper logger still
 * reaches logcat, captured through Robolectric's ShadowLog, and that the log directory stays
 * empty.
 */
package pl.pw.btool.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Log4jHelper configures log4j once per process: this class runs in a JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Log4jHelperDefaultTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void withoutFileLoggingOnlyLogCatGetsTheRecord() {
        // The directory is set anyway, so any file written by mistake would appear in the
        // temporary folder and fail the empty listing.
        Log4jHelper.setLogDir(dir.getRoot().getPath());

        Log4jHelper.getLogger("Default").info("adapter connected");

        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("adapter connected")));
        assertArrayEquals(new String[0], dir.getRoot().list());
    }
}

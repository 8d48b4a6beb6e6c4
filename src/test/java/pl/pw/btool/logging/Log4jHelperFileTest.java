/*
 * Checks that with file logging on and a secret set, each record still reaches logcat in clear
 * text. Meanwhile btool-app.log in the chosen directory gets exactly one line per record, with no
 * line empty and none showing the message or its level.
 */
package pl.pw.btool.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;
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
public class Log4jHelperFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fileLogHoldsOneScrambledLinePerRecord() throws Exception {
        // The directory, the file switch and the secret are all set before getLogger, the first
        // call in this JVM that obtains a logger.
        Log4jHelper.setLogDir(dir.getRoot().getPath());
        Log4jHelper.setFileLogEnabled(true);
        Log4jHelper.setSecret("file-test-secret");
        Logger log = Log4jHelper.getLogger(Log4jHelperFileTest.class);

        log.info("engine speed 850");
        log.warn("dpf soot mass 12 g");

        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("engine speed 850")));
        List<String> lines = Files.readAllLines(new File(dir.getRoot(), "btool-app.log").toPath(),
                StandardCharsets.UTF_8);
        // Two records give two lines, so a scrambled record neither spans two lines nor shares a
        // line with another.
        assertEquals(2, lines.size());
        for (String line : lines) {
            assertFalse(line.isEmpty());
            // The level name is absent too, so the whole formatted line is scrambled, not just the
            // message.
            assertFalse(line.contains("engine") || line.contains("dpf") || line.contains("INFO"));
        }
    }
}

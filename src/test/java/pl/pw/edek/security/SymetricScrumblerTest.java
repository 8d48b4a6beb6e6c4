/*
 * Checks that SymetricScrumbler gives the same output for the same secret and different output for
 * another secret. It also checks that the words of a log line are hidden and that the result stays
 * on one line.
 */
package pl.pw.edek.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SymetricScrumblerTest {

    private static final String LINE = "2026-12-17 10:00:00 - [Ecu] - INFO : VIN WBA12345\n";

    @Test
    public void scramblesOneLineByTheSecret() {
        String scrambled = new SymetricScrumbler("secret-1").encrypt(LINE);

        assertEquals(scrambled, new SymetricScrumbler("secret-1").encrypt(LINE));
        assertNotEquals(scrambled, new SymetricScrumbler("secret-2").encrypt(LINE));
        assertFalse(scrambled.contains("VIN") || scrambled.contains("INFO"));
        // LINE ends in "\n", yet the Base64 result holds neither "\n" nor "\r", so the line break
        // is encrypted rather than passed through.
        assertFalse(scrambled.contains("\n") || scrambled.contains("\r"));
    }
}

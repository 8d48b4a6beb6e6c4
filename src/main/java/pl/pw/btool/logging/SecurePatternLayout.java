/*
 * Formats each event with the usual pattern, then passes the whole line to the DataScrumbler's
 * encrypt and writes the result.
 */
package pl.pw.btool.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import pl.pw.edek.security.DataScrumbler;

public class SecurePatternLayout extends PatternLayout {

    private DataScrumbler scrumbler;

    public SecurePatternLayout() {
        super();
    }

    public SecurePatternLayout(String pattern, DataScrumbler scrumbler) {
        super(pattern);
        this.scrumbler = scrumbler;
    }

    @Override
    public String format(LoggingEvent event) {
        String clearText = super.format(event);
        // The pattern's own newline is inside the encrypted text, so a new one is appended to keep
        // one record per line.
        return String.format("%s\n", scrumbler.encrypt(clearText));
    }
}

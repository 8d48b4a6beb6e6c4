/*
 * Replaces the base configurator's setup so the rolling log file can use a supplied PatternLayout
 * instead of one built from the file pattern. configure() works on the root logger in a fixed
 * order: optional reset, internal debugging flag, file appender, logcat appender, then root level.
 * Each call adds new appenders, so unless reset is on, repeated calls duplicate output.
 */
package pl.pw.btool.logging;

import de.mindpipe.android.logging.log4j.LogCatAppender;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

public class MyLogConfigurator extends LogConfigurator {

    private PatternLayout customFileLayout;

    /**
     * Configure log4j by using all the specified parameters or defaults if no
     * parameters have been set.
     */
    public void configure() {

        Logger root = Logger.getRootLogger();

        // Reset comes first so the appenders added below replace any already on the root logger
        // instead of joining them.
        if (isResetConfiguration()) {
            LogManager.getLoggerRepository().resetConfiguration();
        }

        LogLog.setInternalDebugging(isInternalDebugging());

        if (isUseFileAppender()) {
            configureFileAppender();
        }

        if (isUseLogCatAppender()) {
            configureLogCatAppender();
        }

        root.setLevel(getRootLevel());
    }

    /**
     * Configure file appender if possible, using the custom file layout
     * when one is set.
     */
    private void configureFileAppender() {
        Logger root = Logger.getRootLogger();

        PatternLayout fileLayout = customFileLayout == null
                ? new PatternLayout(getFilePattern())
                : customFileLayout;

        RollingFileAppender rollingPatternAppender;
        try {
            // If the file cannot be opened, the error goes to standard output and only the file
            // appender is skipped; the logcat setup in configure() still runs.
            rollingPatternAppender = new RollingFileAppender(fileLayout, getFileName());

        } catch (IOException e) {
            System.out.println("Exception while configuring log file appender");
            e.printStackTrace();
            return;
        }

        // For example, with a backup size of 3 the file rolls into at most three numbered backups,
        // and the oldest is dropped.
        rollingPatternAppender.setMaxBackupIndex(getMaxBackupSize());
        rollingPatternAppender.setMaximumFileSize(getMaxFileSize());
        rollingPatternAppender.setImmediateFlush(isImmediateFlush());

        root.addAppender(rollingPatternAppender);
    }

    private void configureLogCatAppender() {
        Logger root = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout(getLogCatPattern());
        root.addAppender(new LogCatAppender(layout));
    }

    public PatternLayout getCustomFileLayout() {
        return customFileLayout;
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public MyLogConfigurator setCustomFileLayout(PatternLayout customFileLayout) {
        this.customFileLayout = customFileLayout;
        return this;
    }
}

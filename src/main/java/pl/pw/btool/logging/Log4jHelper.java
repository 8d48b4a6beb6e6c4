/*
 * Configures log4j once, lazily, for the whole app. getLogger triggers configureLog4j, which sends
 * output to logcat and, when file logging is enabled, to a rolling file under logDir whose lines
 * are encrypted by SecurePatternLayout using secret. The setters only matter if they are called
 * before the first getLogger or configureLog4j call, because later calls do not configure again.
 */
package pl.pw.btool.logging;

import android.os.Environment;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import pl.pw.edek.security.SymetricScrumbler;

public class Log4jHelper {

    private static final MyLogConfigurator logConfig = new MyLogConfigurator();
    private static boolean isConfigured;
    private static boolean fileLogEnabled;

    private static String logDir = Environment.getExternalStorageDirectory() + "/btool/log/app";
    private static String secret = "LOG_SECRET_PLACEHOLDER";

    public static void setLogDir(String logDir) {
        Log4jHelper.logDir = logDir;
    }

    public static void setFileLogEnabled(boolean fileLogEnabled) {
        Log4jHelper.fileLogEnabled = fileLogEnabled;
    }

    public static void setSecret(String secret) {
        Log4jHelper.secret = secret;
    }

    public static void configureLog4j() {
        // Once the flag is set, later changes to logDir, secret or fileLogEnabled have no effect.
        if(isConfigured) return;
        // With the defaults this gives btool-app.log rolling at 1024 * 1024 = 1 MiB with 3
        // backups.
        configure(logDir + "/btool-app.log",
                new SecurePatternLayout("%d - [%c] - %p : %m%n", new SymetricScrumbler(secret)),
                3,
                1024 * 1024);
        isConfigured = true;
    }

    /**
     * @param fileName log file path
     * @param layout file layout
     * @param maxBackupSize number of backup files
     * @param maxFileSize maximum size of a log file
     */
    private static void configure(String fileName, PatternLayout layout, int maxBackupSize, long maxFileSize) {

        logConfig.setFileName(fileName);
        logConfig.setMaxFileSize(maxFileSize);
        logConfig.setFilePattern(layout.getConversionPattern());
        logConfig.setCustomFileLayout(layout);
        logConfig.setMaxBackupSize(maxBackupSize);
        logConfig.setUseLogCatAppender(true);
        // File output follows fileLogEnabled as it stands at this moment, while logcat output is
        // always on.
        logConfig.setUseFileAppender(fileLogEnabled);
        logConfig.configure();

    }

    public static Logger getLogger(Class clazz) {
        // Loggers are named by simple class name, so two classes with the same simple name share
        // one logger.
        return getLogger(clazz.getSimpleName());
    }

    public static Logger getLogger(String name) {
        configureLog4j();
        return Logger.getLogger(name);
    }
}

/*
 * Writes communication traffic and messages to one log file per session through java.util.logging,
 * passing each line through the scrumbler before it is written. The constructor names the file
 * after the current second, makes it the shared logger's only handler and records a header line.
 * Both log methods then send INFO records to the custom formatter.
 */
package pl.pw.edek.interf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import pl.pw.edek.HexString;
import pl.pw.edek.security.DataScrumbler;

public class CommFileLogger implements CommLogger {

	/**
	 * Loggers are shared by name, so every instance closes the file handler of the one before and
	 * adds its own to this same logger.
	 */
	private Logger logger = Logger.getLogger("CommFileLogger");
	private DataScrumbler scrumbler;
	private FileHandler fh;

	public CommFileLogger(String logDir, DataScrumbler scrumbler) {
		this.scrumbler = scrumbler;
		try {
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// If this throws, the catch leaves any earlier handlers attached, so logging keeps
			// going to the previous file.
			fh = new FileHandler(String.format("%s/btool_comm_%s.log", logDir, stamp));
			for (Handler earlier : logger.getHandlers()) {
				logger.removeHandler(earlier);
				earlier.close();
			}
			logger.addHandler(fh);
			fh.setFormatter(new SimpleFormatter());
			logger.setLevel(Level.INFO);
			// Stops records from also reaching the root logger's console handler as plain text.
			logger.setUseParentHandlers(false);
			logger.info("Btool communication log " + stamp);
		} catch (Exception e) {
			System.out.println("Failed to setup communication logger");
			e.printStackTrace();
		}
	}

	@Override
	public void log(byte[] sent, byte[] received) {
		logger.info(String.format("%s >> %s", HexString.asString(sent), HexString.asString(received)));
	}

	@Override
	public void log(String message) {
		logger.info(message);
	}
	
	// Writes each record as a single timestamped line, encrypted with the scrumbler
	private class SimpleFormatter extends Formatter {

		private final String format = "[%s] %s";
		private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		
		@Override
		public synchronized String format(LogRecord record) {
			String message = formatMessage(record);
			// The stamp is taken at formatting time, not from the record.
			String line = String.format(format, df.format(new Date()), message);
			return String.format("%s\n", scrumbler.encrypt(line));
		}
	}

}

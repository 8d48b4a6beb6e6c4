/*
 * Prints sent and received bytes as hex, and free-text messages, to standard output, each stamped
 * with the time of day.
 */
package pl.pw.edek.interf;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pw.edek.HexString;

public class CommConsoleLogger implements CommLogger {

	private final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss SSS");
	
	@Override
	public void log(byte[] sent, byte[] received) {
		String timestamp = df.format(new Date());
		// The newline comes first, so the latest entry stays unterminated.
		System.out.printf("\n[%s] %s >> %s", timestamp, HexString.asString(sent), HexString.asString(received));
	}

	@Override
	public void log(String message) {
		String timestamp = df.format(new Date());
		System.out.printf("\n[%s] %s", timestamp, message);
	}

}

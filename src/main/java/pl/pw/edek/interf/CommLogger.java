package pl.pw.edek.interf;

/**
 * Receives free-text messages or sent and received byte exchanges for logging.
 */
public interface CommLogger {

	void log(String message);
	void log(byte[] sent, byte[] received);
	
}

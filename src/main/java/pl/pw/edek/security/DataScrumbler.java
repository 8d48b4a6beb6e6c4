package pl.pw.edek.security;

/**
 * Hides the text written to log files from their readers.
 */
public interface DataScrumbler {

	/**
	 * @return the scrambled text, on a single line
	 */
	String encrypt(String clearText);
}

package pl.pw.edek;

public class HexString {

	/**
	 * Bytes as upper-case hex pairs separated by single spaces, e.g. "12 F1 22".
	 */
	public static String asString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}

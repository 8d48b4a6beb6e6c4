/*
 * Wraps a USB serial device as an InputStream whose only working read is the bulk one, passing the
 * caller's buffer to the device's synchronous read with a 300 ms timeout.
 */
package pl.pw.btool.interf;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.io.InputStream;

public class UsbInputStreamAdapter extends InputStream {

	private UsbSerialDevice device;

	public UsbInputStreamAdapter(UsbSerialDevice device) {
		if (device == null)
			throw new IllegalArgumentException("Serial device is null");
		this.device = device;
	}

	@Override
	public int read() throws IOException {
		throw new UnsupportedOperationException("read() not supported");
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// Data always lands from index 0, so a nonzero offset is refused rather than silently
		// ignored.
		if (byteOffset > 0)
			throw new IllegalArgumentException("offset not supported");
		return device.syncRead(buffer, 300);
	}

	// Always reports data as available; reads use a timeout instead.
	@Override
	public int available() {
		return 1;
	}
}

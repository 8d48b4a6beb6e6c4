package pl.pw.btool.interf;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.io.OutputStream;

public class UsbOutputStreamAdapter extends OutputStream {

	private UsbSerialDevice device;

	public UsbOutputStreamAdapter(UsbSerialDevice device) {
		if (device == null)
			throw new IllegalArgumentException("Serial device is null");
		this.device = device;
	}

	@Override
	public void write(int oneByte) throws IOException {
        write(new byte[] { (byte) oneByte });
	}

	/** Synchronous write with a 300 ms timeout. A negative syncWrite result is a failed write. */
	@Override
	public void write(byte[] buffer) throws IOException {
		if (device.syncWrite(buffer, 300) < 0)
			throw new IOException("USB write failed");
	}

}

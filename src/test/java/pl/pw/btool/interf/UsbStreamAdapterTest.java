/*
 * Runs the USB stream adapters over one UsbSerialDevice, whose syncWrite queues bytes and whose
 * syncRead drains them in order. Bytes written through the output adapter therefore come back
 * unchanged through the input adapter.
 */
package pl.pw.btool.interf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class UsbStreamAdapterTest {

    @Test
    public void bytesWrittenToTheDeviceAreReadBack() throws Exception {
        UsbSerialDevice device = new UsbSerialDevice();
        OutputStream out = new UsbOutputStreamAdapter(device);
        out.write(new byte[]{0x12, (byte) 0xF1, 0x22});
        // The single-byte write adds 0x5F after the array, giving four queued bytes.
        out.write(0x5F);

        byte[] buffer = new byte[8];
        // The read returns 4 even though the buffer holds 8, because only four bytes were queued.
        int read = new UsbInputStreamAdapter(device).read(buffer, 0, buffer.length);

        assertEquals(4, read);
        assertArrayEquals(new byte[]{0x12, (byte) 0xF1, 0x22, 0x5F}, Arrays.copyOf(buffer, read));
    }

    @Test
    public void nullDeviceIsRefused() {
        // Each constructor rejects a null device with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new UsbInputStreamAdapter(null));
        assertThrows(IllegalArgumentException.class, () -> new UsbOutputStreamAdapter(null));
    }
}

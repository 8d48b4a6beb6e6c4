/*
 * Stand-in for the UsbSerial library's USB serial device (the library is not served and the
 * device is hardware). It is the plainest byte store: what syncWrite puts in, syncRead takes out
 * in the same order, so the app's stream adapters can run without a device.
 */
package com.felhr.usbserial;

import java.util.ArrayDeque;
import java.util.Queue;

public class UsbSerialDevice {

    private final Queue<Byte> bytes = new ArrayDeque<>();

    /**
     * @return the number of bytes written
     */
    public synchronized int syncWrite(byte[] buffer, int timeout) {
        for (byte b : buffer) {
            bytes.add(b);
        }
        return buffer.length;
    }

    /**
     * Never waits: the timeout is not used.
     *
     * @return the number of bytes read into buffer from index 0, 0 when none is held
     */
    public synchronized int syncRead(byte[] buffer, int timeout) {
        int count = 0;
        while (count < buffer.length && !bytes.isEmpty()) {
            buffer[count++] = bytes.remove();
        }
        return count;
    }
}

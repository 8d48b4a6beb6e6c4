/*
 * Exercises BleUart against Robolectric's Bluetooth shadows. Setup connects by address and
 * registers, on the resulting GATT, a primary UART service holding a writable TX characteristic
 * and a notifying RX characteristic that has a client configuration descriptor. linkUp raises the
 * link, which makes BleUart discover services. The tests then check that notifications get
 * enabled, that writes go out one at a time, that notified bytes come back through the input
 * stream and that close shuts the GATT. Other cases check that a device without the service, a
 * send before discovery, or a bad address leads to no write or no connection.
 */
package pl.pw.btool.interf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleUartTest {

    /**
     * A well-formed address, so getRemoteDevice below returns the same device that connect opened.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh BleUart.
     */
    private final BleUart uart = new BleUart();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;

    /** Connects to a device that offers the UART service, as far as the link being up. */
    @Before
    public void connect() {
        assertTrue(uart.initialize());
        assertTrue(uart.connect(RuntimeEnvironment.getApplication(), ADDRESS));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // connect opened exactly one GATT on this device, and index 0 is that one.
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        BluetoothGattService service = new BluetoothGattService(BleUart.UART_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(BleUart.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(BleUart.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor must exist, because BleUart writes the enable-notification value into it,
        // as the first test asserts.
        rx.addDescriptor(new BluetoothGattDescriptor(BleUart.CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        // The service is registered before linkUp, so the discovery that the connection triggers
        // can find it.
        shadowOf(gatt).addDiscoverableService(service);
    }

    /** The link comes up: BleUart starts discovery, which finds the UART service. */
    private void linkUp() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void notifyRx(String data) {
        rx.setValue(data.getBytes(StandardCharsets.UTF_8));
        // Calls the callback that BleUart registered, as the device does when RX changes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
    }

    @Test
    public void exchangesDataOverTheUartService() throws Exception {
        linkUp();

        // Discovery ends with BleUart writing the enable-notification value into RX's client
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                rx.getDescriptor(BleUart.CLIENT_UUID).getValue());
        uart.send("ATZ\r");
        assertArrayEquals("ATZ\r".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        // Bytes written to the output stream take the same TX path as send.
        uart.getOutputStream().write("0100\r".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("0100\r".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

        notifyRx("ELM327 v1.5");
        byte[] buffer = new byte[32];
        // "ELM327 v1.5" is 11 UTF-8 bytes, so the read returns 11, not the 32 the buffer could
        // hold.
        assertEquals(11, uart.getInputStream().read(buffer, 0, buffer.length));
        assertEquals("ELM327 v1.5", new String(buffer, 0, 11, StandardCharsets.UTF_8));

        // close both disconnects and closes the GATT.
        uart.close();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void nextWriteWaitsUntilThePendingOneIsDone() {
        linkUp();
        BluetoothGattCallback uartCallback = shadowOf(gatt).getGattCallback();
        // The device confirms no write until uartCallback is told below.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});

        uart.send("ATZ\r");
        uart.send("0100\r");
        // The second send waits in a queue, so the latest bytes on the GATT are still those of the
        // first.
        assertArrayEquals("ATZ\r".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

        // Reporting the first write as done to BleUart's own callback releases the waiting
        // "0100\r".
        uartCallback.onCharacteristicWrite(gatt, tx, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals("0100\r".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void deviceWithoutTheUartServiceIsLeftUnused() {
        BleUart other = new BleUart();
        assertTrue(other.initialize());
        BluetoothDevice battery = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:DD:EE:FF");
        assertTrue(other.connect(RuntimeEnvironment.getApplication(), battery));
        BluetoothGatt batteryGatt = shadowOf(battery).getBluetoothGatts().get(0);
        // Registers only a service whose UUID differs from the UART one.
        shadowOf(batteryGatt).addDiscoverableService(new BluetoothGattService(
                java.util.UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY));

        shadowOf(battery).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        other.send("ATZ\r");

        // null means nothing at all was written to this GATT.
        assertNull(shadowOf(batteryGatt).getLatestWrittenBytes());
    }

    @Test
    public void nothingIsSentBeforeServicesAreDiscovered() {
        // Without linkUp no discovery has run, and the send writes nothing.
        uart.send("ATZ\r");

        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void chunkLongerThanTheReadKeepsItsTailForTheNextRead() throws Exception {
        linkUp();
        InputStream in = uart.getInputStream();
        byte[] buffer = new byte[4];

        // Queues two notifications: 11 bytes, then 1.
        notifyRx("41 0C 1A F8");
        notifyRx(">");

        // Each read takes at most the requested 4 bytes, and the rest of the chunk stays for later
        // reads.
        assertEquals(4, in.read(buffer, 0, 4));
        assertEquals("41 0", new String(buffer, StandardCharsets.UTF_8));
        assertEquals(4, in.read(buffer, 0, 4));
        assertEquals("C 1A", new String(buffer, StandardCharsets.UTF_8));
        // Only 3 of the 4 requested bytes come back, so a read ends at the chunk boundary instead
        // of joining on bytes from the next chunk.
        assertEquals(3, in.read(buffer, 0, 4));
        assertEquals(" F8", new String(buffer, 0, 3, StandardCharsets.UTF_8));
        assertEquals(1, in.read(buffer, 0, 4));
        assertEquals('>', buffer[0]);
        // With nothing queued, the read returns 0 at once.
        assertEquals(0, in.read(buffer, 0, 4));
    }

    @Test
    public void malformedOrMissingAddressIsRefused() {
        BleUart other = new BleUart();
        assertTrue(other.initialize());

        // Both a malformed address and a null string make connect return false.
        assertFalse(other.connect(RuntimeEnvironment.getApplication(), "not-an-address"));
        assertFalse(other.connect(RuntimeEnvironment.getApplication(), (String) null));
    }
}

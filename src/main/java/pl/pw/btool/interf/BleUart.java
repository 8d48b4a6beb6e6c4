package pl.pw.btool.interf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Exposes a GATT UART service as byte streams. Each incoming notification is queued whole in
 * receiveBuffer, and the input stream hands it out.
 */
public class BleUart {
	private static final String TAG = "BleUart";

	/** UUID for Uart service */
	public static UUID UART_UUID = java.util.UUID
			.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");

	/** UUID for rx characteristic (notification) */
	public static UUID RX_UUID = java.util.UUID
			.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");

	/** UUID for tx characteristic */
	public static UUID TX_UUID = java.util.UUID
			.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

	/** UUID of Client Characteristics Descriptor */
	public static UUID CLIENT_UUID = java.util.UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;

	private BluetoothGattCharacteristic rx;
	private BluetoothGattCharacteristic tx;

	private boolean gattConnected;

	/**
	 * Filled on the GATT callback thread and drained by readers. It is a deque so the unread tail
	 * of a chunk can go back to the front.
	 */
	private final LinkedBlockingDeque<byte[]> receiveBuffer = new LinkedBlockingDeque<byte[]>();

	/**
	 * Only one GATT operation may be pending: data waits here while a write is in flight, and
	 * each write's callback sends the next.
	 */
	private final LinkedBlockingDeque<byte[]> sendBuffer = new LinkedBlockingDeque<byte[]>();
	private volatile boolean writing;

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Clearing tx makes send() drop data from here on, and data still waiting to go is dropped.
	 * Does nothing if no connection was started.
	 */
	public void close() {
		if (bluetoothGatt == null) {
			return;
		}
		rx = null;
		tx = null;
		sendBuffer.clear();
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	public boolean connect(Context context, String address) {
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		try {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			return connect(context, device);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Device not found with provided address.");
			return false;
		}
	}

	/**
	 * Returning true only means the connection attempt started (autoConnect off). tx and rx are
	 * set later by service discovery, and send() drops data until then.
	 */
	public boolean connect(Context context, BluetoothDevice device) {
		if (bluetoothAdapter == null || device == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		try {
			bluetoothGatt = device.connectGatt(context, false,
					bluetoothGattCallback);
			return true;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Cannot connect selected device");
			return false;
		}
	}

	/**
	 * The whole array goes out as one characteristic value and is not split. Data is dropped when
	 * tx is null or the array is empty, and queued while another write is pending.
	 */
	private synchronized void send(byte[] data) {
		if (tx == null || data == null || data.length == 0) {
			// Do nothing if there is no connection or message to send.
			return;
		}
		Log.w(TAG, "BLE >> " + new String(data));
		sendBuffer.add(data);
		if (!writing) writeNext();
	}

	/** Writes the next queued array, if any. A write the stack refuses at once is lost. */
	private synchronized void writeNext() {
		byte[] data = sendBuffer.poll();
		writing = data != null && tx != null;
		if (writing) {
			tx.setValue(data);
			if (!bluetoothGatt.writeCharacteristic(tx)) {
				Log.w(TAG, "BLE write refused");
				writing = false;
			}
		}
	}

	public void send(String data) {
		if (data != null && !data.isEmpty()) {
			// Encoded as UTF-8, so a non-ASCII character takes more than one byte.
			send(data.getBytes(Charset.forName("UTF-8")));
		}
	}

	private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.i(TAG, "onConnectionStateChange");

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gattConnected = true;
				// Discovery starts only once the link is up. tx and rx are assigned in
				// onServicesDiscovered.
				bluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gattConnected = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onServicesDiscovered received: " + status);

				// The device must expose UART_UUID with both the tx and rx characteristics; a device
				// without them is left unused, so send() keeps dropping data.
				BluetoothGattService service = gatt.getService(UART_UUID);
				if (service == null || service.getCharacteristic(TX_UUID) == null
						|| service.getCharacteristic(RX_UUID) == null
						|| service.getCharacteristic(RX_UUID).getDescriptor(CLIENT_UUID) == null) {
					Log.w(TAG, "UART service not found");
					return;
				}
				// Writes wait until the descriptor write below is done.
				writing = true;
				tx = service.getCharacteristic(TX_UUID);
				rx = service.getCharacteristic(RX_UUID);
				// The device pushes rx changes only after notifications are enabled locally and
				// the client descriptor is written.
				gatt.setCharacteristicNotification(rx, true);
				BluetoothGattDescriptor desc = rx.getDescriptor(CLIENT_UUID);
				desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!gatt.writeDescriptor(desc)) writeNext();
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			Log.d(TAG, "onCharacteristicChanged");
			// Compared by reference to the cached rx object.
			if (characteristic == rx) {
				byte[] value = rx.getValue();
				receiveBuffer.add(value);
				Log.i(TAG, "BLE << " + new String(value));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			writeNext();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			writeNext();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Log.d(TAG, "onCharacteristicRead");
		}

	};

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				throw new UnsupportedOperationException("read() not supported");
			}

			@Override
			public int read(byte[] buffer, int byteOffset, int byteCount)
					throws IOException {
				// Only offset 0 is accepted, and data always lands at buffer[0].
				if (byteOffset > 0)
					throw new IllegalArgumentException("offset not supported");
				// Never waits. Returns 0 when the queue is empty and gives at most one chunk per
				// call. Example: a 20-byte chunk read with byteCount 8 returns 8 and puts the
				// other 12 back at the front.
				byte[] msg = receiveBuffer.poll();
				if (msg != null && msg.length > 0) {
					System.arraycopy(msg, 0, buffer, 0,
							Math.min(msg.length, byteCount));
					if (msg.length > byteCount) {
						// keep the part that did not fit for the next read
						byte[] remainder = new byte[msg.length - byteCount];
						System.arraycopy(msg, byteCount, remainder, 0,
								remainder.length);
						receiveBuffer.addFirst(remainder);
					}
					return Math.min(msg.length, byteCount);
				} else {
					return 0;
				}
			}

			@Override
			public int available() {
				// Counts queued chunks, not bytes.
				return receiveBuffer.size();
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int oneByte) throws IOException {
				// Each single byte becomes its own characteristic write.
				BleUart.this.send(new byte[] { (byte) oneByte });
			}

			@Override
			public void write(byte[] buffer) throws IOException {
				BleUart.this.send(buffer);
			}
		};
	}
}

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.obtatra.kuaiyao.bluetooth.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a smart lock, on Robolectric's Bluetooth shadows. It advertises as "SLok..." to the
 * adapter's LeScan callbacks, takes a GATT connection, offers the UART service (RX written, TX
 * notified) and answers each frame written to RX from its own id, safe code, key, state and
 * battery: 0x01 reads id and state, 0x35 activates with the factory key, 0x31 opens with its key.
 * A frame is A5, data length, command, data, xor of length..data; a reply's command is 0x80|command
 * on success, the bare command on refusal.
 */
public class LockStub {
	public static final String FACTORY_KEY = "0810151308107781";
	public final String address;
	public final byte[] id, safe;
	public final String key;
	public boolean activated;
	public byte state = 1, battery = 80;
	public int opened;
	private final BluetoothDevice device;

	public LockStub(String address, String idHex, String safeHex, String key, boolean activated) {
		this.address = address;
		this.id = hex(idHex);
		this.safe = hex(safeHex);
		this.key = key;
		this.activated = activated;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("SLok-" + idHex.substring(12));
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** One advertisement to every LeScan callback the adapter holds. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLeService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				byte[] reply = answer(c.getValue());
				if (reply != null) {
					tx.setValue(reply);
					app.onCharacteristicChanged(g, tx);
				}
			}
		});
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
	}

	private static byte[] frame(int cmd, byte[] data) {
		byte[] f = new byte[data.length + 4];
		f[0] = (byte) 0xA5;
		f[1] = (byte) data.length;
		f[2] = (byte) cmd;
		System.arraycopy(data, 0, f, 3, data.length);
		for (int i = 1; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
		return f;
	}

	/** The reply to one written frame; null for a frame that is not whole. */
	byte[] answer(byte[] f) {
		if (f == null || f.length < 4 || f[0] != (byte) 0xA5 || (f[1] & 0xff) + 4 != f.length
				|| !Arrays.equals(f, frame(f[2], Arrays.copyOfRange(f, 3, f.length - 1)))) {
			return null;
		}
		byte[] data = Arrays.copyOfRange(f, 3, f.length - 1);
		boolean ok;
		switch (f[2]) {
		case 0x01:
			ok = true;
			break;
		case 0x35:
			ok = Arrays.equals(data, order(FACTORY_KEY));
			activated |= ok;
			break;
		case 0x31:
			ok = activated && Arrays.equals(data, order(key));
			if (ok) opened++;
			break;
		default:
			ok = false;
		}
		if (!ok) return frame(f[2], new byte[0]);
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		status.writeBytes(id);
		status.writeBytes(safe);
		status.write(state);
		status.write(battery);
		return frame(0x80 | f[2], status.toByteArray());
	}

	private byte[] order(String k) {
		ByteArrayOutputStream order = new ByteArrayOutputStream();
		order.writeBytes(id);
		order.writeBytes(safe);
		order.writeBytes(hex(k));
		return order.toByteArray();
	}
}

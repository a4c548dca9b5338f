/*
 * Holds one GATT connection to a lock for clients bound through LocalBinder. initialize finds the
 * adapter, connect opens the link, and the callback broadcasts connection changes, service
 * discovery and TX notification data, each under PERMISSION. enableTXNotification and
 * writeRXCharacteristic look up characteristics under RX_SERVICE_UUID on the current
 * mBluetoothGatt. Before discovery, or after disconnect clears that field, both do nothing.
 * Commands go out on the RX characteristic, and replies come back as ACTION_DATA_AVAILABLE with
 * the raw bytes in EXTRA_DATA.
 */
package com.obtatra.kuaiyao.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * 锁的GATT连接：RX特征写指令，TX特征通知应答，结果以com.example.bluetooth.le.*广播发出
 */
public class BluetoothLeService extends Service {
	public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	/** 广播只发给持有此权限的接收者，也只收此权限的发送者（签名级，仅本应用） */
	public final static String PERMISSION = "com.obtatra.kuaiyao.permission.BLE_DATA";

	/**
	 * Null until initialize finds an adapter; while it is null, connect returns false.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED), PERMISSION);
				// Discovery starts on every connect, and clients wait for its broadcast before
				// they enable notifications or write.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED), PERMISSION);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast at all.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED), PERMISSION);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Only TX notifications become data broadcasts; changes on any other characteristic
			// are dropped.
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, characteristic.getValue());
				sendBroadcast(intent, PERMISSION);
			}
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Looks the adapter up once and keeps it; a device with no Bluetooth manager or adapter
	 * returns false on every call.
	 */
	public boolean initialize() {
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// True means only that the connection was requested; the outcome arrives later in
		// onConnectionStateChange.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			// Closing after disconnecting releases the client, and with the field nulled, later
			// writes become no-ops until the next connect.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		// Both characteristics live under RX_SERVICE_UUID; null comes back before discovery or
		// when the service is absent.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	public void enableTXNotification() {
		BluetoothGattCharacteristic tx = getCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			return;
		}
		// Enabling the notification locally is not enough: the descriptor write asks the lock to
		// send. Without the descriptor, only the local side is set.
		mBluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = getCharacteristic(RX_CHAR_UUID);
		if (rx != null) {
			rx.setValue(value);
			mBluetoothGatt.writeCharacteristic(rx);
		}
	}
}

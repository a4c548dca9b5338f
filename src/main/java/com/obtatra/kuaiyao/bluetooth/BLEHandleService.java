/*
 * Runs a background Android service that keeps a repeating Bluetooth LE scan going and drives lock
 * connections through a bound BluetoothLeService. Advertised devices whose name contains "SLok"
 * are reported once per address to whichever Handler was last given to sethandler. In main mode
 * only devices whose address matches a lock in the app's lock list are reported; otherwise every
 * matching device is. GATT broadcasts are turned into Handler messages: connect, disconnect, an ID
 * request written after service discovery, and decoded notification packets. sethandler must be
 * called before the scan starts, since its first call is what starts scanning.
 */
package com.obtatra.kuaiyao.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.data.LockObj;

import java.util.ArrayList;

import org.json.JSONObject;

public class BLEHandleService extends Service {
	private final static String TAG = "LocalService";
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	/**
	 * Starts as a Handler made on the service's thread and is replaced on each sethandler call;
	 * scan timers and message delivery use whichever Handler is current.
	 */
	private Handler mHandler = new Handler();
	private boolean if_first = false;
	private boolean Scanble = false;
	/**
	 * Addresses already reported since the last sethandler call or GATT disconnect; a device is
	 * announced at most once while it stays in this list.
	 */
	private ArrayList<String> mBleAddress = new ArrayList<String>();
	private static final long SCAN_PERIOD = 15000; // 多久停止一次
	private BluetoothLeService mBluetoothLeService;
	private boolean if_main;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// If initialize succeeds, any existing connection is dropped as soon as the bind
			// completes.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.disconnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public BLEHandleService getService() {
			return BLEHandleService.this;
		}
	}
	public BLEHandleService() {
	}
	public IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// The binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
		// runs; Bleconnect, blesend and the ID runnables dereference it without a check.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// The receiver is registered with BluetoothLeService.PERMISSION, so only senders holding
		// that permission can deliver these actions.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.PERMISSION, null);
		super.onCreate();
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Undoes the receiver and binding made in onCreate, then stops the scan only if
		// scanLeDevice(true) was the last call.
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		if (Scanble) {
			scanLeDevice(false);
		}
		super.onDestroy();
	}

	public void Bleconnect(String mDeviceAddress) {
		mBluetoothLeService.connect(mDeviceAddress);
	}

	public void disconnect() {
		if (mBluetoothLeService != null) {
			// disconnect is only called when initialize reports success.
			if (!mBluetoothLeService.initialize()) {
			} else {
				mBluetoothLeService.disconnect();
			}
		}
	}

	public void blesend(byte[] value) {
		mBluetoothLeService.writeRXCharacteristic(value);
	}

	public void sethandler(Handler handler, boolean if_main) {
		// Only the first call starts scanning. It runs before the handler is replaced, so the
		// first scan timer is posted to the service's own Handler; later reposts use whichever
		// Handler is current.
		if (!if_first) {
			if_first = true;
			scanLeDevice(true);
		}
		this.if_main = if_main;
		this.mHandler = handler;
		// Clearing the seen list lets devices already reported be announced again to the new
		// handler.
		mBleAddress.clear();
		mBleAddress = new ArrayList<String>();
	}

	public void Get_lockId() {
		mHandler.postDelayed(mGet_lockId, 200);
	}

	public void Get_slockId() {
		mHandler.postDelayed(msGet_lockId, 100);
	}

	Runnable mGet_lockId = new Runnable() {
		@Override
		public void run() {
			String key = "";
			// Reads the lock at index UserInfo.Locking; its key is sent only when jihuo is 0,
			// otherwise the key stays empty.
			if (SysApp.getMe().getLockObjs()
					.get(SysApp.getMe().getUserInfo().Locking).jihuo == 0) {
				key = SysApp.getMe().getLockObjs()
						.get(SysApp.getMe().getUserInfo().Locking).key;
			}
			byte[] value1 = BleDateUtils.getId(key);
			mBluetoothLeService.writeRXCharacteristic(value1);
		}
	};
	
	Runnable msGet_lockId = new Runnable() {
		@Override
		public void run() {
			String key  = "";
			byte[] value1 = BleDateUtils.getId(key);
			mBluetoothLeService.writeRXCharacteristic(value1);
		}
	};

	
	public void scanLeDevice(final boolean enable) {
		// Scanble is the stop signal for the repeating runnable below; with it false, the runnable
		// posts nothing more.
		Scanble = enable;
		if (Scanble) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Alternates scanning and pausing. With the initial start at 0 s, the scan
					// runs until 15 s, pauses until 16 s, then runs until 31 s, and so on.
					if (mScanning) {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mHandler.postDelayed(this, 1000);
					} else {
						mScanning = true;
						// When scanning has been disabled, this branch neither starts a scan nor
						// reposts, which ends the loop.
						if (Scanble) {
							mBluetoothAdapter.startLeScan(mLeScanCallback);
							mHandler.postDelayed(this, SCAN_PERIOD);
						}
					}
				}

			}, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			mScanning = true;

		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			String dc = device.getName();
			if (dc == null || dc.indexOf("SLok") == -1) {
				return;
			}
			// Each new address is recorded before the mode check, so in main mode an address that
			// matches no lock is also never reported again until the list is cleared.
			if (device.getAddress() != null
					&& mBleAddress.indexOf(device.getAddress()) == -1) {
				mBleAddress.add(device.getAddress());
				synchronized (this) {
					Message msg;
					if (if_main) {
						// Only the first lock whose lock_mac equals the address is reported, with
						// its list index under "sort" (what 8).
						for (int i = 0; i < SysApp.getMe().getLockObjs().size(); i++) {
							if (SysApp.getMe().getLockObjs().get(i).lock_mac
									.equals(device.getAddress())) {
								try {
									JSONObject mjs = new JSONObject();
									mjs.put("name", dc);
									mjs.put("address", device.getAddress());
									mjs.put("sort", i);
									msg = new Message();
									msg.what = 8;
									msg.obj = mjs;
									mHandler.sendMessage(msg);
								} catch (Exception e) {
								}
								break;
							}
						}
						return;
					}
					try {
						JSONObject mjs = new JSONObject();
						mjs.put("name", dc);
						mjs.put("address", device.getAddress());
						msg = new Message();
						msg.what = 7;
						msg.obj = mjs;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
			}
		}
	};
	private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mHandler.sendEmptyMessage(5);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// After a disconnect, every nearby device becomes reportable again.
				mBleAddress.clear();
				mBleAddress = new ArrayList<String>();
				mHandler.sendEmptyMessage(6);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Notifications are enabled before the delayed ID request (200 ms in main mode,
				// 100 ms otherwise) is written, so the reply arrives as ACTION_DATA_AVAILABLE.
				mBluetoothLeService.enableTXNotification();
				if (if_main) {
					Get_lockId();
				} else {
					Get_slockId();
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				final byte[] txValue = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				int pack_sta = mDataProcessUtil.checkPacket(txValue);
				// Decoding proceeds only when checkPacket returns 1 and there is a byte at index 2
				// to read.
				if (pack_sta == 1 && txValue != null && txValue.length > 2) {
					Message msg = new Message();
					// The low six bits of byte 2 select the command. The test txValue[2] < -64
					// holds for unsigned values 0x80 to 0xBF, whose top two bits are 10. For
					// example, 0xB1 gives command 0x31 with that flag set, which sends what 42;
					// 0x31 alone sends what 4.
					switch ((byte) (txValue[2] & 0x3f)) {
					case 0x31:
						if (txValue[2] < -64) {
							if (txValue.length < 17) {
								break;
							}
							// Copies the 14 payload bytes at indices 3 to 16, which is why at
							// least 17 bytes are required.
							byte[] lock_op = new byte[14];
							for (int i = 0; i < 14; i++) {
								lock_op[i] = txValue[i + 3];
							}
							msg.what = 42;
							msg.obj = lock_op;
						} else {
							msg.what = 4;
						}
						break;
					case 0x32:
						if (txValue[2] < -64) {
							if (txValue.length < 17) {
								break;
							}
							byte[] lock_close = new byte[14];
							for (int i = 0; i < 14; i++) {
								lock_close[i] = txValue[i + 3];
							}
							msg.what = 43;
							msg.obj = lock_close;
						}
						break;
					case 0x35:
						if (txValue[2] < -64) {
							if (txValue.length < 17) {
								break;
							}
							byte[] lock_close = new byte[14];
							for (int i = 0; i < 14; i++) {
								lock_close[i] = txValue[i + 3];
							}
							msg.what = 35;
							msg.obj = lock_close;
						}
						break;
					case 0x39:
						if (txValue[2] < -64) {
							if (txValue.length < 17) {
								break;
							}
							byte[] lock_close = new byte[14];
							for (int i = 0; i < 14; i++) {
								lock_close[i] = txValue[i + 3];
							}
							msg.what = 39;
							msg.obj = lock_close;
						} else {
							msg.what = 40;
						}
						break;
					case 0x01:
						if (txValue[2] < -64) {
							if (txValue.length < 17) {
								break;
							}
							byte[] lock_data = new byte[14];
							for (int i = 0; i < 14; i++) {
								lock_data[i] = txValue[i + 3];
							}
							msg.what = 10;
							msg.obj = lock_data;
						}
						break;
					case 0x2b:
					case 0x2a:
						if (txValue.length < 16) {
							break;
						}
						// For commands 0x2a and 0x2b, byte 15 equal to 2 maps to what 42 and equal
						// to 1 maps to what 43, with no payload attached.
						if (txValue[15] == 2) {
							msg.what = 42;
						} else if (txValue[15] == 1) {
							msg.what = 43;
						}
						break;
					default:
						break;
					}
					// Sent after the switch in every case, so a short packet or an unlisted
					// command reaches the handler with what left at 0.
					mHandler.sendMessage(msg);
				}
			}
		}
	};
}

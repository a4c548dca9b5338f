/*
 * Binds one lock from the shared lock list in SysApp to the current user, using Bluetooth and then
 * the server. Once permissions (on Android 6 and later) and Bluetooth are available, mHandler is
 * handed to the app's BLE handle. Messages 7 and 10 on mHandler carry a scanned device and the
 * lock's data, and NetInterface returns the server reply there as well. The first device reported
 * is connected, its lock data triggers the bind request, and a positive reply broadcasts an
 * update, sets RESULT_FIRST_USER and closes the screen.
 */
package com.obtatra.kuaiyao.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.bluetooth.DataProcessUtil;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.CustomProgressDialog;
import com.obtatra.kuaiyao.tool.PermissionsChecker;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationActivity extends Activity {
	private static final int PERMISSION_REQUEST_CODE = 0;
	private static final int REQUEST_ENABLE_BT = 1;
	private Context context;
	private Button Submitbutton;
	private String lock_mac_str, lock_num_str;
	private String lock_name_str;
    private JSONArray mJSONArray = new JSONArray();
	private CustomProgressDialog progressDialog;
	private NetInterface mNetObj;
	private BluetoothAdapter mBluetoothAdapter;
	private PermissionsChecker mPermissionsChecker; 
	private boolean isRequireCheck; 
	/**
	 * Passed to judgePermissions in permissions(); any non-empty result is requested under
	 * PERMISSION_REQUEST_CODE.
	 */
	private final String[] PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN };
	/**
	 * The no-argument Handler binds to the looper of the thread building the activity. Every
	 * message first closes the progress dialog, so case 7 must show it again with the activation
	 * text.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 7:// 扫描到设备
				JSONObject recRoot = (JSONObject) msg.obj;
				// if_found lets only the first reported device be connected, because nothing in
				// this class sets it back to false.
				if (if_found == false) {
					if_found = true;
					try {
						// A result without "address" throws and is dropped without a message,
						// while if_found stays true.
						lock_mac_str = recRoot.getString("address");
						SysApp.getMe().GetBLEHandle().Bleconnect(lock_mac_str);//连接地址
						progressDialog.setMessage(getResources().getString(R.string.is_activation_str));
						progressDialog.show();
					} catch (Exception e) {
					}
				}
				break;
			case 10:// 读取到锁数据
				if (msg.obj != null) {
					// lock_data must hold at least eight bytes; the first eight are copied out and
					// passed to bytes2HexString.
					byte[] lock_data = (byte[]) msg.obj;
					if_getnum = true;
					byte[] lockId=new byte[8];
					for(int j=0;j<8;j++)
					{
						lockId[j]=lock_data[j];
					}
					lock_num_str=mDataProcessUtil.bytes2HexString(lockId);
					// The bind request carries the user id, the id of the lock at position in
					// SysApp's list, and the address connected in case 7; the reply comes back as
					// Net_Slok_Bine.
					Map<String, String> datas = new HashMap<String, String>();// 数据
					datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));// 用户id
					datas.put("lock_id", String.valueOf(SysApp.getMe().getLockObjs().get(position).lock_id));// 锁id
					datas.put("lock_mac", String.valueOf(lock_mac_str));// 蓝牙地址
					mNetObj.Common(NetInterface.Net_Slok_Bine, datas);
				}
				break;
			case NetInterface.Net_Slok_Bine:// 激活结果
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(obj, "result");
					// Any positive result counts as success; zero or a negative value goes to
					// ShowError with that code.
					if (result > 0) {
					Toast.makeText(ActivationActivity.this,
							R.string.activation_success_str, Toast.LENGTH_SHORT)
							.show();
					// LocksActivity listens for this action to refresh its list.
					Intent mIntent = new Intent("com.obtatra.kuaiyao.update_lock");
					sendBroadcast(mIntent);
					Intent resultIntent = new Intent();
					setResult(RESULT_FIRST_USER, resultIntent);
					finish();
					}else
					{
						ShowError.error(ActivationActivity.this, result);
					}
				} catch (Exception e) {
					Toast.makeText(ActivationActivity.this,
							R.string.str_error_data_format, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// The network error cases each only show a toast, and the screen stays open.
			case NetInterface.Net_Exception_Error:
				Toast.makeText(ActivationActivity.this,
						R.string.str_error_network, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(ActivationActivity.this,
						R.string.str_error_net_url, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(ActivationActivity.this,
						R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(ActivationActivity.this,
						R.string.str_error_net_submit, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};
	private boolean if_found = false;
	private boolean if_getnum = false;
	private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();
	private int position=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		context = getApplicationContext();
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		mNetObj = new NetInterface(mHandler);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);
		// LocksActivity passes position as a string extra; a missing or non-numeric value falls
		// back to the first lock.
		String position_str=this.getIntent().getStringExtra("position");
		try{
			position=Integer.parseInt(position_str);
		}catch(Exception e){position=0;}
		// Requires the lock list to hold an entry at position.
		layout_name.setText(SysApp.getMe().getLockObjs().get(position)
				.lock_name);
		mNetObj = new NetInterface(mHandler);
		progressDialog = CustomProgressDialog.createDialog(this);
		// Below Android 6, permissions are granted at install, so Bluetooth setup starts directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissions();
		} else {
			Op_Ble();
		}
	}
	//打开蓝牙
		private void Op_Ble() {
			 // There are three outcomes: with no adapter the screen ends; a disabled adapter asks
			 // the user to enable it, continued in onActivityResult; an enabled one passes
			 // mHandler to the BLE handle if that handle exists.
			 final BluetoothManager bluetoothManager =
					 (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			 mBluetoothAdapter = bluetoothManager.getAdapter();
			 if (mBluetoothAdapter==null) {
				 Toast.makeText(this, R.string.str_undetected_ble, Toast.LENGTH_SHORT).show();
				 finish();
			 }else
			 {
				 if (!mBluetoothAdapter.isEnabled()) {
					 Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					 startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				 }else
				 {
					 if(SysApp.getMe().GetBLEHandle()!=null)
					 {
						 SysApp.getMe().GetBLEHandle().sethandler(mHandler, false);
					 }
				 }
			 }
		}
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		
		case R.id.Submitbutton:
			   // The dialog with the scanning text closes on the next message mHandler receives.
			   progressDialog.setMessage(getResources().getString(R.string.is_scanble_str));
			   progressDialog.show();
			break;
		default:
			break;
		}
	}

	//检查蓝牙权限
	private void permissions(){
		// The checker is created on Android 6 and later; judgePermissions' result decides between
		// asking the user and going straight to Op_Ble.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPermissionsChecker = new PermissionsChecker(this);
			isRequireCheck=true;
		}
		if(isRequireCheck){ 
			String[] mPERMISSIONS = mPermissionsChecker.judgePermissions(PERMISSIONS);
			if (mPERMISSIONS.length != 0) {
				ActivityCompat.requestPermissions(this, mPERMISSIONS, PERMISSION_REQUEST_CODE);
			} else {
				Op_Ble();
			}
		}else{
			isRequireCheck=true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				isRequireCheck = true;
				// Bluetooth setup continues only when every requested permission was granted; a
				// denial leaves the screen open without it.
				if (verifyPermissions(grantResults)) {
					Op_Ble();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
	}

	//检查权限是否全部授予
	public static boolean verifyPermissions(int[] grantResults) {
		// An empty result array counts as not granted.
		if (grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}


	@Override
	protected void onDestroy() {
	super.onDestroy();
	}


	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
				switch (requestCode) {
				case REQUEST_ENABLE_BT:
					// Only if the user turned Bluetooth on is the BLE handle opened with mHandler;
					// declining leaves the screen idle.
					if (resultCode == RESULT_OK) {
						SysApp.getMe().OpenBLEHandle(mHandler, false);
					}
				 break;
				 default:
					 break;
				 }
	}

}

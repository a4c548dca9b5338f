/*
 * Runs the main lock screen: it shows one swipeable page per lock, connects to the selected lock
 * over Bluetooth LE and sends it open or activation packets, and uploads unlock records to the
 * server. Cached user and lock data in SysApp's config is loaded first, then replaced by a fresh
 * server list. mHandler is the hub: it receives the Bluetooth status frames and the network
 * replies and updates the shared SysApp user info and lock list. SysApp's UserInfo.Locking holds
 * the index of the selected lock, and the handler cases, the pager and the click handler all read
 * it. onCreate loads local data, runs the permission check (which opens Bluetooth), builds the
 * pages, and only then starts the update check and the lock fetch.
 */
package com.obtatra.kuaiyao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.activity.LocksActivity;
import com.obtatra.kuaiyao.activity.NewsActivity;
import com.obtatra.kuaiyao.activity.RecordActivity;
import com.obtatra.kuaiyao.activity.SettingActivity;
import com.obtatra.kuaiyao.areamanage.AreaManageActivity;
import com.obtatra.kuaiyao.areamanage.VillageActivity;
import com.obtatra.kuaiyao.areamanage.VillageLocksActivity;
import com.obtatra.kuaiyao.bluetooth.BleDateUtils;
import com.obtatra.kuaiyao.bluetooth.DataProcessUtil;
import com.obtatra.kuaiyao.data.LockObj;
import com.obtatra.kuaiyao.internet.ComUtils;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.Encrypt;
import com.obtatra.kuaiyao.tool.ExitApplication;
import com.obtatra.kuaiyao.tool.PermissionsChecker;
import com.obtatra.kuaiyao.tool.ShowError;
import com.obtatra.kuaiyao.update.AppUpgradeService;
import com.obtatra.kuaiyao.update.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connection flags and the last decoded safety code between Bluetooth replies and button
 * clicks, so they must be reset whenever the selected page changes.
 */
public class MainActivity extends Activity {
	private String TAG = "MainActivity";
	private MyBroadcastReciver myBroadcastReciver; // 锁列表更新广播，onDestroy时注销
	// 检查权限
	private PermissionsChecker mPermissionsChecker; // 权限检测器
	// Storage Permissions变量
	private static final int PERMISSION_REQUEST_CODE = 0x0; // 系统权限管理页面的参数
	/**
	 * Set to true on every permissions() call; the permission callback sets it again after a
	 * grant.
	 */
	private boolean isRequireCheck; // 是否需要系统权限检测， 防止和系统提示框重叠
	/**
	 * The full permission set; later checks compare PERMISSIONS against this exact array instance,
	 * so only assigning this array (not a copy) lets Op_Ble run.
	 */
	private final String[] PERMISSIONS0 = new String[] { // 允许申请的权限

			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN

	};
	/**
	 * Stays null until permissions() first runs; onStop, onResume and the permission callback
	 * dereference it, so they rely on that call having happened in onCreate.
	 */
	private String[] PERMISSIONS;
	// ble
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Request codes for startActivityForResult; 2 is for the first Bluetooth enable prompt from
	 * Op_Ble, 3 for the prompt shown again in onResume.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int CSREQUEST_ENABLE_BT = 3;
	// 控件声明
	private LayoutInflater mInflater;
	private ViewPager viewpager;
	private PopupWindow popupWindow;
	private LinearLayout mLinearLayout;
	private List<ImageView> mImages;
	private List<View> Lock_Views;
	private PagerAdapter mPagerAdapter;

	private PopupWindow menuPop;
	private boolean mConnected = false;
	private boolean blelock = false;// 锁是否锁定
	private int width = 0;
	private int height = 0;
	/**
	 * Index of the page shown before the latest swipe; onPageSelected reads it to fetch the old
	 * lock's number before overwriting it.
	 */
	private int previous = 0;// 列表的当前位置
	private int connect_int = 0;// 连接的列表位置
	private boolean isResume = false;
	private boolean isStop = false;
	private NetInterface mNetObj;
	private String lock_num;// 锁的编号
	private boolean if_getid = false;// 是否已经得到id
	private String Key = "";// 锁钥匙
	/**
	 * Static so the two-press exit window survives across instances; a Timer thread clears it
	 * after 2000 ms.
	 */
	private static Boolean isExit = false;
	/**
	 * Hex form of the 4-byte safety code from the last status frame; an empty string means no
	 * status frame has arrived yet, which makes the lock button ask for the id instead of sending
	 * an open command.
	 */
	private String lockSafe_str = "";// 获得设备安全码的字符串形式

	private String mDeviceAddress;
	/**
	 * Replaced with a new empty list on every page change.
	 */
	private ArrayList<String> mBleAddress = new ArrayList<String>();

	private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();

	/**
	 * Dispatches on msg.what: small numbers come from the Bluetooth handle, NetInterface constants
	 * come from server replies, and 30001 opens the upgrade dialog; every case runs on the main
	 * thread, so it may touch views directly.
	 */
	private Handler mHandler = new Handler() { // 主要的通信handler

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:// 开锁失败
				Toast.makeText(MainActivity.this, R.string.main_open_fail,
						Toast.LENGTH_SHORT).show();
				break;
			// Cases 5 and 6 find the connection label by the tag show_Lock gave it,
			// "main_lock_connect" plus the page index; for example, with Locking 2 the tag is
			// "main_lock_connect2".
			case 5: {// 改变UI为连接
				TextView main_lock_connect = (TextView) viewpager
						.findViewWithTag("main_lock_connect"
								+ SysApp.getMe().getUserInfo().Locking);
				main_lock_connect.setText(R.string.connect_string);
				lock_num = SysApp.getMe().getLockObjs()
						.get(SysApp.getMe().getUserInfo().Locking).lock_num;
				connect_int = SysApp.getMe().getUserInfo().Locking;
				mConnected = true;

				Show_lock_state(false);

			}
				break;
			case 6: {// 改变UI为断开
				TextView main_lock_connect = (TextView) viewpager
						.findViewWithTag("main_lock_connect"
								+ SysApp.getMe().getUserInfo().Locking);
				main_lock_connect.setText(R.string.no_connect_string);
				lock_num = SysApp.getMe().getLockObjs()
						.get(SysApp.getMe().getUserInfo().Locking).lock_num;
				blelock = true;
				mConnected = false;
				Show_lock_state(true);

			}

				break;

			// Case 8 carries a JSON "sort" index: if it is already the selected lock, the code
			// drops and reopens the Bluetooth link to that lock's MAC; otherwise it only moves the
			// pager.
			case 8: {
				JSONObject recRoot = (JSONObject) msg.obj;
				int sort = 0;
				try {
					// A missing or non-integer "sort" leaves 0, which selects the first page.
					sort = recRoot.getInt("sort");
				} catch (Exception e) {
				}
				// Reconnecting leaves the page as it is, so the break inside this if skips the
				// pager and dot updates below.
				if (SysApp.getMe().getUserInfo().Locking == sort) {
					mDeviceAddress = SysApp.getMe().getLockObjs()
							.get(SysApp.getMe().getUserInfo().Locking).lock_mac;
					lock_num = SysApp.getMe().getLockObjs()
							.get(SysApp.getMe().getUserInfo().Locking).lock_num;
					SysApp.getMe().GetBLEHandle().disconnect();
					SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
					break;
				}
				// setCurrentItem fires onPageSelected, which updates Locking and opens the
				// connection for the new page.
				viewpager.setCurrentItem(sort);
				mPagerAdapter.notifyDataSetChanged();
				// Dots exist only when show_Lock built more than one page, so with a single lock
				// mImages is empty and this block is skipped.
				if (SysApp.getMe().getLockObjs().size() > 1) {
					for (ImageView img : mImages) {
						img.setImageResource(R.mipmap.dots2);
					}
					mImages.get(sort).setImageResource(R.mipmap.dots1);
				}

			}
				break;
			case 10:// 得到锁状态返回
			{
				// Status frame layout: bytes 0-7 are the lock id, 8-11 the safety code, 12 the
				// lock state, 13 the battery percentage; frames shorter than 14 bytes are ignored.
				if (msg.obj != null && ((byte[]) msg.obj).length >= 14) {
					byte[] lock_data = (byte[]) msg.obj;
					// For example, if byte 12 is 0x01, the hex string is "01" and
					// Show_lock_state(false) clears blelock; any other value sets it.
					byte[] b_lock_zt = new byte[] { lock_data[12] };// 锁体状态

					byte[] lockId = new byte[8];// 锁Id
					byte[] lockSafe = new byte[4];// 安全码

					for (int ii = 0; ii < 8; ii++) {
						lockId[ii] = lock_data[ii];
					}

					for (int ii = 0; ii < 4; ii++) {
						lockSafe[ii] = lock_data[ii + 8];
					}
					// lockState is compared with "01" below, so bytes2HexString is expected to
					// give two uppercase-free digits per byte.
					String lockState = mDataProcessUtil.bytes2HexString(b_lock_zt);
					// Byte 13 is used directly as the percentage; for example, 75 shows "75%" and
					// sets secondary progress to 75.
					String lockPower = lock_data[13] + "";
					String lockId_str = mDataProcessUtil.bytes2HexString(lockId);

					lockSafe_str = mDataProcessUtil.bytes2HexString(lockSafe);

					try {
						// Any exception from here to the end of the try, such as a missing tagged
						// view or a bad index into mLockJSONs, is swallowed, and the steps after
						// it are skipped.
						TextView main_lock_energy_num = (TextView) viewpager.findViewWithTag("main_lock_energy_num"
						+ SysApp.getMe().getUserInfo().Locking);
						main_lock_energy_num.setText(lockPower + "%");

						// 保存设备id
						SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).facility_id = lockId_str;

						// The id is stored both on the LockObj and in the cached JSON, and the
						// JSON is written back to config as "Locks", so the id is still there
						// after a restart through Load_local_data.
						ProgressBar progress_horizontal = (ProgressBar) viewpager
								.findViewWithTag("progress_horizontal"
										+ SysApp.getMe().getUserInfo().Locking);
						progress_horizontal
								.setSecondaryProgress(lock_data[13]);
						SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(
								SysApp.getMe().getUserInfo().Locking).put(
								"facility_id", lockId_str);
						SysApp.getMe()
								.getConfig()
								.saveData("Locks",
										SysApp.getMe().getUserInfo().mLockJSONs
												.toString());
					} catch (Exception e) {
					}

					// An unbound lock (jihuo 0) gets an activation order built from its id and
					// safety code and sent with packet type 53; a bound lock only has its open or
					// closed flag updated.
					if(SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).jihuo == 0){
						// The fixed hex string is handed to makeorder in place of the per-lock key
						// used when opening.
						byte[] pdata = mDataProcessUtil.makeorder(lockId, lockSafe, "0810151308107781");
						byte[] value = mDataProcessUtil.makePacket((byte) 53, pdata);
						SysApp.getMe().GetBLEHandle().blesend(value);
					}else{
						if (lockState.equals("01")) {// 车锁状态
							Show_lock_state(false);// 打开
						} else {
							Show_lock_state(true);// 关闭
						}
					}

				}

			}
				break;
			case 31: {// 蓝牙开锁

				// Cases 31, 32 and 35 refresh the battery view and lock flag through Update_Data;
				// only 31 (open) also uploads a record, and only 35 posts the bind request.
				byte[] key_data_op = (byte[]) msg.obj;
				Update_Data(key_data_op, true);
				// post queues Submit_Record after this message, so it reads Locking as it stands
				// when it runs.
				mHandler.post(Submit_Record);

			}
				break;
			case 32: {// 蓝牙关锁

				byte[] key_data_closn = (byte[]) msg.obj;
				Update_Data(key_data_closn, true);

			}
				break;
			case 35: {// 蓝牙激活

				byte[] key_data = (byte[]) msg.obj;
				Update_Data(key_data, true);
				mHandler.post(Submit_activate);

			}
				break;
			// Cases 42 and 43 mirror 31 and 32 for frames that arrive through the network path; as
			// with 31 and 32, only the open case uploads a record.
			case 42: {// 网络远程开锁更新数据

				byte[] lock_data = (byte[]) msg.obj;
				Update_Data(lock_data, false);
				mHandler.post(Submit_Record);

			}

				break;
			case 43: {// 网络远程关锁更新数据

				byte[] lock_data_close = (byte[]) msg.obj;
				Update_Data(lock_data_close, false);

			}

				break;
			case NetInterface.Net_Accout_Login: {// 登录返回
				// A positive result stores the returned user and area fields in memory and in
				// config, together with the account and password that were sent, so the next
				// launch can log in again in onStart.
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				if (result > 0) {
					SysApp.getMe().getUserInfo().user_id = JsonGet.getInt(recRoot,
							"user_id");
					SysApp.getMe().getUserInfo().area_id = JsonGet.getInt(recRoot,
							"area_id");
					SysApp.getMe().getUserInfo().area_type = JsonGet.getInt(
							recRoot, "area_type");
					SysApp.getMe().getUserInfo().area_name = JsonGet.getStr(
							recRoot, "area_name");
					SysApp.getMe().getUserInfo().area_num = JsonGet.getStr(
							recRoot, "area_num");

					SysApp.getMe().getConfig()
							.saveData("user_id", SysApp.getMe().getUserInfo().user_id);
					SysApp.getMe().getConfig()
							.saveData("Account", SysApp.getMe().getUserInfo().Account);
					SysApp.getMe().getConfig()
							.saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);
					SysApp.getMe().getConfig()
							.saveData("area_id", SysApp.getMe().getUserInfo().area_id);
					SysApp.getMe().getConfig()
							.saveData("area_type", SysApp.getMe().getUserInfo().area_type);
					SysApp.getMe().getConfig()
							.saveData("area_name", SysApp.getMe().getUserInfo().area_name);
					SysApp.getMe().getConfig()
							.saveData("area_num", SysApp.getMe().getUserInfo().area_num);
				} else {
					// On failure every stored credential and the lock selection are cleared,
					// config is emptied, and the screen is swapped for LoginActivity, so the next
					// start sees user_id 0.
					ShowError.error(MainActivity.this, result);
					SysApp.getMe().getUserInfo().user_id = 0;
					SysApp.getMe().getUserInfo().area_type = 0;
					SysApp.getMe().getUserInfo().area_id = 0;
					SysApp.getMe().getUserInfo().Locking = 0;
					SysApp.getMe().getUserInfo().Account = "";
					SysApp.getMe().getUserInfo().area_num = "";
					SysApp.getMe().getUserInfo().PassWord = "";
					SysApp.getMe().getUserInfo().area_name = "";
					SysApp.getMe().getConfig().emptydata();
					Intent mainIntent = new Intent(MainActivity.this,
							LoginActivity.class);
					MainActivity.this.startActivity(mainIntent);
					MainActivity.this.finish();

				}

			}
				break;
			case NetInterface.Net_Slok_Bine: {// 设备绑定
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				// A successful bind marks the selected lock as activated in memory and in the
				// cached "Locks" JSON, so show_Lock no longer adds the unbound label after a
				// rebuild.
				if (result > 0) {
					SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).jihuo = 1;
					try {
						SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(
								SysApp.getMe().getUserInfo().Locking).put("jihuo",
								1);
						SysApp.getMe()
								.getConfig()
								.saveData("Locks",
										SysApp.getMe().getUserInfo().mLockJSONs
												.toString());
					} catch (Exception e) {
						
					}
				} else {
					ShowError.error(MainActivity.this, result);
				}

			}
				break;
			// Replaces the whole lock list with the server's "infos" array and rebuilds the pages;
			// unlike Load_local_data, this path does not sort by "degree".
			case NetInterface.Net_Get_Locks: {// 获取设备数据
				JSONObject recRoot = (JSONObject) msg.obj;

				try {
					int result = JsonGet.getInt(recRoot, "result");
					// The break leaves the switch, so a non-positive result changes no stored
					// data.
					if (result <= 0) {
						ShowError.error(MainActivity.this, result);
						break;
					}

					try {
						JSONArray recData = recRoot.getJSONArray("infos");
						// The array is saved before the LockObj list is rebuilt, so a
						// JSONException while building objects still leaves the new array in
						// config.
						SysApp.getMe().getUserInfo().mLockJSONs = recData;
						SysApp.getMe()
								.getConfig()
								.saveData("Locks",
										SysApp.getMe().getUserInfo().mLockJSONs
												.toString());
						// show_Lock must run after the list is refilled because it reads the list
						// size to decide how many pages and dots to make; notifyDataSetChanged
						// then rebuilds every page because getItemPosition returns POSITION_NONE.
						SysApp.getMe().LockObjempty();
						for (int i = 0; i < recData.length(); i++) {

							SysApp.getMe().getLockObjs().add(new LockObj(
									recData.getJSONObject(i)));
						}
						show_Lock();
						mPagerAdapter.notifyDataSetChanged();
						mConnected = false;

						// Running the permission check again reaches Op_Ble, which opens the
						// Bluetooth handle and reads the selected lock's number and MAC from the
						// new list.
						permissions();

					} catch (JSONException e) {

						e.printStackTrace();
					}

				} catch (Exception e) {
					Toast.makeText(MainActivity.this,
							R.string.str_error_data_format, Toast.LENGTH_SHORT)
							.show();
				}

			}
				break;
			// Only failures are reported; a successful upload changes nothing on screen.
			case NetInterface.Net_Submit_Record: {// 上传设备记录
				JSONObject recRoot = (JSONObject) msg.obj;
				int result = JsonGet.getInt(recRoot, "result");
				if (result <= 0) {
					ShowError.error(MainActivity.this, result);
				}

			}

				break;

			// Opens the upgrade dialog; UpdateManager is given mHandler in onCreate.
			case 30001: {

				showNoticeDialog();
			}

				break;

			case NetInterface.Net_Exception_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_network,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_submit,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_io,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(MainActivity.this, R.string.str_error_net_url,
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
	/**
	 * Sends only the user id; the reply arrives as Net_Get_Locks in mHandler.
	 */
	Runnable mGet_lock = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id",
					String.valueOf(SysApp.getMe().getUserInfo().user_id));
			mNetObj.Common(NetInterface.Net_Get_Locks, datas);
		}
	};
	/**
	 * Uploads a record for the selected lock with type fixed at 1; it is posted only from the open
	 * cases 31 and 42.
	 */
	Runnable Submit_Record = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id",
					String.valueOf(SysApp.getMe().getUserInfo().user_id));
			datas.put("lock_id",
					String.valueOf(SysApp.getMe().getLockObjs()
							.get(SysApp.getMe().getUserInfo().Locking).lock_id));
			datas.put("type", String.valueOf(1));
			mNetObj.Common(NetInterface.Net_Submit_Record, datas);
		}
	};

	/**
	 * Asks the server to bind the selected lock to the user; the reply is handled in the
	 * Net_Slok_Bine case, which sets jihuo to 1.
	 */
	Runnable Submit_activate = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id",
					String.valueOf(SysApp.getMe().getUserInfo().user_id));
			datas.put("lock_id",
					String.valueOf(SysApp.getMe().getLockObjs()
							.get(SysApp.getMe().getUserInfo().Locking).lock_id));
			mNetObj.Common(NetInterface.Net_Slok_Bine, datas);
		}
	};


	/* 更新数据 */
	private void Update_Data(byte[] lock_data, boolean if_one) {
		// Uses the same 14-byte layout as case 10 but, unlike it, does not store the lock id or
		// send an activation order.
		if (lock_data == null || lock_data.length < 14) {
			return;
		}
		// Byte 12 decides the flag, as in case 10: "01" clears blelock, anything else sets it.
		byte[] b_lock_zt = new byte[] { lock_data[12] };// 锁体状态
		byte[] lockSafe = new byte[4];
		for (int ii = 0; ii < 4; ii++) {
			lockSafe[ii] = lock_data[ii + 8];
		}
		byte[] lockId = new byte[8];// 锁Id

		for (int ii = 0; ii < 8; ii++) {
			lockId[ii] = lock_data[ii];
		}
		// The safety code is refreshed here too, so a later lock click uses the code from the
		// newest frame.
		String lockPower = lock_data[13] + "";
		lockSafe_str = mDataProcessUtil.bytes2HexString(lockSafe);
		// The views are looked up by the "main_lock_energy_num" and "progress_horizontal" tags
		// plus Locking, which show_Lock assigned per page.
		TextView main_lock_energy_num = (TextView) viewpager.findViewWithTag("main_lock_energy_num"
				+ SysApp.getMe().getUserInfo().Locking);

			main_lock_energy_num.setText(lockPower + "%");

		ProgressBar progress_horizontal = (ProgressBar) viewpager.findViewWithTag("progress_horizontal"
				+ SysApp.getMe().getUserInfo().Locking);
		progress_horizontal.setSecondaryProgress(lock_data[13]);
		// 根据锁体状态更新锁定标记
		if (mDataProcessUtil.bytes2HexString(b_lock_zt).equals("01")) {
			Show_lock_state(false);
		} else {

			Show_lock_state(true);
		}

	}

	/* 记录锁的状态 */
	private void Show_lock_state(boolean if_open) {
		// blelock is the only state this touches; true blocks the open command in ButtonClick,
		// false allows it.
		if (if_open) {
			blelock = true;
		} else {
			blelock = false;
		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById, and mNetObj must exist before onStart's
		// login call uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Registering here lets ExitApplication close this screen along with the others on the
		// double-back exit.
		ExitApplication.getInstance().addActivity(this);

		
		// Every network reply is delivered to mHandler, so the NetInterface is built around it.
		mNetObj = new NetInterface(mHandler);

		WindowManager wm = this.getWindowManager();

		height = wm.getDefaultDisplay().getHeight();

		width = wm.getDefaultDisplay().getWidth();
		// height is reduced by the status bar, while width stays the full display width that the
		// catalog popup width is based on.
		height -= ComUtils.getStatusBarHeight(this);
		viewpager = (ViewPager) findViewById(R.id.main_viewpager);
		mLinearLayout = (LinearLayout) findViewById(R.id.spot_view);
		// A missing or non-numeric stored id becomes 0, which sends the user to LoginActivity and
		// skips the rest of setup, including registering the receiver.
		String userid = SysApp.getMe().getConfig().getData("user_id");
		try {
			SysApp.getMe().getUserInfo().user_id = Integer.parseInt(userid);

		} catch (Exception e) {
			SysApp.getMe().getUserInfo().user_id = 0;
		}
		if (SysApp.getMe().getUserInfo().user_id == 0) {
			Intent mStarti = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(mStarti);
			this.finish();
		} else {
			// 加载数据到本地
			Load_local_data();
			// Load_local_data runs first so that the lock list is filled before permissions()
			// decides whether to open Bluetooth, and before show_Lock builds one page per lock.
			permissions();
			// 设备显示
			show_Lock();

			// 数据和视图关联
			mPagerAdapter = new PagerAdapter() {
				// getCount follows Lock_Views, so show_Lock must have run before the adapter is
				// attached; with no locks there is still one placeholder page.
				@Override
				public int getCount() {

					return Lock_Views.size();
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {

					return view == object;
				}

				@Override
				public Object instantiateItem(ViewGroup container,
						final int position) {
					// The modulo is the identity here because positions never reach getCount; it
					// would wrap only if the adapter reported more pages than views.
					if (Lock_Views.get(position % Lock_Views.size()) != null) {
						container.addView(Lock_Views.get(position
								% Lock_Views.size()));
					}
					return Lock_Views.get(position % Lock_Views.size());
				}

				// POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is
				// needed because show_Lock replaces all view objects.
				@Override
				public int getItemPosition(Object object) {
					return POSITION_NONE;
				}

				// Removes the page by its "Lockview" plus index tag set in show_Lock, not by the
				// object passed in.
				@Override
				public void destroyItem(ViewGroup container, int position,
						Object object) {
					container.removeView(container.findViewWithTag("Lockview"
							+ position));
				}
			};
			viewpager.setAdapter(mPagerAdapter);
			// Swiping changes the selected lock: the old link is dropped, Locking is set to the
			// new position, the connection flags are cleared, and a connection to the new lock's
			// MAC is opened.
			viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// With no locks the pager shows only the placeholder page, so no lock is
					// looked up and no connection is attempted.
					if ((SysApp.getMe().getLockObjs().size() > 0)) {
						lock_num = SysApp.getMe().getLockObjs().get(previous).lock_num;
						if(SysApp.getMe().GetBLEHandle()!=null)
							SysApp.getMe().GetBLEHandle().disconnect();
						// Locking is changed before the MAC is read so that the lookup and every
						// later handler case refer to the new page.
						previous = position;
						SysApp.getMe().getUserInfo().Locking = position;
						mConnected = false;
						blelock = false;
						mBleAddress.clear();
						mBleAddress = new ArrayList<String>();
						mDeviceAddress = SysApp.getMe().getLockObjs()
								.get(SysApp.getMe().getUserInfo().Locking).lock_mac;
						lock_num = SysApp.getMe().getLockObjs()
								.get(SysApp.getMe().getUserInfo().Locking).lock_num;
						// The BLE handle stays null until Op_Ble or onActivityResult opens it, so
						// both disconnect calls are guarded.
						if(SysApp.getMe().GetBLEHandle()!=null){
							SysApp.getMe().GetBLEHandle().disconnect();
							SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
						}
					}

					// Every dot is reset to dots2 and only the selected one is set to dots1; for
					// example, with 3 locks and position 1, only the second dot shows dots1.
					if (SysApp.getMe().getLockObjs().size() > 1) {

						for (ImageView img : mImages) {
							img.setImageResource(R.mipmap.dots2);
						}

						mImages.get(position % Lock_Views.size())
								.setImageResource(R.mipmap.dots1);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// Page 0 matches the Locking value that onDestroy and the broadcast receiver reset to.
			viewpager.setCurrentItem(0);
			/** 监测 BLE */
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {

			}

			// Other screens broadcast "com.obtatra.kuaiyao.update_lock" to make this screen reload
			// the lock list; the receiver is unregistered in onDestroy.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtatra.kuaiyao.update_lock");
			myBroadcastReciver = new MyBroadcastReciver();
			this.registerReceiver(myBroadcastReciver, intentFilter);

			// 检测升级信息
			new Thread(new Runnable() {
				// Runs on a worker thread so the update check does not block the main thread; the
				// lock fetch is posted to mHandler only after checkUpdate returns.
				public void run() {
					UpdateManager updatemanager = new UpdateManager(mHandler,
							MainActivity.this.getApplicationContext());
					updatemanager.checkUpdate();
					mHandler.post(mGet_lock);
				};
			}).start();

		}

	}

	/* 广播接收 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets the selection to the first lock before refetching, because the refreshed list
			// may be shorter than the old index.
			if (intent.getAction().equals("com.obtatra.kuaiyao.update_lock")) {
				SysApp.getMe().getUserInfo().Locking = 0;
				mHandler.post(mGet_lock);
			}
		}

	}

	/* 判断蓝牙状态*/
	private void Op_Ble() {
		// Nothing happens when there are no locks, so no Bluetooth prompt appears for an empty
		// account.
		if (SysApp.getMe().getLockObjs().size() > 0) {

			// If Bluetooth is off or missing, the user is asked to enable it and the handle is
			// opened later in onActivityResult with REQUEST_ENABLE_BT; otherwise it is opened at
			// once with mHandler as its target.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// 未开启蓝牙
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {// 已开启蓝牙
				SysApp.getMe().OpenBLEHandle(mHandler, true);
			}

			// Reads the selected lock's number and MAC even before the handle exists, so
			// mDeviceAddress is ready for the first connect.
			lock_num = SysApp.getMe().getLockObjs()
					.get(SysApp.getMe().getUserInfo().Locking).lock_num;
			mDeviceAddress = SysApp.getMe().getLockObjs()
					.get(SysApp.getMe().getUserInfo().Locking).lock_mac;
		}
	}

	// 加载数据到本地
	private void Load_local_data() {

		// The inner try resets only the ids when a stored number is missing or invalid; the outer
		// catch covers the "Locks" JSON and leaves the lock list as it was if that data cannot be
		// parsed.
		try {
			try {
				SysApp.getMe().getUserInfo().user_id = Integer
						.parseInt(SysApp.getMe().getConfig().getData("user_id"));
				SysApp.getMe().getUserInfo().area_type = Integer
						.parseInt(SysApp.getMe().getConfig().getData("area_type"));
				SysApp.getMe().getUserInfo().area_id = Integer
						.parseInt(SysApp.getMe().getConfig().getData("area_id"));
				SysApp.getMe().getUserInfo().area_name = SysApp.getMe().getConfig().getData("area_name");
				SysApp.getMe().getUserInfo().area_num = SysApp.getMe().getConfig().getData("area_num");
				SysApp.getMe().getUserInfo().Account = SysApp.getMe().getConfig().getData("Account");
				SysApp.getMe().getUserInfo().PassWord = SysApp.getMe().getConfig().getData("PassWord");

			} catch (Exception e) {
				SysApp.getMe().getUserInfo().user_id = 0;
				SysApp.getMe().getUserInfo().area_id = 0;
				SysApp.getMe().getUserInfo().area_type = 0;
			}
			// The cached array is passed with the key "degree" to Encrypt.sortJsonArrayByDate, and
			// the returned array replaces it, so page order follows that result.
			SysApp.getMe().getUserInfo().mLockJSONs = new JSONArray(SysApp.getMe().getConfig()
					.getData("Locks"));
			SysApp.getMe().getUserInfo().mLockJSONs = Encrypt
					.sortJsonArrayByDate(SysApp.getMe().getUserInfo().mLockJSONs,
							"degree");
			// The list is emptied only after the JSON parsed, then refilled with one LockObj per
			// array entry in the sorted order.
			SysApp.getMe().LockObjempty();
			for (int ii = 0; ii < SysApp.getMe().getUserInfo().mLockJSONs.length(); ii++) {
				SysApp.getMe().getLockObjs()
						.add(new LockObj((JSONObject) SysApp.getMe().getUserInfo().mLockJSONs
								.get(ii)));
			}
		} catch (JSONException e) {
		}
	}

	/* 显示设备列表 */
	private void show_Lock() {

		// Rebuilds every page and dot from the current lock list, discarding the old views, so it
		// must be followed by notifyDataSetChanged on the adapter.
		Lock_Views = new ArrayList<View>();
		mInflater = getLayoutInflater();
		mImages = new ArrayList<ImageView>();
		mLinearLayout.removeAllViews();

		// With no locks a single placeholder page tagged "Lockview0" shows the no-lock text; it
		// has no tagged status views, so status updates find nothing on it.
		if (SysApp.getMe().getLockObjs().size() == 0) {
			View Lock = mInflater.inflate(R.layout.layout_main_lock, null);
			Lock.setTag("Lockview0");
			TextView lock_name = (TextView) Lock.findViewById(R.id.lock_name);
			lock_name.setText(R.string.no_lock);
			Lock_Views.add(Lock);
		} else {

			// Each page's status views get tags suffixed with the lock index, such as
			// "main_lock_energy_num3" on page 3, which is how the handler finds them later by
			// Locking.
			for (int i = 0; i < SysApp.getMe().getLockObjs().size(); i++) {

				View Lock = mInflater.inflate(R.layout.layout_main_lock, null);
				Lock.setTag("Lockview" + i);
				TextView lock_name = (TextView) Lock.findViewById(R.id.lock_name);
				// Unbound locks (jihuo 0) get the unbound suffix after their name.
				if (SysApp.getMe().getLockObjs().get(i).jihuo == 0) {
					lock_name.setText(SysApp.getMe().getLockObjs().get(i).lock_name + "(未绑定)");
				} else {
					lock_name.setText(SysApp.getMe().getLockObjs().get(i).lock_name);
				}
				TextView lock_address = (TextView) Lock
						.findViewById(R.id.lock_address);
				lock_address.setText(SysApp.getMe().getLockObjs().get(i).lock_address);
				TextView main_lock_connect = (TextView) Lock
						.findViewById(R.id.main_lock_connect);
				main_lock_connect.setTag("main_lock_connect" + i);
				TextView main_lock_energy_num = (TextView) Lock
						.findViewById(R.id.main_lock_energy_num);
				main_lock_energy_num.setTag("main_lock_energy_num" + i);
				lock_num = SysApp.getMe().getLockObjs().get(i).lock_num;
				ProgressBar progress_horizontal = (ProgressBar) Lock
						.findViewById(R.id.progress_horizontal);
				progress_horizontal.setTag("progress_horizontal" + i);
				Lock_Views.add(Lock);
				// Dots are added only for two or more locks; one lock gets no dot row.
				if (SysApp.getMe().getLockObjs().size() > 1) {
					add_dot(i);
				}
			}

		}

		// add_dot gives every dot dots1, so the non-first dots keep dots1 until a page change
		// resets them to dots2.
		if (SysApp.getMe().getLockObjs().size() > 1) {
			mImages.get(0).setImageResource(R.mipmap.dots1);
		}

	}

	/**
	 * Adds one dot to the indicator row; every dot after the first gets a 20-pixel left margin to
	 * space the row.
	 */
	private void add_dot(int i) {

		ImageView img = new ImageView(MainActivity.this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		if (i == 0) {
			layoutParams.setMargins(0, 0, 0, 0);

		} else {
			layoutParams.setMargins(20, 0, 0, 0);

		}
		img.setLayoutParams(layoutParams);

		img.setImageResource(R.mipmap.dots1);
		mImages.add(img);
		mLinearLayout.addView(img);

	}

	/* 按钮事件 */
	public void ButtonClick(final View v) {

		// Buttons set this method as their click handler; the lock list size is checked before any
		// case that indexes it.
		switch (v.getId()) {

		// Opens the side catalog as a focusable popup about 85 percent of the screen wide and dims
		// the window behind it until it is dismissed.
		case R.id.catalogue_layou:
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.layout_main_catalog, null);
			TextView account_number = (TextView) contentView
					.findViewById(R.id.account_number);
			account_number.setText(SysApp.getMe().getUserInfo().Account);
			// Integer division comes first: for a 1080-pixel width, 1080 / 100 is 10, times 85
			// gives 850 pixels.
			popupWindow = new PopupWindow(contentView, width / 100 * 85,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.setAnimationStyle(R.style.AnimationFade);
			popupWindow.setTouchable(true);

			popupWindow
					.setBackgroundDrawable(getResources().getDrawable(
							R.mipmap.lucency));

			// Dismissal restores full window alpha so the dimming from backgroundAlpha(0.8f) does
			// not stay.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					popupWindow.dismiss();
					backgroundAlpha(1f);
				}
			});
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			backgroundAlpha(0.8f);
			break;
		// The navigation cases start the screen first and then close the catalog popup if it is
		// showing.
		case R.id.go_Locks:
			Intent intent_locks = new Intent(MainActivity.this,
					LocksActivity.class);
			startActivityForResult(intent_locks, 1);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				backgroundAlpha(1f);
			}
			break;

		case R.id.go_News:
			Intent intent_news = new Intent(MainActivity.this,
					NewsActivity.class);
			startActivityForResult(intent_news, 1);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				backgroundAlpha(1f);
			}
			break;

		case R.id.go_Setting:
			Intent intent_setting = new Intent(MainActivity.this,
					SettingActivity.class);
			startActivityForResult(intent_setting, 1);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				backgroundAlpha(1f);
			}
			break;

		case R.id.click_lock:
			// Sends an open command only when connected, blelock is false, and both the safety
			// code and the stored facility id are known; if the id or code is missing it calls
			// Get_lockId instead.
			if ((SysApp.getMe().getLockObjs().size() > 0)) {
				if (mConnected == true) {// 判断蓝牙是否连接
					if (blelock == false) {// 判断锁的状态

						if (lockSafe_str.length() > 0
								&& SysApp.getMe().getLockObjs()
										.get(SysApp.getMe().getUserInfo().Locking).facility_id
										.length() > 0) {

							// The facility id saved by case 10 as hex is turned back into bytes,
							// and together with the last safety code and the lock's key it forms
							// the order sent as packet type 49.
							byte[] lockId = BleDateUtils.hexStr2Bytes(SysApp
									.getMe().getLockObjs()
									.get(SysApp.getMe().getUserInfo().Locking).facility_id);
							byte[] lockSafe = BleDateUtils
									.hexStr2Bytes(lockSafe_str);

							byte[] pdata = mDataProcessUtil.makeorder(lockId,
									lockSafe, SysApp.getMe().getLockObjs()
											.get(SysApp.getMe().getUserInfo().Locking).key);

							byte value[] = mDataProcessUtil.makePacket((byte) 49, pdata);

							SysApp.getMe().GetBLEHandle().blesend(value);

						} else {
							SysApp.getMe().GetBLEHandle().Get_lockId();
						}

					} 
				}else{
					// When not connected, a retry happens only for a single-lock account; with
					// several locks, choosing a page is what opens the link.
					if(SysApp.getMe().getLockObjs().size()==1){
						SysApp.getMe().GetBLEHandle().disconnect();
						mDeviceAddress = SysApp.getMe().getLockObjs()
								.get(0).lock_mac;
						SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
					}
				}
			}
			break;
		case R.id.lock_record:
			if ((SysApp.getMe().getLockObjs().size() > 0)) {
				Intent intent_record = new Intent(MainActivity.this,
						RecordActivity.class);
				intent_record.putExtra("lock_id", SysApp.getMe().getLockObjs()
						.get(SysApp.getMe().getUserInfo().Locking).lock_id + "");
				intent_record.putExtra("lock_name", SysApp.getMe()
						.getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_name);
				startActivityForResult(intent_record, 1);
			}

			break;
		case R.id.lock_data:
			if ((SysApp.getMe().getLockObjs().size() > 0)) {
				Intent intent_record = new Intent(MainActivity.this,
						VillageLocksActivity.class);
				intent_record.putExtra("lock_id", SysApp.getMe().getLockObjs()
						.get(SysApp.getMe().getUserInfo().Locking).lock_id + "");
				intent_record.putExtra("lock_name", SysApp.getMe()
						.getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_name);
				startActivityForResult(intent_record, 1);
			}

			break;

		// Falls through, so the purview button behaves exactly like the area management entry.
		case R.id.lock_purview:

		case R.id.go_AreaManage:

			// Area types 2 and 3 open AreaManageActivity, type 4 opens VillageActivity, and any
			// other value only shows the no-permission toast.
			switch (SysApp.getMe().getUserInfo().area_type) {
			case 2:
				Intent intent_area = new Intent(MainActivity.this,
						AreaManageActivity.class);
				startActivityForResult(intent_area, 1);
				break;
			case 3:
				Intent intent_town = new Intent(MainActivity.this,
						AreaManageActivity.class);
				startActivityForResult(intent_town, 1);

				break;
			case 4:
				Intent intent_village = new Intent(MainActivity.this,
						VillageActivity.class);
				startActivityForResult(intent_village, 1);

				break;
			default:
				Toast.makeText(this, R.string.not_managePermissions,
						Toast.LENGTH_SHORT).show();
				break;

			}
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				backgroundAlpha(1f);
			}
			break;

		default:
			break;

		}
	}

	/**
	 * Changes the alpha of the whole activity window: 0.8 while the catalog popup is open, 1 to
	 * restore it.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().setAttributes(lp);
	}

	/**
	 * Logs in again with the stored credentials on every start, so a rejected login sends the user
	 * back to LoginActivity from the Net_Accout_Login case.
	 */
	protected void onStart() {
		super.onStart();
		if (SysApp.getMe().getUserInfo().Account.length() > 0
				&& SysApp.getMe().getUserInfo().PassWord.length() > 0) {

			mNetObj.Login(SysApp.getMe().getUserInfo().Account,
					SysApp.getMe().getUserInfo().PassWord);

		}
		// isResume is set by onPause, so returning to this screen reruns the permission check and
		// thus Op_Ble.
		if (isResume) {
			permissions();
		}
	};

	/**
	 * Marks that the screen has been paused, so the next onStart rechecks permissions.
	 */
	protected void onPause() {
		isResume = true;
		super.onPause();

	}

	/**
	 * Drops the Bluetooth link when the screen is hidden; isStop tells onResume to attach again.
	 */
	protected void onStop() {
		isStop = true;
		if (PERMISSIONS.equals(PERMISSIONS0)) {
			if (SysApp.getMe().GetBLEHandle() != null) {
				SysApp.getMe().GetBLEHandle().disconnect();
			}
		}

		super.onStop();

	}

	/**
	 * After a stop, either asks again for Bluetooth with CSREQUEST_ENABLE_BT or points the
	 * existing handle's messages back at this handler.
	 */
	protected void onResume() {
		super.onResume();
		isResume = true;
		// The array comparison is by reference and is true once permissions() has assigned
		// PERMISSIONS0.
		if (PERMISSIONS.equals(PERMISSIONS0)) {
			if (isStop) {

				isStop = false;
				// 未开启蓝牙
				if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, CSREQUEST_ENABLE_BT);
				} else {// 已开启蓝牙
					SysApp.getMe().GetBLEHandle().sethandler(mHandler, true);
				}
			}
		}
	}

	/**
	 * Resets the selection so a new instance starts on the first lock; the receiver is null when
	 * onCreate went to LoginActivity, hence the null check.
	 */
	protected void onDestroy() {
		SysApp.getMe().getUserInfo().Locking = 0;
		if (myBroadcastReciver != null) {
			unregisterReceiver(myBroadcastReciver);
		}
		super.onDestroy();

	}

	// 权限检测
	private void permissions() {
		isRequireCheck = true;
		if (isRequireCheck) {
			// An empty lock list and a non-empty one both end with PERMISSIONS set to
			// PERMISSIONS0, because the loop sets if_ble as soon as there is one lock.
			if (SysApp.getMe().getLockObjs().size() == 0) {
				PERMISSIONS = PERMISSIONS0;
			} else {
				boolean if_ble = false;
				for (int i = 0; SysApp.getMe().getLockObjs().size() > i; i++) {
					if_ble = true;
				}
				if (if_ble) {
					PERMISSIONS = PERMISSIONS0;
				}
			}
			// On API 23 and later, only permissions not yet granted are requested, and Op_Ble
			// waits for onRequestPermissionsResult; when nothing is missing, or on older versions,
			// Op_Ble runs at once.
			if (Build.VERSION.SDK_INT >= 23) {

				mPermissionsChecker = new PermissionsChecker(this);
				String[] mPERMISSIONS = mPermissionsChecker
						.judgePermissions(PERMISSIONS);
				// An empty result from judgePermissions means every listed permission is already
				// granted.
				if (mPERMISSIONS.length != 0) {
					ActivityCompat.requestPermissions(this, mPERMISSIONS,
							PERMISSION_REQUEST_CODE);
				} else {
					if (PERMISSIONS.equals(PERMISSIONS0)) {
						Op_Ble();
					}
				}
			} else {
				if (PERMISSIONS.equals(PERMISSIONS0)) {
					Op_Ble();
				}
			}

		} else {
			isRequireCheck = true;
		}
	}

	/**
	 * 对权限申请后的回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Bluetooth opens only when every requested permission was granted; one denial means
		// Op_Ble does not run until the next permission check.
		switch (requestCode) {
		// 权限申请回调
		case PERMISSION_REQUEST_CODE:
			isRequireCheck = true;
			if (verifyPermissions(grantResults)) {
				if (PERMISSIONS.equals(PERMISSIONS0)) {
					Op_Ble();
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/**
	 * 检测是否说有的权限
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		// 至少有一个结果且全部已授权
		if (grantResults.length >= 1) {
			// Returns false for an empty result array and for any entry that is not
			// PERMISSION_GRANTED; for example, {GRANTED, DENIED} gives false.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {

					return false;
				}
			}
		} else {

			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 蓝牙开启返回
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			// The first enable prompt creates the BLE handle; the CSREQUEST_ENABLE_BT prompt
			// reuses an existing handle and creates one only if none exists.
			SysApp.getMe().OpenBLEHandle(mHandler, true);
			Toast.makeText(this, R.string.ble_open_str, Toast.LENGTH_SHORT).show();
		}
		if (requestCode == CSREQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				if (SysApp.getMe().GetBLEHandle() != null) {
					SysApp.getMe().GetBLEHandle().sethandler(mHandler, true);
				} else {
					SysApp.getMe().OpenBLEHandle(mHandler, true);
				}
			}
		} else {
			// Every result except CSREQUEST_ENABLE_BT clears isResume, including the first
			// Bluetooth prompt and returns from screens started with code 1.
			isResume = false;
		}
	}

	/* 显示升级提示对话框 */
	private void showNoticeDialog() {
		// Offers to download the new version now, which starts AppUpgradeService with the stored
		// download URL, or to postpone it, which only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(MainActivity.this,
								AppUpgradeService.class);
						intent.putExtra("downloadUrl",
								SysApp.getMe().getUserInfo().downloadUrl);
						startService(intent);
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press event of the back key counts, so holding the key down does not
		// trigger the exit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitBy2Click();
		}
		// Returning false for every key, back included, reports the event as not handled.
		return false;
	}

	/* 两次返回键退出 */
	private void exitBy2Click() {
		// The first press shows a toast and opens a 2-second window; a second press inside it
		// stops any Bluetooth scan and closes all registered activities.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getResources().getString(R.string.quit_app),
					Toast.LENGTH_SHORT).show();
			// The Timer resets isExit on its own thread after 2000 ms, which ends the window for a
			// second press.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			// The BLE handle may never have been opened, for example when the user has no locks,
			// so the scan stop is guarded.
			if (SysApp.getMe().GetBLEHandle() != null) {
				SysApp.getMe().GetBLEHandle().scanLeDevice(false);
			}
			ExitApplication.getInstance().exit();
		}
	}
}

/*
 * Exercises MainActivity and the screens and services it reaches. It covers lock pages built from
 * the server or from saved JSON, and logout when a saved password is refused. It also covers
 * connecting to, opening and binding locks, and cleanup of the BLE service. The remaining tests
 * cover routing by area type, the menu, logout and the update download. Most tests begin with
 * openMain, which signs in user 4 and waits until both of that user's locks are loaded and the BLE
 * handle exists. Views on each lock page carry tags that end in the page index, such as
 * main_lock_energy_num0.
 */
package com.obtatra.kuaiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatra.kuaiyao.activity.ActivationActivity;
import com.obtatra.kuaiyao.activity.NewsActivity;
import com.obtatra.kuaiyao.activity.SettingActivity;
import com.obtatra.kuaiyao.areamanage.AreaManageActivity;
import com.obtatra.kuaiyao.areamanage.VillageActivity;
import com.obtatra.kuaiyao.bluetooth.BLEHandleService;
import com.obtatra.kuaiyao.bluetooth.BluetoothLeService;
import com.obtatra.kuaiyao.update.AppUpgradeService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.LockStub;

public class MainActivityTest extends AppCase {
	/**
	 * Address of the lock shown on page 0 in the connect and open tests.
	 */
	static final String LOCK1_MAC = "C8:FD:19:3A:10:01";
	/**
	 * Address of the unbound lock in the main-screen binding test; it differs from the one the
	 * activation test advertises.
	 */
	static final String DEFAULT_MAC = "DE:EE:DF:8F:53:81";

	private MainActivity main;

	/** The main screen of user 4, with both locks loaded and the BLE service bound. */
	private void openMain() throws Exception {
		signIn("13800000004");
		main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		// Both conditions are needed, because lock pages and BLE commands each depend on state
		// that is set after the screen opens.
		Host.waitFor(() -> SysApp.getMe().getLockObjs().size() == 2 && SysApp.getMe().GetBLEHandle() != null);
	}

	/** The main screen connected to this lock, its battery shown. */
	private void connect(LockStub lock) throws Exception {
		openMain();
		lock.advertise();
		// Waiting for the battery text rather than the connection label makes sure the lock's
		// status reply was handled, not just that the link opened.
		Host.waitFor(() -> "80%".equals(pageText("main_lock_energy_num0")));
	}

	private String lockName(int page) {
		// Pages are found by the tag Lockview plus their index, so this works only for pages the
		// pager has already created.
		return ((TextView) ((ViewPager) main.findViewById(R.id.main_viewpager)).findViewWithTag("Lockview" + page).findViewById(R.id.lock_name)).getText().toString();
	}

	private String pageText(String tag) {
		return ((TextView) ((ViewPager) main.findViewById(R.id.main_viewpager)).findViewWithTag(tag)).getText().toString();
	}

	private Activity menu(int id) throws Exception {
		main.findViewById(R.id.catalogue_layou).performClick();
		// The catalogue button opens a popup menu; the item is clicked through the latest popup
		// window, and Host.next returns the activity the main screen started.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		return Host.next(main);
	}

	@Test
	public void loggedOutUserLandsOnLogin() throws Exception {
		Activity shown = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		// With no signed-in user, the main screen finishes at once and starts LoginActivity.
		assertTrue(shown.isFinishing());
		assertTrue(Host.next(shown) instanceof LoginActivity);
	}

	@Test
	public void listsLocksFromServerOnePageEach() throws Exception {
		openMain();
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		Host.waitFor(() -> pager.findViewWithTag("Lockview1") != null);
		assertEquals("3栋单元门", lockName(0));
		// An unbound lock shows its name followed by the unbound suffix.
		assertEquals("3栋车库门(未绑定)", lockName(1));
		// One indicator dot is added for each lock page.
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.spot_view)).getChildCount());
	}

	@Test
	public void savedLocksAreSortedByDegreeWhileServerIsAway() throws Exception {
		signIn("13800000004");
		// Lock B is saved first but has the higher degree, and only A has jihuo set. Stopping the
		// server makes the screen use this saved list.
		SysApp.getMe().getConfig().saveData("Locks",
				"[{\"lock_id\":2,\"lock_name\":\"B\",\"degree\":5},{\"lock_id\":1,\"lock_name\":\"A\",\"degree\":3,\"jihuo\":1}]");
		server.stop();
		main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		// Sorting by ascending degree puts A (3) before B (5), and B, lacking jihuo, gets the
		// unbound suffix.
		assertEquals(1, SysApp.getMe().getLockObjs().get(0).lock_id);
		assertEquals("A", lockName(0));
		assertEquals("B(未绑定)", lockName(1));
	}

	@Test
	public void refusedSavedLoginLogsOut() throws Exception {
		signIn("13800000004");
		// The server rejects this password, so the automatic login fails, the saved user id is
		// cleared and the login screen returns.
		SysApp.getMe().getConfig().saveData("PassWord", "0000");
		main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.waitFor(main::isFinishing);
		assertTrue(Host.next(main) instanceof LoginActivity);
		assertEquals("", SysApp.getMe().getConfig().getData("user_id"));
	}

	@Test
	public void connectsShowsBatteryAndOpens() throws Exception {
		LockStub lock = new LockStub(LOCK1_MAC, "0102030405060708", "0A0B0C0D", "1A2B3C4D5E6F7081", true);
		connect(lock);
		assertEquals("已连接", pageText("main_lock_connect0"));
		// Connecting records the lock id the device reported on the page 0 lock object.
		assertEquals("0102030405060708", SysApp.getMe().getLockObjs().get(0).facility_id);
		// Counting records before the click lets the test check that exactly one open record is
		// added, with user 4 on it.
		int records = count("records");
		main.findViewById(R.id.click_lock).performClick();
		Host.waitFor(() -> lock.opened == 1);
		Host.waitFor(() -> records + 1 == count("records"));
		assertEquals(4, server.data.getJSONArray("records").getJSONObject(records).getInt("user_id"));
	}

	@Test
	public void bleServiceLetsGoOfReceiverBindingAndScanOnDestroy() throws Exception {
		// The service is created directly rather than bound, so destroy is tested against exactly
		// what create and sethandler set up.
		ServiceController<BLEHandleService> service = Robolectric.buildService(BLEHandleService.class).create();
		List<Integer> messages = new ArrayList<Integer>();
		service.get().sethandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		}, false);
		service.destroy();
		// A connected broadcast sent after destroy must not reach the handler, which shows the
		// receiver was unregistered.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTED), BluetoothLeService.PERMISSION);
		// Forty idle seconds let any delayed main-looper tasks run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(messages.isEmpty());
		// No LE scan callback may remain, and exactly one service connection must have been
		// unbound.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void wrongKeyIsRefused() throws Exception {
		// Same lock id and security code as the open test but a different key, so the open is
		// refused and no record is written.
		LockStub lock = new LockStub(LOCK1_MAC, "0102030405060708", "0A0B0C0D", "00000000000000FF", true);
		connect(lock);
		int records = count("records");
		main.findViewById(R.id.click_lock).performClick();
		Host.waitFor(() -> "开锁失败".equals(toast()));
		assertEquals(0, lock.opened);
		assertEquals(records, count("records"));
	}

	@Test
	public void bindsUnboundLockFromMainScreen() throws Exception {
		LockStub lock = new LockStub(DEFAULT_MAC, "1112131415161718", "2A2B2C2D", "9F8E7D6C5B4A3928", false);
		openMain();
		((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(1);
		// Turning to page 1, the unbound lock, makes the screen bind it by itself: the server
		// row's jihuo becomes 1, the lock reports activation, and the app's copy follows.
		Host.waitFor(() -> row("locks", "lock_id", 2).optInt("jihuo") == 1);
		assertTrue(lock.activated);
		Host.waitFor(() -> SysApp.getMe().getLockObjs().get(1).jihuo == 1);
	}

	@Test
	public void activationBindsFoundLockAndMainReloads() throws Exception {
		LockStub lock = new LockStub("C8:FD:19:3A:10:02", "1112131415161718", "2A2B2C2D", "9F8E7D6C5B4A3928", false);
		openMain();
		// The position arrives as a string and selects the page of the lock to bind.
		Intent intent = new Intent().putExtra("position", "1");
		ActivationActivity activation = Host.open(ActivationActivity.class, intent);
		lock.advertise();
		// Activation finishes once the advertised lock is bound; the server stores its address,
		// and the main screen later reloads it into the lock list.
		Host.waitFor(activation::isFinishing);
		assertEquals("绑定成功", toast());
		assertEquals("C8:FD:19:3A:10:02", row("locks", "lock_id", 2).getString("lock_mac"));
		Host.waitFor(() -> "C8:FD:19:3A:10:02".equals(SysApp.getMe().getLockObjs().get(1).lock_mac));
	}

	@Test
	public void areaManagementFollowsAreaType() throws Exception {
		openMain();
		// area_type is set directly on the user info: 2 opens AreaManageActivity, 4 opens
		// VillageActivity, and 0 shows a no-permission toast without starting anything.
		SysApp.getMe().getUserInfo().area_type = 2;
		main.findViewById(R.id.lock_purview).performClick();
		assertTrue(Host.next(main) instanceof AreaManageActivity);
		SysApp.getMe().getUserInfo().area_type = 4;
		main.findViewById(R.id.lock_purview).performClick();
		assertTrue(Host.next(main) instanceof VillageActivity);
		SysApp.getMe().getUserInfo().area_type = 0;
		main.findViewById(R.id.lock_purview).performClick();
		assertEquals("您没有管理权限", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void newsScreenShowsTitleAndReturns() throws Exception {
		openMain();
		Activity news = menu(R.id.go_News);
		assertTrue(news instanceof NewsActivity);
		// The news screen shows its title in the shared header view.
		assertEquals("消息", ((TextView) news.findViewById(R.id.layout_name)).getText().toString());
		news.findViewById(R.id.return_bt).performClick();
		assertTrue(news.isFinishing());
	}

	@Test
	public void logsOutAfterConfirming() throws Exception {
		openMain();
		SettingActivity setting = (SettingActivity) menu(R.id.go_Setting);
		setting.findViewById(R.id.logout_bt).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels, so the settings screen stays open and nothing is cleared.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets posted work finish before the state is checked.
		Host.run();
		assertFalse(setting.isFinishing());
		setting.findViewById(R.id.logout_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		assertTrue(setting.isFinishing());
		assertTrue(Host.next(setting) instanceof LoginActivity);
		// Logout clears both the saved user id and the in-memory user.
		assertEquals("", SysApp.getMe().getConfig().getData("user_id"));
		assertEquals(0, SysApp.getMe().getUserInfo().user_id);
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		openMain();
		// The version check run during openMain found a newer server version, so the update dialog
		// is already showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		Intent download;
		// Other services may start first, so started services are drained until the upgrade
		// service turns up.
		do {
			download = shadowOf(main).getNextStartedService();
		} while (!AppUpgradeService.class.getName().equals(download.getComponent().getClassName()));
		assertEquals("https://api.lockservice.example/update.apk", download.getStringExtra("downloadUrl"));
		// Builds the service with the captured intent and start id 1, so its real download,
		// installer launch and stopSelf all run.
		AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class, download).create().startCommand(0, 1).get();
		File apk = new File(service.getExternalFilesDir(null), "update.apk");
		Host.waitFor(apk::exists);
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// The installer intent points at the downloaded file with the package-archive type.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("placeholder"));
	}

	@Test
	public void installedVersionShowsNoDialog() throws Exception {
		// With the server reporting version 1, the check finds nothing newer and no dialog is
		// created.
		server.data.getJSONObject("version").put("version_code", 1);
		openMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

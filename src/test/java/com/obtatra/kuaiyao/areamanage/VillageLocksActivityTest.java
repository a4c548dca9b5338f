/*
 * Tests the screen of lock 1 as the user signed in with 13800000003: its user list and its
 * newest-first record list, removing a user after confirming a dialog, deleting the lock, and
 * adding a user through the add screen. Each change is checked against the server's tables or by
 * the list reloading to the new count.
 */
package com.obtatra.kuaiyao.areamanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.lock.AddLockUserActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

public class VillageLocksActivityTest extends AppCase {

	private VillageLocksActivity lock;
	private ListView users;

	private void openLock() throws Exception {
		signIn("13800000003");
		lock = Host.open(VillageLocksActivity.class, new Intent().putExtra("lock_id", "1").putExtra("lock_name", "3栋单元门"));
		users = lock.findViewById(R.id.mansger_listview);
		Host.waitFor(() -> users.getAdapter().getCount() == 2);
	}

	@Test
	public void showsUsersAndRecordsAndDeletesUserAndLock() throws Exception {
		openLock();
		ListView records = lock.findViewById(R.id.record_listview);
		Host.waitFor(() -> records.getAdapter().getCount() == 2);
		View newest = records.getAdapter().getView(0, null, records);
		assertEquals("管理员（楼栋管理员）", text(newest, R.id.operator_name));
		// The expected time is formatted in the JVM's default zone with the same pattern, so the
		// check does not depend on where the test runs.
		assertEquals(new SimpleDateFormat("yy-MM-dd HH:mm").format(new Date(1765003600000L)), text(newest, R.id.operator_time));
		View user = users.getAdapter().getView(1, null, users);
		assertEquals("删除", text(user, R.id.town_area));
		user.performClick();
		// The row tap only opens a confirm dialog; the user is removed after its positive button
		// is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> users.getAdapter().getCount() == 1);
		assertNull(row("lock_users", "associate_id", 3));
		lock.findViewById(R.id.operation_bt).performClick();
		Host.waitFor(lock::isFinishing);
		assertEquals(1, shadowOf(lock).getResultCode());
		assertNull(row("locks", "lock_id", 1));
	}

	@Test
	public void addsUserToLock() throws Exception {
		openLock();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.Add_manager).getVisibility());
		lock.findViewById(R.id.Add_manager).performClick();
		AddLockUserActivity add = (AddLockUserActivity) Host.next(lock);
		type(add, R.id.manager_name, "孙丽");
		type(add, R.id.manager_post, "住户");
		submit(add, R.id.manager_phone, "13800000010");
		returnTo(lock, add);
		Host.waitFor(() -> users.getAdapter().getCount() == 3);
	}
}

/*
 * Covers the village screen for two users. The user signed in with 13800000002 opens village 3
 * through its extras, sees its managers and its two locks with creator and user count, opens a
 * lock's screen and deletes the village. The user signed in with 13800000003 opens the screen with
 * no extras, sees no creator line and adds a lock.
 */
package com.obtatra.kuaiyao.areamanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.lock.AddLockActivity;

import org.junit.Test;

import stubs.Host;

public class VillageActivityTest extends AppCase {

	@Test
	public void townSeesManagersAndLockCreatorsAndDeletesVillage() throws Exception {
		signIn("13800000002");
		VillageActivity village = Host.open(VillageActivity.class, new Intent().putExtra("area_id", "3").putExtra("area_name", "幸福小区3栋"));
		ListView managers = village.findViewById(R.id.mansger_listview);
		GridView locks = village.findViewById(R.id.area_gridview);
		Host.waitFor(() -> locks.getAdapter().getCount() == 2);
		assertEquals("2", text(managers.getAdapter().getView(0, null, managers), R.id.town_area));
		village.findViewById(R.id.checkvillage_str).performClick();
		assertEquals(View.GONE, village.findViewById(R.id.manager_layout).getVisibility());
		View lock = locks.getAdapter().getView(0, null, locks);
		assertEquals("3栋单元门", text(lock, R.id.lock_name));
		assertEquals("创建人：赵敏", text(lock, R.id.reator_name));
		assertEquals("使用人数：2", text(lock, R.id.manager_num));
		lock.performClick();
		assertTrue(Host.next(village) instanceof VillageLocksActivity);
		village.findViewById(R.id.operation_bt).performClick();
		Host.waitFor(village::isFinishing);
		assertNull(row("areas", "area_id", 3));
	}

	@Test
	public void buildingManagerAddsLock() throws Exception {
		signIn("13800000003");
		// With no area extras the screen still finds its area: the two locks load, and the added
		// lock lands in area 3, the same village the first test opens by id.
		VillageActivity village = Host.open(VillageActivity.class, new Intent());
		GridView locks = village.findViewById(R.id.area_gridview);
		Host.waitFor(() -> locks.getAdapter().getCount() == 2);
		assertEquals(View.GONE, locks.getAdapter().getView(0, null, locks).findViewById(R.id.reator_name).getVisibility());
		village.findViewById(R.id.operation_bt).performClick();
		village.findViewById(R.id.Add_key).performClick();
		AddLockActivity add = (AddLockActivity) Host.next(village);
		type(add, R.id.lock_name, "3栋后门");
		submit(add, R.id.manager_post, "北侧");
		assertEquals(3, row("locks", "lock_name", "3栋后门").getInt("area_id"));
		returnTo(village, add);
		Host.waitFor(() -> locks.getAdapter().getCount() == 3);
		// Three areas remain, so the operation_bt tap above did not delete the village for this
		// user.
		assertEquals(3, count("areas"));
	}
}

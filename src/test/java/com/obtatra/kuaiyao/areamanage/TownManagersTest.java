/*
 * Opens the screen of town 2 as the user signed in with 13800000001 and checks its manager list
 * and village grid, which the screen switches between. It also checks that deleting the town
 * finishes the screen with result code 1 and removes the area row on the server. A manager added
 * through the add screen appears in the list once the screen is returned to.
 */
package com.obtatra.kuaiyao.areamanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;

import org.junit.Test;

import stubs.Host;

public class TownManagersTest extends AppCase {

	private TownManagers openTown() throws Exception {
		signIn("13800000001");
		return Host.open(TownManagers.class, new Intent().putExtra("area_id", "2").putExtra("area_name", "东湖镇"));
	}

	@Test
	public void showsManagersAndVillagesAndDeletesTown() throws Exception {
		TownManagers town = openTown();
		ListView managers = town.findViewById(R.id.mansger_listview);
		GridView villages = town.findViewById(R.id.area_gridview);
		// Both lists fill from separate requests, so the wait covers both.
		Host.waitFor(() -> managers.getAdapter().getCount() == 1 && villages.getAdapter().getCount() == 1);
		View manager = managers.getAdapter().getView(0, null, managers);
		assertEquals("李明", text(manager, R.id.town_name));
		assertEquals("东湖镇", text(manager, R.id.town_area));
		assertEquals("幸福小区3栋", text(villages.getAdapter().getView(0, null, villages), R.id.area_name));
		town.findViewById(R.id.checkvillage_str).performClick();
		assertEquals(View.GONE, town.findViewById(R.id.manager_layout).getVisibility());
		assertEquals(View.VISIBLE, town.findViewById(R.id.view2).getVisibility());
		town.findViewById(R.id.area_numstr).performClick();
		assertEquals(View.VISIBLE, town.findViewById(R.id.manager_layout).getVisibility());
		town.findViewById(R.id.operation_bt).performClick();
		Host.waitFor(town::isFinishing);
		assertEquals(1, shadowOf(town).getResultCode());
		assertNull(row("areas", "area_id", 2));
	}

	@Test
	public void addedManagerShows() throws Exception {
		TownManagers town = openTown();
		ListView managers = town.findViewById(R.id.mansger_listview);
		Host.waitFor(() -> managers.getAdapter().getCount() == 1);
		town.findViewById(R.id.Add_manager).performClick();
		AddTownManager add = (AddTownManager) Host.next(town);
		assertEquals("添加镇管理员", text(add, R.id.layout_name));
		type(add, R.id.manager_name, "周洁");
		type(add, R.id.manager_post, "副镇长");
		type(add, R.id.manager_phone, "  ");
		// The new user row is found under 13800000009, so the spaces in the typed number are
		// dropped before it is sent; the post field ends up in that user's bei column.
		submit(add, R.id.manager_phone, "138 0000 0009");
		assertEquals("副镇长", row("users", "phone", "13800000009").getString("bei"));
		returnTo(town, add);
		Host.waitFor(() -> managers.getAdapter().getCount() == 2);
	}
}

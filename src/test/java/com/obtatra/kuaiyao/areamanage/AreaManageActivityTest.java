/*
 * Signed in as the user whose grid lists one town, checks that adding a town through the add
 * screen stores it on the server with area_type 3. After returning, the grid grows to two, and
 * tapping a town opens its TownManagers screen.
 */
package com.obtatra.kuaiyao.areamanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;

import org.junit.Test;

import stubs.Host;

public class AreaManageActivityTest extends AppCase {

	@Test
	public void districtAddsTownAndGridReloads() throws Exception {
		signIn("13800000001");
		AreaManageActivity areas = Host.open(AreaManageActivity.class, null);
		GridView grid = areas.findViewById(R.id.area_gridview);
		// The grid fills only once its request answers, so the test polls.
		Host.waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("管辖镇：1个", text(areas, R.id.area_num));
		assertEquals("东湖镇", text(grid.getAdapter().getView(0, null, grid), R.id.area_name));
		areas.findViewById(R.id.Add_Area).performClick();
		AddTownActivity add = (AddTownActivity) Host.next(areas);
		assertEquals("添加镇", text(add, R.id.layout_name));
		type(add, R.id.area_name, "西湖镇");
		submit(add, R.id.area_address, "西湖路2号");
		assertEquals(3, row("areas", "area_name", "西湖镇").getInt("area_type"));
		returnTo(areas, add);
		Host.waitFor(() -> grid.getAdapter().getCount() == 2);
		grid.getAdapter().getView(0, null, grid).performClick();
		assertTrue(Host.next(areas) instanceof TownManagers);
	}
}

package com.obtatra.kuaiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;

import stubs.Host;
import stubs.LockStub;

public class MainActivityTest extends AppCase {

	@Test
	public void loggedOutUserLandsOnLogin() throws Exception {
		Activity main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectsShowsBatteryAndOpens() throws Exception {
		signIn("13800000004");
		LockStub lock = new LockStub("C8:FD:19:3A:10:01", "0102030405060708", "0A0B0C0D", "1A2B3C4D5E6F7081", true);
		MainActivity main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.waitFor(() -> SysApp.getMe().getLockObjs().size() == 2 && SysApp.getMe().GetBLEHandle() != null);
		lock.advertise();
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		Host.waitFor(() -> "80%".equals(((TextView) pager.findViewWithTag("main_lock_energy_num0")).getText().toString()));
		assertEquals("已连接", ((TextView) pager.findViewWithTag("main_lock_connect0")).getText().toString());
		int records = count("records");
		main.findViewById(R.id.click_lock).performClick();
		Host.waitFor(() -> records + 1 == count0("records"));
		assertEquals(1, lock.opened);
	}

	private int count0(String t) {
		try { return count(t); } catch (Exception e) { return -1; }
	}
}

/*
 * Checks the lock list screen against locks kept in memory by SysApp rather than fetched from a
 * server. With no locks it shows the no_Lock notice. With two locks it lists them: tapping the row
 * whose jihuo is 1 only toasts that the lock is already bound, while tapping the row whose jihuo
 * is 0 starts another screen carrying that row's index.
 */
package com.obtatra.kuaiyao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.data.LockObj;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Host;

public class LocksActivityTest extends AppCase {

	@Test
	public void listsLocksUnboundOpensActivation() throws Exception {
		LocksActivity empty = Host.open(LocksActivity.class, null);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_Lock).getVisibility());
		SysApp.getMe().getLockObjs().add(new LockObj(new JSONObject("{\"lock_id\":1,\"lock_name\":\"3栋单元门\",\"jihuo\":1}")));
		SysApp.getMe().getLockObjs().add(new LockObj(new JSONObject("{\"lock_id\":2,\"lock_name\":\"3栋车库门\",\"jihuo\":0}")));
		// A fresh screen is opened after the two locks are added, instead of reusing the empty
		// one.
		LocksActivity locks = Host.open(LocksActivity.class, null);
		assertEquals(View.GONE, locks.findViewById(R.id.no_Lock).getVisibility());
		ListView list = locks.findViewById(R.id.listView1);
		View bound = list.getAdapter().getView(0, null, list);
		assertEquals("3栋单元门", text(bound, R.id.lock_name));
		bound.performClick();
		assertEquals("该锁已绑定", toast());
		assertNull(shadowOf(locks).getNextStartedActivity());
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals("1", shadowOf(locks).getNextStartedActivity().getStringExtra("position"));
	}
}

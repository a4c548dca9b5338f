/*
 * Drives the paged record list of lock 1, where scrolling the footer row into view and then going
 * idle loads the next twenty records. One test pages through all 45 records; the other makes one
 * page request fail and expects that same page to be asked for again.
 */
package com.obtatra.kuaiyao.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obtatra.kuaiyao.AppCase;
import com.obtatra.kuaiyao.R;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Host;

public class RecordActivityTest extends AppCase {
	private RecordActivity record;
	private ListView list;

	/** The records screen of lock 1 with 45 records on the server. */
	private void openRecords() throws Exception {
		signIn("13800000004");
		for (int i = 0; i < 43; i++) {
			server.data.getJSONArray("records").put(new JSONObject().put("lock_id", 1).put("user_id", 4).put("time", 1765010000 + i));
		}
		record = Host.open(RecordActivity.class, new Intent().putExtra("lock_id", "1").putExtra("lock_name", "3栋单元门"));
		list = record.findViewById(R.id.record_listview);
	}

	private void scrollToFooter(int rows) {
		// The footer counts as the last visible item: for rows = 20, items 10 to 20 of 21 are
		// visible, and index 20 is the footer after the twenty records.
		record.onScroll(list, rows - 10, 11, rows + 1);
		record.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void pagesTwentyRecordsOnScrollToFooter() throws Exception {
		openRecords();
		assertEquals("3栋单元门", text(record, R.id.layout_name));
		for (int rows = 20; rows <= 40; rows += 20) {
			final int expected = rows;
			Host.waitFor(() -> list.getAdapter().getCount() == expected + 1);
			scrollToFooter(rows);
		}
		Host.waitFor(() -> list.getAdapter().getCount() == 45);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("13800000004", text(list.getAdapter().getView(0, null, list), R.id.operator_name));
	}

	@Test
	public void pageThatFailedIsAskedForAgain() throws Exception {
		openRecords();
		Host.waitFor(() -> list.getAdapter().getCount() == 21);
		System.setProperty("https.proxyPort", "1");
		scrollToFooter(20);
		Host.waitFor(() -> "网络异常，请检查网络".equals(toast()));
		server.asProxy();
		scrollToFooter(20);
		Host.waitFor(() -> list.getAdapter().getCount() != 21);
		// 41 is 40 records plus the footer, so the failed second page was fetched again; had it
		// been skipped, the next request would have started at record 40 and brought only five
		// rows.
		assertEquals(41, list.getAdapter().getCount());
	}
}

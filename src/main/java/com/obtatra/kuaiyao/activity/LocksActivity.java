/*
 * Lists the locks held in SysApp's shared list and opens ActivationActivity for a lock whose jihuo
 * field is 0, passing its index as a string extra. The adapter reads the shared list on every call
 * instead of keeping its own copy. Because of that, the update_lock broadcast that
 * ActivationActivity sends after a successful bind only needs notifyDataSetChanged to redraw. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.obtatra.kuaiyao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;

public class LocksActivity extends Activity {
	private TextView layout_name;
	private ListView listView;
	private LinearLayout no_Lock;
	/**
	 * Must equal the action string ActivationActivity broadcasts, or the list does not refresh
	 * after activation.
	 */
	private final String ACTION_NAME = "com.obtatra.kuaiyao.update_lock";
	private LockAdapter mLockAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listlocks);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.main_locksstr));
		no_Lock=(LinearLayout)findViewById(R.id.no_Lock);
		listView=(ListView)findViewById(R.id.listView1);
		mLockAdapter = new LockAdapter(this);
		listView.setAdapter(mLockAdapter);
		// The empty-state layout is decided only here; later refreshes neither show nor hide it.
		if (SysApp.getMe().getLockObjs().size() <= 0) {
			no_Lock.setVisibility(View.VISIBLE);
		}
		registerBoradcastReceiver();
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_NAME)) {
				mLockAdapter.notifyDataSetChanged();
			}
		}
	};
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		default:
			break;
		}
	}

	public final class ListItemHolder {
		public TextView text1;
		public TextView text2;
	}

	public class LockAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public LockAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return SysApp.getMe().getLockObjs().size();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public Object getItem(int index) {
			// An index past the end yields null instead of throwing.
			return (index < SysApp.getMe().getLockObjs().size()) ? SysApp
					.getMe().getLockObjs().get(index) : null;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListItemHolder holder;
			// Rows are recycled: a new view stores its holder as the tag and a reused one takes it
			// back, so findViewById runs once per view.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater
						.inflate(R.layout.view_listlocks_item, null);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.lock_name);

				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			holder.text1.setText(SysApp.getMe().getLockObjs().get(position).lock_name);
			// The listener is set again on every bind, so a recycled view acts on the position it
			// currently shows, captured through the final parameter.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// jihuo 0 opens activation for this index; any other value only shows
					// lock_activation_hint.
					if (SysApp.getMe().getLockObjs().get(position).jihuo == 0) {
						Intent i = new Intent(LocksActivity.this,ActivationActivity.class);
						i.putExtra("position", String.valueOf(position));
						startActivity(i);
					} else {
						Toast.makeText(LocksActivity.this,
								R.string.lock_activation_hint,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			return convertView;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}

}

/*
 * Shows one area's managers and locks, and lets the user add managers or locks or delete the area.
 * onCreate starts a manager fetch on a background thread. Its reply reaches mHandler on the main
 * thread, which stores `managers` and then requests the locks. The lock reply stores `locks` and
 * refreshes both adapters, which read these two shared arrays directly on every bind. The
 * signed-in user's area_type decides which panels and buttons show and what the manager list's
 * last column holds. Child screens that return RESULT_FIRST_USER make both lists reload.
 */
package com.obtatra.kuaiyao.areamanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.lock.AddLockActivity;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理村
 */
public class VillageActivity extends Activity {
	private View view1, view2;
	private Button Add_manager, Add_key;
	private GridView area_gridview;
	private GridAdapter gridAdapter;
	private TownManagerAdapter townmanagerAdapter;
	private LinearLayout manager_layout;
	private ListView listView;
	private NetInterface mNetObj;
	/**
	 * Area whose managers and locks are loaded. It comes from the "area_id" intent extra and is
	 * replaced by the user's own area id when area_type is 4; it is sent with every request and
	 * passed to the add screens.
	 */
	private String area_id;

	/**
	 * Both start empty, so each adapter reports zero rows until the first reply. The handler
	 * replaces them whole rather than editing them.
	 */
	private JSONArray managers = new JSONArray();
	private JSONArray locks = new JSONArray();

	/**
	 * Network threads post replies here and they are handled on the main thread. So `managers` and
	 * `locks` are only replaced on the same thread the adapters read them from.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each case matches a NetInterface constant. A success reply carries a JSONObject in
			// msg.obj whose "result" must be positive; any other result goes to ShowError.
			switch (msg.what) {
			case NetInterface.Net_Get_VillageLocks: {
				JSONObject Obj = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(Obj, "result");
					if (result > 0) {
						locks = Obj.getJSONArray("infos");
						// Both adapters refresh only here, after `locks` is set. The manager list
						// shown to non-type-2 users counts locks per manager, so it needs `locks`
						// to be current.
						gridAdapter.notifyDataSetChanged();
						townmanagerAdapter.notifyDataSetChanged();
					} else {
						ShowError.error(VillageActivity.this, result);
					}
				} catch (Exception ex) {
					// A missing "infos" array or an unreadable "result" lands here. `locks` then
					// keeps its previous contents and neither adapter is refreshed.
					Toast.makeText(VillageActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// The manager list arrives first and only then are the locks requested. The grid rows
			// look up each lock's creator in `managers`, and the manager rows count entries in
			// `locks`.
			case NetInterface.Net_Get_TownManagers: {
				JSONObject Obj = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(Obj, "result");
					if (result > 0) {
						managers = Obj.getJSONArray("infos");
						// If the manager request fails, no lock request is made, so the grid stays
						// empty.
						Get_VillageLocks(area_id);
					} else {
						ShowError.error(VillageActivity.this, result);
					}
				} catch (Exception ex) {
					Toast.makeText(VillageActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case NetInterface.Net_Delete_Area: {
				JSONObject Obj = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(Obj, "result");
					if (result > 0) {
						Intent resultIntent = new Intent();
						// RESULT_FIRST_USER tells the caller this area is gone. The same code from
						// this screen's own children means "reload" in onActivityResult.
						setResult(RESULT_FIRST_USER, resultIntent);
						finish();
					} else {
						ShowError.error(VillageActivity.this, result);
					}
				} catch (NumberFormatException ex) {
					Toast.makeText(VillageActivity.this, R.string.str_error_data_format,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// Network failures only show a toast, and both lists keep what they had.
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(VillageActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(VillageActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(VillageActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(VillageActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_village);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.areaname_str));
		Intent intent = this.getIntent();
		area_id = intent.getStringExtra("area_id");
		String area_name = intent.getStringExtra("area_name");
		layout_name.setText(area_name);
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		Add_manager = (Button) findViewById(R.id.Add_manager);
		Add_key = (Button) findViewById(R.id.Add_key);
		// Created before the first fetch, so replies are posted to mHandler.
		mNetObj = new NetInterface(mHandler);

		listView = (ListView) findViewById(R.id.mansger_listview);
		townmanagerAdapter = new TownManagerAdapter(VillageActivity.this);
		listView.setAdapter(townmanagerAdapter);
		// The reply is handled on the main thread only after onCreate returns. By then gridAdapter
		// below is set, so the handler's notifyDataSetChanged calls find both adapters.
		Get_Managers(area_id);

		manager_layout = (LinearLayout) findViewById(R.id.manager_layout);
		area_gridview = (GridView) findViewById(R.id.area_gridview);
		gridAdapter = new GridAdapter(VillageActivity.this);
		area_gridview.setAdapter(gridAdapter);

		// Type 2 hides both add buttons. Type 3 shows the manager panel with add-manager and a
		// delete operation. Type 4 hides the manager panel and shows locks only. Any other value
		// keeps the layout's defaults.
		if (SysApp.getMe().getUserInfo().area_type == 2) {
			// 地区管理员
			Add_manager.setVisibility(View.GONE);
			Add_key.setVisibility(View.GONE);
		} else if (SysApp.getMe().getUserInfo().area_type == 3) {
			// 乡镇管理员
			view1.setVisibility(View.VISIBLE);
			view2.setVisibility(View.GONE);
			manager_layout.setVisibility(View.VISIBLE);
			Add_key.setVisibility(View.GONE);

			TextView tpye_directions = (TextView) findViewById(R.id.tpye_directions);
			tpye_directions.setText(R.string.create_lock_number);

			TextView loperation_name = (TextView) findViewById(R.id.operation_name);
			loperation_name.setText(getResources().getString(R.string.delete_str));

		} else if (SysApp.getMe().getUserInfo().area_type == 4) {
			// 楼栋管理员
			layout_name.setText(getResources().getString(R.string.manage_lock_str));
			// Building managers use their own area id instead of the intent's. The first fetch
			// above already used the intent value, but the lock fetch triggered by the 262 reply
			// reads this field, so it uses this id.
			area_id = SysApp.getMe().getUserInfo().area_id + "";
			TextView area_numstr = (TextView) findViewById(R.id.area_numstr);
			area_numstr.setVisibility(View.GONE);
			View view_center = findViewById(R.id.view_center);
			view_center.setVisibility(View.GONE);
			Add_manager.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			manager_layout.setVisibility(View.GONE);

		}

	}

	/**
	 * Runs the request off the main thread, and NetInterface posts the reply to mHandler.
	 * `area_id` is the value passed at call time, not the field read later.
	 */
	private void Get_Managers(final String area_id) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				mNetObj.Common(NetInterface.Net_Get_TownManagers, datas);
			}
		});
		thread.start();
	}

	private void Get_VillageLocks(final String area_id) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				mNetObj.Common(NetInterface.Net_Get_VillageLocks, datas);
			}
		});
		thread.start();
	}

	/**
	 * Dispatches clicks by view id. checkvillage_str and area_numstr switch between the lock panel
	 * (view2) and the manager panel (view1 with manager_layout).
	 */
	public void ButtonClick(View view) {
		switch (view.getId()) {
		case R.id.checkvillage_str:
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.VISIBLE);
			manager_layout.setVisibility(View.GONE);
			break;
		case R.id.area_numstr:
			view1.setVisibility(View.VISIBLE);
			view2.setVisibility(View.GONE);
			manager_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.Add_manager:
			Intent resultIntent = new Intent(this, AddTownManager.class);
			resultIntent.putExtra("area_id", area_id);
			// All child screens share request code 1, and onActivityResult checks only the result
			// code.
			startActivityForResult(resultIntent, 1);
			break;
		case R.id.Add_key:
			Intent Add_keyIntent = new Intent(this, AddLockActivity.class);
			Add_keyIntent.putExtra("area_id", area_id);
			startActivityForResult(Add_keyIntent, 1);
			break;

		case R.id.return_bt:
			finish();
			break;
		case R.id.operation_bt:
			// 乡镇管理员删除当前区域
			if (SysApp.getMe().getUserInfo().area_type == 3) {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				mNetObj.Common(NetInterface.Net_Delete_Area, datas);

			}

			break;

		}
	}

	/**
	 * Reads `managers` on every call, so replacing that field and calling notifyDataSetChanged is
	 * enough to refresh the list.
	 */
	public class TownManagerAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public TownManagerAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return managers.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject user = null;
			try {
				// An out-of-range or non-object entry gives null instead of throwing.
				user = managers.getJSONObject(position);
			} catch (Exception ex) {

			}
			return user;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled row, and caches its TextViews in a
			// TownManagerView tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_addtwonmanager_item, null);
				TownManagerView userView = new TownManagerView();
				userView.town_name = (TextView) convertView.findViewById(R.id.town_name);
				userView.town_post = (TextView) convertView.findViewById(R.id.town_post);
				userView.town_phone = (TextView) convertView.findViewById(R.id.town_phone);
				userView.town_area = (TextView) convertView.findViewById(R.id.town_area);
				convertView.setTag(userView);
			}
			TownManagerView userView = (TownManagerView) convertView.getTag();

			// Any missing key stops filling this row without notice, so fields set later keep
			// recycled text.
			try {
				userView.town_name.setText(managers.getJSONObject(position).getString("user_name"));
				userView.town_post.setText(managers.getJSONObject(position).getString("bei"));
				userView.town_phone.setText(managers.getJSONObject(position).getString("phone"));
				JSONArray area_areas = managers.getJSONObject(position).getJSONArray("area");
				String areas_str = "";
				// For area_type 2 the column lists the manager's area names joined by "、": areas A
				// and B give "A、B", and an empty array gives "". "area" is read before this
				// branch, so a missing key also skips the lock count.
				if (SysApp.getMe().getUserInfo().area_type == 2) {
					for (int i = 0; i < area_areas.length(); i++) {
						if (i == 0) {
							areas_str = area_areas.getJSONObject(i).getString("area_name");
						} else {
							areas_str += "、" + area_areas.getJSONObject(i).getString("area_name");
						}
					}
				} else {
					int num = 0;
					for (int i = 0; i < locks.length(); i++) {
						if (locks.getJSONObject(i).getInt("user_id") == managers.getJSONObject(position).getInt("user_id")) {
							num++;
						}
					}
					// Counts the locks whose `user_id` equals this manager's. For example, locks
					// with user ids 5, 5 and 7 and a manager with id 5 give "2".
					areas_str = num+"";
				}
				userView.town_area.setText(areas_str);
			} catch (Exception e) {

			}
			return convertView;
		}

	}

	/**
	 * Holds one manager row's TextViews so getView can skip repeated lookups.
	 */
	class TownManagerView {
		public TextView town_name;
		public TextView town_post;
		public TextView town_phone;
		public TextView town_area;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reacts to RESULT_FIRST_USER from any child (add manager, add lock, lock detail); other
		// results, such as backing out, change nothing.
		if (resultCode == RESULT_FIRST_USER) {
			Get_VillageLocks(area_id);
			// The 262 reply also starts another lock fetch, so `locks` is requested twice after a
			// child screen reports a change.
			Get_Managers(area_id);
		}
	}

	/**
	 * Shows one cell per entry in `locks`, with the creator looked up in `managers`. Tapping a
	 * cell opens VillageLocksActivity for that lock.
	 */
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return locks.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				object = locks.getJSONObject(position);
			} catch (Exception ex) {

			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_village_key_item, null);
				LockView lockView = new LockView();
				lockView.lock_name = (TextView) convertView.findViewById(R.id.lock_name);
				lockView.reator_name = (TextView) convertView.findViewById(R.id.reator_name);
				lockView.reator_post = (TextView) convertView.findViewById(R.id.reator_post);
				lockView.reator_phone = (TextView) convertView.findViewById(R.id.reator_phone);
				lockView.manager_num = (TextView) convertView.findViewById(R.id.manager_num);
				convertView.setTag(lockView);
			}
			LockView lockView = (LockView) convertView.getTag();
			try {
				lockView.lock_name.setText(locks.getJSONObject(position).getString("lock_name"));
				// A recycled row keeps the last lock's creator unless cleared.
				lockView.reator_name.setText("");
				lockView.reator_post.setText("");
				lockView.reator_phone.setText("");
				// The loop does not stop at a match, so if two managers share a user_id the last
				// one's details are shown. With no match the three creator fields stay blank.
				for (int i = 0; i < managers.length(); i++) {
					if (locks.getJSONObject(position).getInt("user_id") == managers.getJSONObject(i).getInt("user_id")) {
						String reator_name_str = String.format(getResources().getString(R.string.creator_name_str), managers.getJSONObject(i).getString("user_name"));
						lockView.reator_name.setText(reator_name_str);
						String reator_post_str = String.format(getResources().getString(R.string.creator_post_str), managers.getJSONObject(i).getString("bei"));
						lockView.reator_post.setText(reator_post_str);
						String reator_phone_str = String.format(getResources().getString(R.string.creator_phone_str), managers.getJSONObject(i).getString("phone"));
						lockView.reator_phone.setText(reator_phone_str);
					}
				}
				// For area_type 4 the creator lines are hidden, though they are still filled
				// above.
				if (SysApp.getMe().getUserInfo().area_type ==4) {
					lockView.reator_name.setVisibility(View.GONE);
					lockView.reator_post.setVisibility(View.GONE);
					lockView.reator_phone.setVisibility(View.GONE);
				}
				// "user_num" is read as a string and put into the shiyong_num_str format.
				String manager_num_str = String.format(getResources().getString(R.string.shiyong_num_str), locks.getJSONObject(position).getString("user_num"));
				lockView.manager_num.setText(manager_num_str);

				final String lock_id = locks.getJSONObject(position).getString("lock_id");
				final String lock_name = locks.getJSONObject(position).getString("lock_name");
				// Set again on every bind, so a recycled cell opens the lock it now shows. lock_id
				// and lock_name are copied into finals for the listener.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent resultIntent = new Intent(VillageActivity.this, VillageLocksActivity.class);
						resultIntent.putExtra("lock_id", lock_id);
						resultIntent.putExtra("lock_name", lock_name);
						startActivityForResult(resultIntent, 1);
					}
				});

			} catch (Exception e) {

			}
			return convertView;
		}

	}

	/**
	 * Holds one lock cell's TextViews, cached as the cell's tag.
	 */
	class LockView {
		public TextView lock_name;
		public TextView reator_name;
		public TextView reator_post;
		public TextView reator_phone;
		public TextView manager_num;

	}

}

/*
 * Shows the user's own area and a grid of the areas under it, loaded from the server and refreshed
 * after a child screen reports a change. Get_TownAreas sends the request on a new thread, and the
 * reply reaches mHandler, which replaces areas and tells GridAdapter to redraw. GridAdapter reads
 * the shared areas array directly for its count and cells. Each cell opens the manager list for a
 * town or the village screen for a village. The add button opens AddTownActivity, and a
 * RESULT_FIRST_USER return reloads the grid.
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
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaManageActivity extends Activity {

	private TextView area_name, area_num;
	private Button Add_Area;
	private GridView gridView;
	/**
	 * Starts empty so the grid shows zero cells until the first reply; each successful load
	 * replaces it as a whole rather than appending.
	 */
	private JSONArray areas = new JSONArray();
	private GridAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_areamanage);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.areaname_str));
		area_name = (TextView) findViewById(R.id.area_name);
		area_name.setText(SysApp.getMe().getUserInfo().area_name);
		area_num = (TextView) findViewById(R.id.area_num);

		Add_Area = (Button) findViewById(R.id.Add_Area);
		// area_type 3 relabels the add button and shows the village count, 2 shows the town count,
		// and 4 leaves both texts as laid out.
		if (SysApp.getMe().getUserInfo().area_type == 3) {
			Add_Area.setText(R.string.add_village_str);
			area_num.setText(String.format(getResources().getString(R.string.manage_village_str),
					SysApp.getMe().getUserInfo().area_num));
		} else if (SysApp.getMe().getUserInfo().area_type == 4) {

		} else if (SysApp.getMe().getUserInfo().area_type == 2) { // 获取area_type 2 镇
			area_num.setText(String.format(getResources().getString(R.string.manage_town_str),
					SysApp.getMe().getUserInfo().area_num));
		}

		mNetObj = new NetInterface(mHandler);
		gridView = (GridView) findViewById(R.id.area_gridview);
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
		// The first load starts only after the adapter is attached, so the handler's
		// notifyDataSetChanged always has a grid to refresh.
		Get_TownAreas();
	}

	private void Get_TownAreas() {
		// A new thread is started for each call; the reply arrives through mHandler, whose
		// handleMessage is the code that updates the views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(SysApp.getMe().getUserInfo().area_id));
				mNetObj.Common(NetInterface.Net_Get_TownAreas, datas);
			}
		}).start();
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.Add_Area:
			Intent resultIntent = new Intent(AreaManageActivity.this, AddTownActivity.class);
			// Request code 1 is used for every child screen; onActivityResult tells replies apart
			// only by result code.
			startActivityForResult(resultIntent, 1);
			break;
		case R.id.return_bt:
			this.finish();
			break;
		default:
			break;
		}
	}

	private NetInterface mNetObj;
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetInterface.Net_Get_TownAreas:
				JSONObject recRoot = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						ShowError.error(AreaManageActivity.this, result);
					} else {
						// Swapping the reference and notifying is enough, because GridAdapter
						// reads areas each time for its count and cells.
						areas = recRoot.getJSONArray("infos");
						gridAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Toast.makeText(AreaManageActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(AreaManageActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(AreaManageActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(AreaManageActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(AreaManageActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holder stored in each cell's tag so that a recycled cell reuses its TextViews instead of
	 * looking them up again.
	 */
	class AreaView {
		public TextView name;
		public TextView num;
		public TextView address;
	}

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return areas.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null instead of throwing when the position holds no JSONObject.
			JSONObject object = null;
			try {
				object = areas.getJSONObject(position);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AreaView viewTag;
			// A null convertView means a new cell, so it is inflated and given a holder; otherwise
			// the holder is taken from the recycled cell's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_area_gridview_item, null);
				viewTag = new AreaView();
				viewTag.name = (TextView) convertView.findViewById(R.id.area_name);
				viewTag.num = (TextView) convertView.findViewById(R.id.area_num);
				viewTag.address = (TextView) convertView.findViewById(R.id.area_address);
				convertView.setTag(viewTag);
			} else {
				viewTag = (AreaView) convertView.getTag();
			}

			// Reads area_name, user_num, address and area_id from the item; if any key is missing,
			// the exception is swallowed and the fields after it and the click listener keep the
			// recycled cell's old values.
			try {
				viewTag.name.setText(areas.getJSONObject(position).getString("area_name"));
				String num_str = String.format(getResources().getString(R.string.area_num),
						areas.getJSONObject(position).getString("user_num"));
				viewTag.num.setText(num_str);
				viewTag.address.setText(areas.getJSONObject(position).getString("address"));
				final String area_id = areas.getJSONObject(position).getString("area_id");
				final String area_name = areas.getJSONObject(position).getString("area_name");
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap opens TownManagers for a type 2 user or VillageActivity for a type
						// 3 user, passing the cell's id and name; other types do nothing.
						if (SysApp.getMe().getUserInfo().area_type == 2) {
							Intent resultIntent = new Intent(AreaManageActivity.this, TownManagers.class);
							resultIntent.putExtra("area_id", area_id);
							resultIntent.putExtra("area_name", area_name);
							startActivityForResult(resultIntent, 1);
						} else if (SysApp.getMe().getUserInfo().area_type == 3) {
							Intent resultIntent = new Intent(AreaManageActivity.this, VillageActivity.class);
							resultIntent.putExtra("area_id", area_id);
							resultIntent.putExtra("area_name", area_name);
							startActivityForResult(resultIntent, 1);
						}
					}
				});
			} catch (Exception e) {

			}
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_FIRST_USER, which AddTownActivity sets after a successful add, triggers a
		// reload; a plain finish returns RESULT_CANCELED and keeps the current grid.
		if (resultCode == RESULT_FIRST_USER) {
			Get_TownAreas();
		}
	}
}

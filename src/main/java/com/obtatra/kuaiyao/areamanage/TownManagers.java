/*
 * Shows one town area's managers in a list and its sub-areas in a grid, lets the user switch
 * between the two panels, and can delete the area. Each load builds a user_id/area_id map and
 * passes it to NetInterface on a worker thread. Replies come back through mHandler keyed by
 * msg.what. Successful replies replace the shared managers or areas JSONArray and notify the
 * matching adapter, whose getCount and getView read that field directly. Child screens that return
 * RESULT_FIRST_USER cause both loads to run again.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class TownManagers extends Activity
{
	private NetInterface mNetObj;
	private View view1,view2;
	private LinearLayout manager_layout;
	private TownManagerAdapter townmanagerAdapter;
	private GridAdapter gridAdapter;
	private GridView area_gridview;
	private ListView listView;
	private String area_id;
	/**
	 * Both arrays start empty, so each adapter reports zero rows until the first successful reply
	 * replaces the field.
	 */
	private JSONArray managers = new JSONArray();
	private JSONArray areas = new JSONArray();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_townmanagers);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.areaname_str));
		Intent intent = getIntent();
		area_id = intent.getStringExtra("area_id");
		String area_name = intent.getStringExtra("area_name");
		layout_name.setText(area_name);
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		// Replies are delivered to mHandler, so the NetInterface must exist before either Get_
		// call below starts its thread.
		mNetObj = new NetInterface(mHandler);

		listView = (ListView) findViewById(R.id.mansger_listview);
		townmanagerAdapter = new TownManagerAdapter(this);
		listView.setAdapter(townmanagerAdapter);
		// The managers and areas requests run on separate threads, so their replies can arrive in
		// either order; each reply touches only its own array and adapter.
		Get_TownManagers(area_id);

		manager_layout = (LinearLayout) findViewById(R.id.manager_layout);
		area_gridview = (GridView) findViewById(R.id.area_gridview);
		gridAdapter = new GridAdapter(this);
		area_gridview.setAdapter(gridAdapter);
		Get_TownAreas(area_id);

		TextView loperation_name = (TextView) findViewById(R.id.operation_name);
		loperation_name.setText(getResources().getString(R.string.delete_str));
	}

	/**
	 * Runs the request off the UI thread; the reply arrives in handleMessage as
	 * Net_Get_TownManagers. The area_id parameter shadows the field, so callers choose which area
	 * is loaded.
	 */
	private void Get_TownManagers(final String area_id)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				// request: town managers list
				mNetObj.Common(NetInterface.Net_Get_TownManagers, datas);
			}
		}).start();
	}

	/**
	 * Same request shape as Get_TownManagers, but the reply is tagged Net_Get_TownAreas and fills
	 * the areas grid.
	 */
	private void Get_TownAreas(final String area_id)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				// request: areas of the town
				mNetObj.Common(NetInterface.Net_Get_TownAreas, datas);
			}
		}).start();
	}

	/**
	 * Dispatches on the clicked view's id. The two tab ids are mirror images: checkvillage_str
	 * shows view2 and hides the managers panel, and area_numstr shows view1 and the managers
	 * panel.
	 */
	public void ButtonClick(View v)
	{
		switch (v.getId())
		{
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
				Intent resultIntent = new Intent(TownManagers.this, AddTownManager.class);
				resultIntent.putExtra("area_id", area_id);
				// Request code 1 is shared with the grid's VillageActivity launch, so
				// onActivityResult tells them apart only by resultCode.
				startActivityForResult(resultIntent, 1);
				break;
			case R.id.return_bt:
				finish();
				break;
			case R.id.operation_bt:
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				// request: delete
				mNetObj.Common(NetInterface.Net_Delete_Area, datas);
				break;
		}
	}
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject obj;
			int result;
			switch (msg.what)
			{
				// delete result
				case NetInterface.Net_Delete_Area:
					obj = (JSONObject) msg.obj;
					try
					{
						result = JsonGet.getInt(obj, "result");
						// A result of zero or below is an error code handed to ShowError, and the
						// screen stays open. A positive value counts as success.
						if (result <= 0)
						{
							ShowError.error(TownManagers.this, result);
							return;
						} else
						{
							Intent resultIntent1 = new Intent();
							// RESULT_FIRST_USER is the value this activity's own onActivityResult
							// treats as "reload", so a parent using the same convention refreshes
							// after the delete.
							setResult(RESULT_FIRST_USER, resultIntent1);
							finish();
						}
					} catch (NumberFormatException e)
					{
						Toast.makeText(TownManagers.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
					}
					break;

				// town managers list
				case NetInterface.Net_Get_TownManagers:
					JSONObject recRoot = (JSONObject) msg.obj;
					try
					{
						result = JsonGet.getInt(recRoot, "result");
						if (result <= 0)
						{
							ShowError.error(TownManagers.this, result);
							return;
						}
						// The whole array is replaced, not merged. notifyDataSetChanged then makes
						// getCount read the new length.
						managers = recRoot.getJSONArray("infos");
						townmanagerAdapter.notifyDataSetChanged();
						return;
					} catch (Exception e)
					{
						Toast.makeText(TownManagers.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
					}
					break;

				// areas of the town
				case NetInterface.Net_Get_TownAreas:
					recRoot = (JSONObject) msg.obj;
					try
					{
						result = JsonGet.getInt(recRoot, "result");
						if (result <= 0)
						{
							ShowError.error(TownManagers.this, result);
							return;
						}
						areas = recRoot.getJSONArray("infos");
						gridAdapter.notifyDataSetChanged();
						return;
					} catch (Exception e)
					{
						Toast.makeText(TownManagers.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
					}
					break;

				// network errors
				case NetInterface.Net_Exception_Error:
					Toast.makeText(TownManagers.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(TownManagers.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(TownManagers.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(TownManagers.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Row holder stored in the view's tag, so a recycled row skips the findViewById lookups.
	 */
	class TownManagerView
	{
		public TextView town_name, town_post, town_phone, town_area;

	}

	/**
	 * Non-static inner class, so it reads the activity's current managers field on every call
	 * rather than keeping its own copy.
	 */
	public class TownManagerAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;

		public TownManagerAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return managers.length();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null when the position is out of range or the entry is not a JSON object.
			JSONObject object = null;
			try
			{
				object = managers.getJSONObject(position);
			} catch (Exception e)
			{
			}
			return object;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TownManagerView viewTag;
			// A null convertView means a new row must be inflated and given a holder; otherwise
			// the holder is taken from the recycled row's tag.
			if (convertView == null)
			{
				// 构造一个View和ViewHolder，并关联
				convertView = mInflater.inflate(R.layout.view_addtwonmanager_item, null);
				viewTag = new TownManagerView();
				viewTag.town_name = (TextView) convertView.findViewById(R.id.town_name);
				viewTag.town_post = (TextView) convertView.findViewById(R.id.town_post);
				viewTag.town_phone = (TextView) convertView.findViewById(R.id.town_phone);
				viewTag.town_area = (TextView) convertView.findViewById(R.id.town_area);
				convertView.setTag(viewTag);
			} else
			{
				viewTag = (TownManagerView) convertView.getTag();
			}

			try
			{
				viewTag.town_name.setText(managers.getJSONObject(position).getString("user_name"));
				viewTag.town_post.setText(managers.getJSONObject(position).getString("bei"));
				viewTag.town_phone.setText(managers.getJSONObject(position).getString("phone"));
				// Joins each linked area's area_name with "、": names A, B, C become "A、B、C", and
				// an empty "area" array leaves the field as "".
				JSONArray area_areas = managers.getJSONObject(position).getJSONArray("area");
				String areas = "";
				for (int i = 0; i < area_areas.length(); i++)
				{
					if (i == 0)
					{
						areas = area_areas.getJSONObject(i).getString("area_name");
					} else
					{
						areas = areas + "、" + area_areas.getJSONObject(i).getString("area_name");
					}
				}
				viewTag.town_area.setText(areas);
			} catch (Exception e)
			{
			}

			return convertView;
		}

	}

	class AreaView
	{
		public TextView name, num, address;
	}

	/**
	 * Same pattern as TownManagerAdapter, reading the activity's areas field for the grid.
	 */
	public class GridAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public GridAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return areas.length();
		}

		@Override
		public Object getItem(int position)
		{
			JSONObject object = null;
			try
			{
				object = areas.getJSONObject(position);
			} catch (Exception e)
			{
			}
			return object;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			AreaView viewTag;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.view_area_gridview_item, null);
				viewTag = new AreaView();
				viewTag.name = (TextView) convertView.findViewById(R.id.area_name);
				viewTag.num = (TextView) convertView.findViewById(R.id.area_num);
				viewTag.address = (TextView) convertView.findViewById(R.id.area_address);
				convertView.setTag(viewTag);
			} else
				viewTag = (AreaView) convertView.getTag();
			try
			{
				viewTag.name.setText(areas.getJSONObject(position).getString("area_name"));
				// The area_num resource is used as a format pattern, with the entry's user_num
				// string as its argument.
				String num_str = String.format(getResources().getString(R.string.area_num), areas.getJSONObject(position).getString("user_num"));
				viewTag.num.setText(num_str);
				viewTag.address.setText(areas.getJSONObject(position).getString("address"));
				final String area_id = areas.getJSONObject(position).getString("area_id");
				final String area_name = areas.getJSONObject(position).getString("area_name");
				// The listener is set again on every bind, so a recycled cell opens the area it
				// currently shows, not the one it was first created for.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent resultIntent = new Intent(TownManagers.this, VillageActivity.class);
						resultIntent.putExtra("area_id", area_id);
						resultIntent.putExtra("area_name", area_name);
						// A VillageActivity that returns RESULT_FIRST_USER triggers the reload in
						// onActivityResult.
						TownManagers.this.startActivityForResult(resultIntent, 1);
					}
				});
			} catch (Exception e)
			{
			}

			return convertView;
		}
	}

	/**
	 * Both child screens use request code 1, so only resultCode decides. A result of 1 reloads
	 * the areas grid and the managers list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_FIRST_USER)
		{
			// Both loads are restarted, and each reply replaces its array wholesale, so stale rows
			// do not linger.
			Get_TownAreas(area_id);
			Get_TownManagers(area_id);
		}
	}
}

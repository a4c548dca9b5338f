/*
 * Shows one lock's managers and its paged operation records as two tabs, with delete actions for
 * the lock and for single managers. Every request is built as a string map and passed to
 * NetInterface.Common, mostly from a new thread. The reply comes back to mHandler under the same
 * constant, where the shared JSONArrays managers and records are replaced or extended and the
 * matching adapter is notified. Scrolling the records to the footer posts message 2, which moves
 * offset past the rows loaded so far and fetches the next page of 20. Record rows look up managers
 * by phone, so the manager list changes how records are labelled.
 */
package com.obtatra.kuaiyao.areamanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.lock.AddLockUserActivity;
import com.obtatra.kuaiyao.tool.ShowError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VillageLocksActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Row index the next records request starts from; 0 makes the reply replace records instead of
	 * appending to them.
	 */
	private int offset = 0;
	/**
	 * Number of records loaded as of the last non-empty page; while it is 0, scrolling never asks
	 * for more.
	 */
	private int count = 0;	
	private View view1;
	private View view2;
	/**
	 * Footer of the record list, shown while a further page is loading and removed once a short
	 * page arrives.
	 */
	private View moreView;
	private String lock_id;
	/**
	 * Position of the last visible row in the record list, footer included, kept current by
	 * onScroll.
	 */
	private int lastItem;
    private ListView listView;
    private LinearLayout manager_layout;
    private ListView record_listview;
    private TownManagerAdapter townmanagerAdapter;
    private RecordAdapter recordAdapter;
    private Button Add_manager;
    /**
     * Both arrays are read by the adapters at bind time and replaced or extended only from
     * mHandler.
     */
    private JSONArray managers = new JSONArray();
    private JSONArray records = new JSONArray();
	private NetInterface mNetObj;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_villagelocks);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.areaname_str));
		
		Intent intent1 = getIntent();
		lock_id = intent1.getStringExtra("lock_id");
		String lock_name = intent1.getStringExtra("lock_name");
		layout_name.setText(lock_name);
		
		view1 = this.findViewById(R.id.view1);
		view2 = this.findViewById(R.id.view2);
		Add_manager = (Button)this.findViewById(R.id.Add_manager);
		// Only area_type 4 gets the add button; the same value also makes manager rows deletable
		// in getView.
		if(SysApp.getMe().getUserInfo().area_type==4){
			Add_manager.setVisibility(View.VISIBLE);
		}
		
		// Replies to requests sent through mNetObj arrive in mHandler.
		mNetObj = new NetInterface(mHandler);
		
		listView = (ListView)this.findViewById(R.id.mansger_listview);
	
		townmanagerAdapter = new TownManagerAdapter(this);
		listView.setAdapter(townmanagerAdapter);	
		// Managers are requested before records so that record rows bound later can show a manager
		// label instead of a bare phone; a record row bound before the managers arrive keeps the
		// phone.
		Get_Managers(lock_id);
		
		manager_layout = (LinearLayout) this.findViewById(R.id.manager_layout);

		moreView = getLayoutInflater().inflate(R.layout.view_load,null);
		record_listview = (ListView)this.findViewById(R.id.record_listview);
		recordAdapter = new RecordAdapter(this);
		// The footer is added before setAdapter, which older list views require.
		record_listview.addFooterView(moreView);
		record_listview.setAdapter(recordAdapter);
		record_listview.setOnScrollListener(this);
		Get_Records(lock_id);
		
		TextView loperation_name = (TextView) findViewById(R.id.operation_name);
		loperation_name.setText(getResources().getString(R.string.delete_str));
	}
	/**
	 * Runs the request on a new thread so the network call stays off the UI thread; the reply is
	 * handled under Net_Get_LockManagre.
	 */
	private void Get_Managers(final String lock_id){
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("lock_id", String.valueOf(lock_id));
				mNetObj.Common(NetInterface.Net_Get_LockManagre, datas);
			}
		}).start();
	}
	/**
	 * offset is read when the thread runs, not when it is started; the limit of 20 must match the
	 * short-page check in the Net_Get_Records case.
	 */
	private void Get_Records(final String lock_id){
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("lock_id", String.valueOf(lock_id));
				datas.put("offset",  String.valueOf(offset));
				datas.put("limit", String.valueOf(20));
				mNetObj.Common(NetInterface.Net_Get_Records, datas);
			}
		}).start();
	}
	/**
	 * Dispatches by view id; the first two cases switch tabs, with view1 and view2 as the markers
	 * of the tab in front.
	 */
	public void ButtonClick(View v){
		switch (v.getId()) {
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
		// Request code 1; onActivityResult reloads the managers only for a RESULT_FIRST_USER
		// result.
		case R.id.Add_manager:
			Intent resultIntent = new Intent(this, AddLockUserActivity.class);
			resultIntent.putExtra("lock_id", lock_id);
			startActivityForResult(resultIntent,1);			
			break;
		case R.id.return_bt:
			this.finish();
			break;
		// Sent from the calling thread; on success the Net_Delete_Lock case broadcasts an update
		// and closes this screen.
		case R.id.operation_bt:
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
			datas.put("lock_id", String.valueOf(lock_id));
			mNetObj.Common(NetInterface.Net_Delete_Lock, datas);
			break;
		}
	}
	/**
	 * Holder kept as the row view's tag so recycled rows skip the findViewById calls.
	 */
	class TownManagerView {
		public TextView town_name;
		public TextView town_post;
		public TextView town_phone;
		public TextView town_area;
	}	
	public class TownManagerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;	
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
			// Returns null when the position is out of range or the entry is not an object.
			JSONObject object = null;
			try{
				object = managers.getJSONObject(position);
			}catch(Exception e){
			}
			return object;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TownManagerView viewTag;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_addtwonmanager_item, null);
				viewTag = new TownManagerView();
				viewTag.town_name =(TextView)convertView.findViewById(R.id.town_name);
				viewTag.town_post =(TextView)convertView.findViewById(R.id.town_post);
				viewTag.town_phone =(TextView)convertView.findViewById(R.id.town_phone);	
				viewTag.town_area =(TextView)convertView.findViewById(R.id.town_area);	
				// 保存
				convertView.setTag(viewTag);
			} else {
				// 有缓存
				viewTag = (TownManagerView) convertView.getTag();
			}	
			// On any JSON error the rest of this block is skipped, so a recycled row can keep text
			// from its earlier binding.
			try{
				viewTag.town_name.setText(managers.getJSONObject(position).getString("user_name"));
				viewTag.town_post.setText(managers.getJSONObject(position).getString("bei"));
				viewTag.town_phone.setText(managers.getJSONObject(position).getString("phone"));
				viewTag.town_area.setText("--");
				// For area_type 2 the area names are joined with "、": areas A and B give "A、B",
				// and an empty array gives an empty string instead of "--".
				if(SysApp.getMe().getUserInfo().area_type==2){
					JSONArray area_areas = managers.getJSONObject(position).getJSONArray("area");
					String areas_str = "";
					for(int i=0;i<area_areas.length();i++){
						if(i==0){
							areas_str = area_areas.getJSONObject(i).getString("area_name");
						}else{
							areas_str = areas_str+"、"+area_areas.getJSONObject(i).getString("area_name");
						}
					}
					viewTag.town_area.setText(areas_str);
					
				}
				// For area_type 4 the area column becomes a delete label and the whole row opens a
				// confirmation dialog.
				if(SysApp.getMe().getUserInfo().area_type==4){
					viewTag.town_area.setText(R.string.delete_str);
					// Captured per binding and the listener is set anew on each bind, so a
					// recycled row always deletes the manager it now shows.
					final String associate_id = managers.getJSONObject(position).getString("associate_id");
					convertView.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(VillageLocksActivity.this);
							builder.setTitle(R.string.str_delete_hint);
							builder.setMessage(R.string.str_delete_permiss);
							builder.setPositiveButton(R.string.str_affirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Map<String, String> datas = new HashMap<String, String>();
									datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
									datas.put("Associate_id", String.valueOf(associate_id));
									// A successful reply makes mHandler reload the manager list.
									mNetObj.Common(NetInterface.Net_Delete_LockManagre, datas);
								}
							});
							builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							Dialog noticeDialog = builder.create();
							noticeDialog.show();							
						}
					});
				}
			}catch(Exception e){				
			}
			return convertView;
		}
	}	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A canceled or OK result leaves the list unchanged; only RESULT_FIRST_USER triggers a
	    // reload.
	    if (resultCode == RESULT_FIRST_USER) {
	    	Get_Managers(lock_id);
	    }
	  }
	class RecordView {
		public TextView operator_name;
		public TextView operator_time;
	}	
	public class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public RecordAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return records.length();
		}
		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try{
				object = records.getJSONObject(position);
			}catch(Exception e){
			}
			return object;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordView viewTag;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_villagerecord_item, null);
				viewTag = new RecordView();
				viewTag.operator_name =(TextView)convertView.findViewById(R.id.operator_name);
				viewTag.operator_time = (TextView)convertView.findViewById(R.id.operator_time);	
				// 保存
				convertView.setTag(viewTag);
			} else {
				// 有缓存
				viewTag = (RecordView) convertView.getTag();
			}
			try{
				viewTag.operator_name.setText(records.getJSONObject(position).getString("phone"));
				// The time is in seconds since the epoch, as in RecordActivity.
				long time = records.getJSONObject(position).getLong("time");
				// Formatted in the device's default time zone; for example, time 86400 gives
				// "70-01-02 00:00" when that zone is UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
				String operator_timestr = sdf.format(new Date(time * 1000L));
				viewTag.operator_time.setText(operator_timestr);
				// A record whose phone matches a manager shows that manager's "bei" in the
				// manager_num_str format instead of the phone; if several managers share the
				// phone, the last match wins.
				for(int i=0;i<managers.length();i++){
					if(records.getJSONObject(position).getString("phone").equals(managers.getJSONObject(i).getString("phone"))){
						String manager_num_str = String.format(getResources().getString(R.string.manager_num_str),
								managers.getJSONObject(i).getString("bei"));
						viewTag.operator_name.setText(manager_num_str);
					}
				}
			}catch(Exception e){
			}
			return convertView;
		}		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// count stays 0 until a non-empty page arrives, so no load is started before the first
		// page.
		if (count != 0) {
			// With 20 records the footer is position 20; once it is visible lastItem is 20, which
			// equals count, and a load starts when scrolling stops.
			if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
				moreView.setVisibility(View.VISIBLE);
				// Routed through mHandler so that offset and the request are handled in one place
				// on the UI thread.
				mHandler.sendEmptyMessage(2);
			}
		}	
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, rows 5 to 20 visible (firstVisibleItem 5, visibleItemCount 16) give
		// lastItem 20.
		lastItem = firstVisibleItem + visibleItemCount - 1;	
	}
	
	/**
	 * Created on the UI thread with the activity, so every case below may touch views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case NetInterface.Net_URL_Error:
					Toast.makeText(VillageLocksActivity.this,R.string.str_error_net_url,
							Toast.LENGTH_SHORT).show();
					// 网络地址错误
					break; 
				case NetInterface.Net_IO_Error:
					Toast.makeText(VillageLocksActivity.this,R.string.str_error_net_io,
							Toast.LENGTH_SHORT).show();
					// 网络连接是否正常
					break; 
				case NetInterface.Net_Submit_Data_Error:	
					Toast.makeText(VillageLocksActivity.this,R.string.str_error_net_submit,
							Toast.LENGTH_SHORT).show();
					// 提交服务器错误
					break; 
				case NetInterface.Net_Exception_Error:
					Toast.makeText(VillageLocksActivity.this,R.string.str_error_network,
							Toast.LENGTH_SHORT).show();
					// 网络不给力
					break; 
				case NetInterface.Net_Delete_LockManagre:// 删除管理员返回
					try{
						JSONObject recRoot = (JSONObject)msg.obj;
						int result = JsonGet.getInt(recRoot, "result");
						// A result of zero or below is handed to ShowError, and the break leaves
						// the switch without reloading.
						if (result <= 0) {
							ShowError.error(VillageLocksActivity.this, result);
							break;
						} else {
							Get_Managers(lock_id);
						}
					}catch(Exception e){
						Toast.makeText(VillageLocksActivity.this, 
								R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
					}	
					break; 
				case NetInterface.Net_Delete_Lock:// 删除锁返回确定
					try{
						JSONObject recRoot = (JSONObject)msg.obj;
						int result = JsonGet.getInt(recRoot, "result");
						if (result <= 0) {
							ShowError.error(VillageLocksActivity.this, result);
							break;
						} else {
							// The broadcast lets other screens refresh their lock lists, and
							// RESULT_FIRST_USER tells the caller that the lock is gone.
							Intent mIntent1 = new Intent("com.obtatra.kuaiyao.update_lock");
							sendBroadcast(mIntent1);
							Intent resultIntent1 = new Intent();
							setResult(RESULT_FIRST_USER,resultIntent1);
							finish();
						}
					}catch(NumberFormatException e){
						Toast.makeText(VillageLocksActivity.this, 
								R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
					}	
					break; 
				case NetInterface.Net_Get_LockManagre:// 锁管理员列表返回
					try{
						JSONObject recRoot = (JSONObject)msg.obj;
						int result = JsonGet.getInt(recRoot, "result");
						if (result <= 0) {
							ShowError.error(VillageLocksActivity.this, result);
							break;
						} else {
							// Replaces the whole list; record rows already on screen keep their
							// labels until they are bound again.
							managers = recRoot.getJSONArray("infos");
							townmanagerAdapter.notifyDataSetChanged();
						}
					}catch(Exception e){
						Toast.makeText(VillageLocksActivity.this, 
								R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
					}	
					break; 
				case NetInterface.Net_Get_Records:// 锁操作记录
					try{
						JSONObject recRoot = (JSONObject)msg.obj;
						int result = JsonGet.getInt(recRoot, "result");
						if (result <= 0) {
							ShowError.error(VillageLocksActivity.this, result);
							break;
						} else {
							JSONArray recData = recRoot.getJSONArray("infos");
							// Offset 0 means the first page, so earlier rows are dropped rather
							// than duplicated.
							if(offset==0){
								records = new JSONArray();
							}
							for(int i=0;i<recData.length();i++){
								records.put(recData.getJSONObject(i));
							}
							// Fewer than 20 rows means there are no more pages; without the footer
							// lastItem can reach at most count minus one, so no further load is
							// triggered.
							if(recData.length()<20){
								record_listview.removeFooterView(moreView);
							}
							// An empty page leaves count unchanged, and its footer has already
							// been removed by the check above.
							if(recData.length()>0){
								moreView.setVisibility(View.GONE);
								count = recordAdapter.getCount();
							}
							recordAdapter.notifyDataSetChanged();
						}
					}catch(Exception e){
						Toast.makeText(VillageLocksActivity.this, 
								R.string.str_error_data_format,Toast.LENGTH_SHORT).show();
					}	
					break; 					
				case 2:  //滚动到底部加载更多
					// Starts after the rows loaded so far: page two asks for offset 20, page three
					// for offset 40, and a page that failed is asked for again.
					offset = records.length();
					Get_Records(lock_id);
					break;
				default:
			}	
		}
	};	
}

/*
 * Shows one lock's open records in pages of 20, fetched from the server for the lock id passed in
 * the intent. Get_Records sends the request from a background thread, and NetInterface delivers
 * the reply to mHandler. The handler appends the rows to the records array that RecordAdapter
 * reads. Scrolling to the footer row and stopping sends message 2, which fetches the next page,
 * and a page shorter than 20 removes the footer so loading stops.
 */
package com.obtatra.kuaiyao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.ShowError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开锁记录Activity
 */
public class RecordActivity extends Activity implements AbsListView.OnScrollListener {
	private ListView record_listview;
	private NetInterface mNetObj;
	/**
	 * Advances by 20 per loaded page. That page size must match "limit" in Get_Records and the check
	 * against 20 in the handler.
	 */
	private int offset = 0;// 记录集开始位置
	private String lock_id;// 锁id
	private RecordAdapter recordAdapter;
	/**
	 * Adapter position of the last visible row, with the footer included, updated on every scroll.
	 */
	private int lastItem;
	/**
	 * Number of rows held after the last non-empty page; it stays 0 until one arrives, which keeps
	 * paging off.
	 */
	private int count=0;
	private View moreView;
	private TextView hint_nohistory;
	private JSONArray records=new JSONArray();//数据
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NetInterface.Net_Get_Records:// 开锁记录结果
				JSONObject recRoot = (JSONObject)msg.obj;
				try {
					int result= JsonGet.getInt(recRoot,"result");
					if(result>0){
						JSONArray recData=recRoot.getJSONArray("infos");
						// offset 0 marks a first load, so earlier rows are dropped before
						// appending.
						if(offset==0){//如果是第一次查询则重置list
							records=new JSONArray();
						}
						for(int i=0;i<recData.length();i++){
							records.put(recData.getJSONObject(i));
						}
						// Fewer rows than the 20 requested means there are no more; without the
						// footer, lastItem can no longer reach count, so paging stops.
						if(recData.length()<20){//如果小于查询数量则移除查更多布局
							record_listview.removeFooterView(moreView);
						}
						if(recData.length()>0){
							hint_nohistory.setVisibility(View.GONE);
							moreView.setVisibility(View.GONE);
							// count is taken after appending, e.g. 20 after the first full page,
							// which is also the footer's position.
							count = recordAdapter.getCount();
						}
						
						recordAdapter.notifyDataSetChanged();

					}else
					{
						ShowError.error(RecordActivity.this, result);
					}
				} catch (Exception e) {
					Toast.makeText(RecordActivity.this,
							R.string.str_error_data_format, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 2:// 加载更多
				// The next page starts after the rows loaded so far, e.g. 0 to 20 to 40; a page that
				// failed is asked for again.
				offset = records.length();
				Get_Records(lock_id);
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(RecordActivity.this,
						R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(RecordActivity.this,
						R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(RecordActivity.this,
						R.string.str_error_net_io, Toast.LENGTH_SHORT)
						.show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(RecordActivity.this,
						R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.areaname_str));
		Intent intent = getIntent();
		lock_id = intent.getStringExtra("lock_id");// 锁id

		String lock_name = intent.getStringExtra("lock_name");
		// The lock name replaces the areaname_str title set above; a missing extra leaves the
		// title empty.
		layout_name.setText(lock_name);
		mNetObj = new NetInterface(mHandler);
		hint_nohistory=(TextView)findViewById(R.id.hint_nohistory);
		moreView=getLayoutInflater().inflate(R.layout.view_load, null);
		record_listview=(ListView) findViewById(R.id.record_listview);
		recordAdapter=new RecordAdapter(this);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		record_listview.addFooterView(moreView);
		record_listview.setAdapter(recordAdapter);
		record_listview.setOnScrollListener(this);
		Get_Records(lock_id);
	}
	/**
	 * The thread reads the offset field when it runs; the handler sets offset just before each
	 * call for a further page.
	 */
	private void Get_Records(final String lock_id){
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();// 数据
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));// 用户id
				datas.put("lock_id", String.valueOf(lock_id));// 锁id
				datas.put("offset", String.valueOf(offset));//从第几条开始
				datas.put("limit", String.valueOf(20));//查询多少条
				mNetObj.Common(NetInterface.Net_Get_Records, datas);

			}
		}).start();
	
	}
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// Zero-based index of the last visible row, with the footer counted as a row.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (count != 0) {
			// With 20 rows loaded, count is 20 and the footer sits at position 20, so the next
			// page is requested once the footer is the last visible row and scrolling has stopped.
			if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				moreView.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessage(2);
			}
		}

	}

	public class RecordAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public RecordAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return records.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position outside records or an entry that is not an object.
			JSONObject object=null;
			try {
				object=records.getJSONObject(position);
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
			RecordView viewTag=null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.view_villagerecord_item, null);
				    viewTag = new RecordView();
					viewTag.operator_name = (TextView) convertView.findViewById(R.id.operator_name);
					viewTag.operator_time = (TextView) convertView.findViewById(R.id.operator_time);
					convertView.setTag(viewTag);
				} else {
					viewTag = (RecordView)convertView.getTag();
				}
				// time is in seconds and is multiplied by 1000 for Date. A row whose phone or time
				// cannot be read leaves the TextViews not yet set as they were.
				try {
					viewTag.operator_name.setText(records.getJSONObject(position).getString("phone"));
					long time=records.getJSONObject(position).getLong("time");
					SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
					String operator_timestr=sdf.format(new Date(time*1000L));
					viewTag.operator_time.setText(operator_timestr);

				} catch (Exception e) {
				}
			return convertView;
		}

	}
	/**
	 * Holder stored as a row's tag, so recycled rows skip findViewById.
	 */
	class RecordView{
		public TextView operator_name;
		public TextView operator_time;
		
	}
	
}

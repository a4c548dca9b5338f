/*
 * Collects a manager's name, post and phone for one area and submits them through NetInterface,
 * tagged with the user's id and the area id passed in by the launching Intent. Spaces are removed
 * from each field before the empty check, and nothing is sent if any field ends up empty. The
 * reply on mHandler finishes the screen with RESULT_FIRST_USER on a positive result, shows
 * ShowError for other result codes, and shows a toast for each network failure.
 */
package com.obtatra.kuaiyao.areamanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddTownManager extends Activity {

	private EditText manager_name, manager_post, manager_phone;
	private Button Submitbutton;
	/**
	 * Read from the launching Intent's "area_id" extra; if that extra is absent, String.valueOf
	 * sends the text "null".
	 */
	private String area_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局文件
		setContentView(R.layout.activity_addtownmanager);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		// Same title rule as the add-area screen: 2 is town and 3 is village, and any other value
		// keeps the layout text.
		if (SysApp.getMe().getUserInfo().area_type == 2) // 获取area_type 2 镇
			layout_name.setText(R.string.add_townmanager_str);
		else if (SysApp.getMe().getUserInfo().area_type == 3) // 获取area_type 3 村
			layout_name.setText(R.string.add_townvillage_str);
		mNetObj = new NetInterface(mHandler);
		manager_name = (EditText) findViewById(R.id.manager_name);
		manager_post = (EditText) findViewById(R.id.manager_post);
		manager_phone = (EditText) findViewById(R.id.manager_phone);
		Submitbutton = (Button) findViewById(R.id.Submitbutton);
		area_id = getIntent().getStringExtra("area_id");
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.Submitbutton:
			// replaceAll drops every space, not only those at the ends: "a b " becomes "ab", and
			// input made only of spaces becomes empty and is rejected below.
			String manager_name_str = manager_name.getText().toString().replaceAll(" ", "");
			String manager_post_str = manager_post.getText().toString().replaceAll(" ", "");
			String manager_phone_str = manager_phone.getText().toString().replaceAll(" ", "");
			if (!manager_name_str.equals("") && !manager_post_str.equals("") && !manager_phone_str.equals("")) {
				// Disabled so a repeat tap cannot send a duplicate while the request is out.
				Submitbutton.setEnabled(false);
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				datas.put("user_name", String.valueOf(manager_name_str));
				// The post text is sent under the key "bei".
				datas.put("bei", String.valueOf(manager_post_str));
				datas.put("phone", String.valueOf(manager_phone_str));
				mNetObj.Common(NetInterface.Net_Add_TownManager, datas);
			}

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
			// Re-enabled for every reply so a failed request can be retried; a success disables it
			// again before finishing.
			Submitbutton.setEnabled(true);
			switch (msg.what) {
			case NetInterface.Net_Add_TownManager:
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = JsonGet.getInt(obj, "result");
					if (result <= 0) {
						ShowError.error(AddTownManager.this, result);
					} else {
						Submitbutton.setEnabled(false);
						Intent resultIntent = new Intent();
						AddTownManager.this.setResult(RESULT_FIRST_USER, resultIntent);
						AddTownManager.this.finish();
					}
				} catch (Exception e) {
					Toast.makeText(AddTownManager.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
				}
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(AddTownManager.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(AddTownManager.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(AddTownManager.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(AddTownManager.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}

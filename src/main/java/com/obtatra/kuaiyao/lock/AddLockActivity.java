/*
 * Screen for adding a lock to an area: it reads a lock name and a note, posts them as a
 * Net_Add_Lock request through NetInterface.Common, and reacts to the reply in mHandler. On
 * success it broadcasts the update_lock action and finishes with RESULT_FIRST_USER. Otherwise it
 * shows a toast or ShowError message and lets the user try again.
 */
package com.obtatra.kuaiyao.lock;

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

public class AddLockActivity extends Activity {
	
	private NetInterface mNetObj;
	
	private Button Submitbutton;
	
	private EditText lock_name;
	
	private EditText manager_post;
	
	private String area_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addlock);
		
		TextView layout_name=(TextView)findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.add_key_str));
        
		mNetObj=new NetInterface(mHandler);

		lock_name=(EditText)findViewById(R.id.lock_name);
		manager_post=(EditText)findViewById(R.id.manager_post);
		Submitbutton=(Button)findViewById(R.id.Submitbutton);
		
		// If the extra is missing, area_id is null and String.valueOf later sends the text "null".
		area_id=getIntent().getStringExtra("area_id");
	}
	
	//按钮触发函数
	public void ButtonClick(View v)
	{
		switch(v.getId()) {
		case R.id.Submitbutton:
			// Removes every plain space, inner ones too: "Front Door" is sent as "FrontDoor".
			String lock_name_str=lock_name.getText().toString().replaceAll(" ", "");
			String manager_post_str=manager_post.getText().toString().replaceAll(" ", "");
			// If either field is empty, the click does nothing and shows no message.
			if (!lock_name_str.equals("") && !manager_post_str.equals(""))
			{
				// Stays disabled until a message reaches mHandler, so a second tap cannot send a
				// duplicate request.
				Submitbutton.setEnabled(false);
				Map<String,String> datas=new HashMap<String, String>();
				datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
				datas.put("area_id", String.valueOf(area_id));
				datas.put("lock_name", String.valueOf(lock_name_str));
				datas.put("bei", String.valueOf(manager_post_str));
				mNetObj.Common(NetInterface.Net_Add_Lock,datas);
			}
		break;
		case R.id.return_bt:
			finish();
		break;
		}
	}

	private Handler mHandler=new Handler()
    {
        public void handleMessage(android.os.Message msg) {
            int reCode=0;
        	// Any message re-enables the button, including error messages, so the user can retry.
        	Submitbutton.setEnabled(true);
            switch(msg.what)
            {
            case NetInterface.Net_Exception_Error:
                Toast.makeText(AddLockActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
            	break;
            case NetInterface.Net_Submit_Data_Error:
            	Toast.makeText(AddLockActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
            break;
            case NetInterface.Net_IO_Error:
            	Toast.makeText(AddLockActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
            break;
            case NetInterface.Net_URL_Error:
            	Toast.makeText(AddLockActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
            break;
            case NetInterface.Net_Add_Lock:
            	JSONObject obj = (JSONObject) msg.obj;
            	try {
            		// A missing or null result reads as 0, so it takes the error branch and
            		// ShowError gets 0.
            		reCode = JsonGet.getInt(obj, "result");//大于0表示成功，否则为错误码
            		if (reCode>0)
            		{
            			// Disabled again so the button cannot be used while the screen is
            			// finishing.
            			Submitbutton.setEnabled(false);
            			// 发送广播
            			Intent mIntent = new Intent("com.obtatra.kuaiyao.update_lock");
            			sendBroadcast(mIntent);
            			// 返回上一个页面并刷新
            			Intent resultIntent = new Intent();
            			// RESULT_FIRST_USER tells the calling screen, through onActivityResult,
            			// that a lock was added.
            			setResult(RESULT_FIRST_USER,resultIntent);
            			finish();
            		}else{
            			ShowError.error(AddLockActivity.this, reCode);
            		}
            	}catch(Exception e)
            	{
            		Toast.makeText(AddLockActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            	}
            	break;
            }
        };
    };
}

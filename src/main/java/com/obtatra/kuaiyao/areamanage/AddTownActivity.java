/*
 * Lets the user create a new area one level below their own. It checks that a name and address
 * were typed and posts them, with the user's ids, through NetInterface. The reply is handled on
 * mHandler: a positive result code ends the screen with RESULT_FIRST_USER so the caller can reload
 * its list. A zero or negative code is shown through ShowError, and each transport failure shows
 * its own toast. The submit button is disabled while a request is out and re-enabled when any
 * reply arrives.
 */
package com.obtatra.kuaiyao.areamanage;

import android.app.Activity;
import android.content.Context;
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
import com.obtatra.kuaiyao.tool.CustomProgressDialog;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddTownActivity extends Activity {

    private CustomProgressDialog progressDialog;
    private Context context;
    private EditText area_name, area_address;
    private Button Submitbutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局文件
        setContentView(R.layout.activity_addtown);
        TextView layout_name = (TextView) findViewById(R.id.layout_name);
        // The title follows the user's own level: 2 gives the town title and 3 the village title,
        // while any other value keeps the layout's default text.
        if (SysApp.getMe().getUserInfo().area_type == 2) // 获取area_type 2 镇
            layout_name.setText(R.string.add_town_str);
        else if (SysApp.getMe().getUserInfo().area_type == 3) // 获取area_type 3 村
            layout_name.setText(R.string.add_village_str);
        // mHandler is a field initializer, so it already exists when it is handed to NetInterface
        // here.
        mNetObj = new NetInterface(mHandler);
        progressDialog = CustomProgressDialog.createDialog(AddTownActivity.this);
        area_name = (EditText) findViewById(R.id.area_name);
        area_address = (EditText) findViewById(R.id.area_address);
        Submitbutton = (Button) findViewById(R.id.Submitbutton);
    }

    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.Submitbutton:
                // Only exactly empty text is rejected, so a name made of spaces passes; when
                // either field is empty nothing is sent and no message is shown.
                if (!area_name.getText().toString().equals("") && !area_address.getText().toString().equals("")) {
                    // Disabled so a second tap cannot send a duplicate request while this one is
                    // out; mHandler turns it back on.
                    Submitbutton.setEnabled(false);
                    Map<String, String> datas = new HashMap<String, String>();
                    datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().user_id));
                    datas.put("area_id", String.valueOf(SysApp.getMe().getUserInfo().area_id));
                    // The new area sits one level below the user's, so a user with area_type 2
                    // sends 3.
                    datas.put("area_type", String.valueOf(SysApp.getMe().getUserInfo().area_type + 1));
                    datas.put("area_name", String.valueOf(area_name.getText().toString()));
                    datas.put("address", String.valueOf(area_address.getText().toString()));
                    mNetObj.Common(NetInterface.Net_Add_TownArea, datas);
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
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Every reply, success or failure, re-enables the button first so the user can retry
            // after an error.
            Submitbutton.setEnabled(true);
            switch (msg.what) {
                case NetInterface.Net_Add_TownArea: // 添加区域
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        int result = JsonGet.getInt(obj, "result");
                        // Zero or a negative value is an error code handed to ShowError; any
                        // positive value counts as success.
                        if (result <= 0) {
                            Submitbutton.setEnabled(true);
                            ShowError.error(AddTownActivity.this, result);
                        } else {
                            Submitbutton.setEnabled(false);
                            Intent resultIntent = new Intent();
                            // RESULT_FIRST_USER is the code AreaManageActivity.onActivityResult
                            // watches for before it reloads its grid.
                            AddTownActivity.this.setResult(RESULT_FIRST_USER, resultIntent);
                            AddTownActivity.this.finish();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(AddTownActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case NetInterface.Net_Exception_Error:
                    Toast.makeText(AddTownActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_Submit_Data_Error:
                    Toast.makeText(AddTownActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_IO_Error:
                    Toast.makeText(AddTownActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_URL_Error:
                    Toast.makeText(AddTownActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}

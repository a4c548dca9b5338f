/*
 * Shows the settings screen, where the logout button asks for confirmation in a dialog. Confirming
 * resets the shared user record in SysApp field by field, calls emptydata on the config, opens
 * LoginActivity and closes this screen. Cancelling only dismisses the dialog.
 */
package com.obtatra.kuaiyao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtatra.kuaiyao.LoginActivity;
import com.obtatra.kuaiyao.R;
import com.obtatra.kuaiyao.SysApp;

/**
 * 系统设置Activity
 */
public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TextView layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.main_settingstr));
    }
    /**
     * Dispatches on view id: return_bt closes the screen and logout_bt opens the confirmation
     * dialog.
     */
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.return_bt:
                finish();
                break;
            case R.id.logout_bt:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_log_out_hint);
                builder.setMessage(R.string.str_log_out);
                builder.setPositiveButton(R.string.str_affirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the shared user object in place instead of replacing it:
                                // numeric fields go to 0 and strings to empty.
                                SysApp.getMe().getUserInfo().user_id=0;
                                SysApp.getMe().getUserInfo().area_type=0;
                                SysApp.getMe().getUserInfo().area_id=0;
                                SysApp.getMe().getUserInfo().Locking=0;
                                SysApp.getMe().getUserInfo().Account="";
                                SysApp.getMe().getUserInfo().area_num="";
                                SysApp.getMe().getUserInfo().PassWord="";
                                SysApp.getMe().getUserInfo().area_name="";
                                SysApp.getMe().getConfig().emptydata();
                                // No intent flags are set, so only this screen is closed; other
                                // activities below it stay on the back stack.
                                startActivity(new Intent(SettingActivity.this,
                                        LoginActivity.class));
                                finish();
                            }
                        });
                builder.setNegativeButton(R.string.str_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                Dialog noticeDialog = builder.create();
                noticeDialog.show();
                break;
            default:
                break;
        }
    }
}

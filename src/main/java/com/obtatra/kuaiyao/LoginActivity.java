/*
 * Login screen for a phone number and a verification code sent by SMS or by voice call.
 * ButtonClick validates the input, disables the relevant buttons and starts one of three
 * runnables, each of which passes the phone number (and code) to NetInterface together with
 * mHandler. Replies come back to mHandler keyed by msg.what. A successful login copies the
 * returned user and area fields into SysApp's shared UserInfo, saves them through its config and
 * opens MainActivity. iStep is the shared resend countdown: a successful code request sets it to
 * 60 and a refresh runnable lowers it once a second.
 */
package com.obtatra.kuaiyao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.CustomProgressDialog;
import com.obtatra.kuaiyao.tool.ExitApplication;
import com.obtatra.kuaiyao.tool.ShowError;
import com.obtatra.kuaiyao.tool.Validate;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends Activity {// 登录模块

    private EditText mPhoneView;//手机号输入框
    private EditText mVerCodeView;//验证码输入框
    private Button mVerCodeBnt;//获取验证码按钮
    private Button Submitbutton;//提交按钮
    private CustomProgressDialog progressDialog = null;// 自定义的提示框
    private TextView voice_string;//语音验证码按钮
    private LinearLayout voice_VerCode;
    private Context context;
    /**
     * Seconds left before another code may be requested; both refresh runnables decrement this one
     * counter, and handleMessage keeps the code buttons disabled while it is above zero.
     */
    private int iStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ExitApplication.getInstance().addActivity(this);// 添加Activity集合，便于统一退出系统
        context = getApplicationContext();
        mPhoneView = (EditText) findViewById(R.id.PhoneeditText);
        mVerCodeView = (EditText) findViewById(R.id.VerCodeeditText);
        mVerCodeBnt = (Button) findViewById(R.id.VerCodebutton);
        Submitbutton = (Button) findViewById(R.id.Submitbutton);
        progressDialog = CustomProgressDialog.createDialog(this);// 初始化自定义进度条
        voice_string = (TextView) findViewById(R.id.voice_string);
        voice_VerCode = (LinearLayout) findViewById(R.id.voice_VerCode);
        TextView version_number = (TextView) findViewById(R.id.version_number);
        //显示版本号
        version_number.setText(String.format(getResources().getString(R.string.version_number), ShowError.getVersionCode(this)));
        // Prefills the form from the last successful login, which handleMessage saves under
        // "Account" and "PassWord"; the PassWord slot holds the verification code that was
        // submitted.
        String phone = SysApp.getMe().getConfig().getData("Account");
        mPhoneView.setText(phone);
        String vercode = SysApp.getMe().getConfig().getData("PassWord");
        mVerCodeView.setText(vercode);
    }

    /**
     * Dispatches on the view id; each branch rejects an invalid phone number with a toast before
     * any network work is started.
     */
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.Submitbutton:
                //检测电话和验证码格式合法性
                if (Validate.isMobileNO(mPhoneView.getText().toString()) == false) {
                    Toast.makeText(LoginActivity.this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
                } else if (mVerCodeView.getText().toString().length() < 4) {
                    Toast.makeText(LoginActivity.this, R.string.str_error_vercode, Toast.LENGTH_SHORT).show();
                } else {
                    // Stays disabled until handleMessage re-enables it on any reply, so a second
                    // login cannot be started while one is pending.
                    Submitbutton.setEnabled(false);
                    progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
                    progressDialog.show();
                    // The login request runs off the main thread, and its result comes back
                    // through mHandler.
                    new Thread(mLoginRun).start();
                }
            break;
        case R.id.VerCodebutton:
            if (Validate.isMobileNO(mPhoneView.getText().toString()) == false) {
                Toast.makeText(LoginActivity.this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
            } else {
                // Both code buttons are disabled together so SMS and voice requests cannot
                // overlap; handleMessage re-enables them when the request fails.
                mVerCodeBnt.setEnabled(false);
                voice_VerCode.setEnabled(false);
                new Thread(mGetVerCode).start();
            }
            break;
        //获取语音验证码
        case R.id.voice_VerCode:
            if (Validate.isMobileNO(mPhoneView.getText().toString()) == false) {
                Toast.makeText(LoginActivity.this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
            } else {
                mVerCodeBnt.setEnabled(false);
                voice_VerCode.setEnabled(false);
                // Posted, not started on a new thread: GetVerCode itself sends the request from a
                // worker thread.
                mHandler.post(mGetVoice);
            }
        }
    }

    /**
     * Shows the remaining seconds, then decrements. With iStep = 60 the button first reads 60.
     * After 60 runs, about a minute later, iStep reaches 0, the voice option is made visible and
     * both buttons return to their idle state.
     */
    private Runnable mRefreshVerCode = new Runnable() {//更新验证码按钮文字
        @Override
        public void run() {
            mVerCodeBnt.setText(String.format(getResources().getString(R.string.login_reget_vercode), iStep));
            iStep--;
            if (iStep > 0)
                mHandler.postDelayed(this, 1000);
            else {
                voice_VerCode.setVisibility(View.VISIBLE);
                mVerCodeBnt.setEnabled(true);
                voice_VerCode.setEnabled(true);
                mVerCodeBnt.setText(R.string.login_get_vercode);
            }
        }
    };
    /**
     * Same countdown as mRefreshVerCode, but it writes the seconds into the voice label instead of
     * the SMS button.
     */
    private Runnable mRefreshvoice=new Runnable() {//更新语音验证码按钮文字
        @Override
        public void run() {
            voice_string.setText(String.format(getResources().getString(R.string.login_reget_vercode), iStep));
            iStep--;
            if (iStep>0)
                mHandler.postDelayed(this,1000);
            else {
                mVerCodeBnt.setEnabled(true);
                voice_VerCode.setEnabled(true);
                voice_string.setText(R.string.login_get_voice);
            }
        }
    };

    /**
     * Created with no looper argument on the main thread, so handleMessage runs there and may
     * update views even when the message was sent from a worker thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            JSONObject obj;
            // Every reply, including errors, ends the busy state first; the code buttons stay
            // disabled while a resend countdown runs. Success branches below may disable buttons again.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            Submitbutton.setEnabled(true);
            if (iStep <= 0) {
                mVerCodeBnt.setEnabled(true);
                voice_VerCode.setEnabled(true);
            }
            switch (msg.what) {
                case NetInterface.Net_Accout_Login:
                    JSONObject recRoot = (JSONObject) msg.obj;
                    // A result of zero or below is an error code that ShowError turns into a
                    // message; a positive result means the login succeeded.
                    int result = JsonGet.getInt(recRoot, "result");
                    if (result <= 0)
                        ShowError.error(LoginActivity.this, result);
                    else {
                        SysApp.getMe().getUserInfo().user_id = JsonGet.getInt(recRoot, "user_id");
                        SysApp.getMe().getUserInfo().area_id = JsonGet.getInt(recRoot, "area_id");
                        SysApp.getMe().getUserInfo().area_type = JsonGet.getInt(recRoot, "area_type");
                        SysApp.getMe().getUserInfo().area_name = JsonGet.getStr(recRoot, "area_name");
                        SysApp.getMe().getUserInfo().area_num = JsonGet.getStr(recRoot, "area_num");
                        // Account and PassWord were stored in UserInfo by mLoginRun before the
                        // request was sent, so the saved values are exactly the ones that were
                        // submitted.
                        SysApp.getMe().getConfig().saveData("user_id", SysApp.getMe().getUserInfo().user_id);
                        SysApp.getMe().getConfig().saveData("Account", SysApp.getMe().getUserInfo().Account);
                        SysApp.getMe().getConfig().saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);
                        SysApp.getMe().getConfig().saveData("area_id", SysApp.getMe().getUserInfo().area_id);
                        SysApp.getMe().getConfig().saveData("area_type", SysApp.getMe().getUserInfo().area_type);
                        SysApp.getMe().getConfig().saveData("area_name", SysApp.getMe().getUserInfo().area_name);
                        SysApp.getMe().getConfig().saveData("area_num", SysApp.getMe().getUserInfo().area_num);
                        Intent mStarti = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(mStarti);
                        // finish() removes the login screen so that going back from MainActivity
                        // does not return here.
                        finish();
                    }
                    break;
                case NetInterface.Net_Accout_GetVerCode:
                    obj = (JSONObject) msg.obj;
                    try {
                        result = JsonGet.getInt(obj, "result");// 获取发送短信返回结果码
                        if (result <= 0) {
                            mVerCodeBnt.setEnabled(true);
                            voice_VerCode.setEnabled(true);
                            ShowError.error(LoginActivity.this, result);
                        } else {
                            mVerCodeBnt.setEnabled(false);
                            voice_VerCode.setEnabled(false);
                            // Starts the 60-second resend lock. The buttons are disabled again
                            // because the block at the top of handleMessage has just re-enabled
                            // them while iStep was still zero.
                            iStep = 60;
                            mHandler.post(mRefreshVerCode);
                        }
                    } catch (NumberFormatException e) {
                        mVerCodeBnt.setEnabled(true);
                        Toast.makeText(LoginActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case NetInterface.Net_Accout_GetVoice:
                    obj = (JSONObject) msg.obj;
                    try {
                        result = JsonGet.getInt(obj, "result");// 获取语音验证码返回结果码
                        if (result <= 0) {
                            Submitbutton.setEnabled(true);
                            voice_VerCode.setEnabled(true);
                            ShowError.error(LoginActivity.this, result);
                        } else {
                            mVerCodeBnt.setEnabled(false);
                            voice_VerCode.setEnabled(false);
                            // Same lock as for SMS codes, but counted down in the voice label by
                            // mRefreshvoice.
                            iStep = 60;
                            mHandler.post(mRefreshvoice);
                        }
                    } catch (NumberFormatException e) {
                        Submitbutton.setEnabled(true);
                        voice_VerCode.setEnabled(true);
                        Toast.makeText(LoginActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Transport failures carry no JSON and only show a toast; the busy state was
                // already cleared at the top of handleMessage.
                case NetInterface.Net_Exception_Error://网络异常
                    Toast.makeText(LoginActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_Submit_Data_Error://提交错误
                    Toast.makeText(LoginActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_IO_Error://数据包错误
                    Toast.makeText(LoginActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                case NetInterface.Net_URL_Error://网址错误
                    Toast.makeText(LoginActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        ;
    };
    /**
     * Started on a new thread by ButtonClick; mGetVoice makes the same GetVerCode call with a
     * different message code, and handleMessage uses that code to tell SMS replies from voice
     * replies.
     */
    Runnable mGetVerCode = new Runnable() {// 获取验证码接口
        @Override
        public void run() {
            String phone = mPhoneView.getText().toString();
            NetInterface net = new NetInterface(mHandler);
            net.GetVerCode(NetInterface.Net_Accout_GetVerCode, phone);
        }
    };
    /**
     * 获取语音验证码
     */
    Runnable mGetVoice =new Runnable() {
        @Override
        public void run() {
            String phone = mPhoneView.getText().toString();
            NetInterface net = new NetInterface(mHandler);
            net.GetVerCode(NetInterface.Net_Accout_GetVoice, phone);
        }
    };
    /**
     * Records the submitted credentials in the shared UserInfo before sending, so that
     * handleMessage can save them once the login succeeds.
     */
    Runnable mLoginRun = new Runnable() {//登录接口
        @Override
        public void run() {
            String phone = mPhoneView.getText().toString();
            String vercode = mVerCodeView.getText().toString();
            SysApp.getMe().getUserInfo().Account = phone;
            SysApp.getMe().getUserInfo().PassWord = vercode;
            NetInterface net = new NetInterface(mHandler);
            net.Login(phone, vercode);
        }
    };
    /**
     * Static, so the flag is shared by every instance of this activity; true means back was
     * pressed within the last two seconds.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 两次点击退出
        // Only the first down event of a press counts, so holding the back key does not register
        // as a second press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            exitBy2Click();
        }
        return false;
    }

    /**
     * The first press arms isExit and a timer clears it after 2000 ms; a second press inside that
     * window closes every activity registered with ExitApplication. For example, presses at 0 ms
     * and 1500 ms exit the app, while a second press at 2500 ms only shows the toast again.
     */
    private void exitBy2Click() {
        if (isExit == false) {
            isExit = true;
            Toast.makeText(this, getResources().getString(R.string.quit_app),
                    Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            ExitApplication.getInstance().exit();// 退出程序
        }
    }
}

/*
 * Sends POST requests to the lock service on background threads and hands each reply back through
 * the Handler given to the constructor. Common builds a parameter map from a request code plus
 * caller data, signs it with getPostVerify, posts it, parses the reply as a JSONObject and sends
 * it as a Message whose what is the request code. Login, GetVerCode and CECommon follow the same
 * pattern without the signature. An exception in any worker becomes a Net_Exception_Error message
 * carrying the exception text, so the handler must tell replies from errors by what before casting
 * obj.
 */
package com.obtatra.kuaiyao.internet;

import android.os.Handler;
import android.os.Message;

import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.tool.Encrypt;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NetInterface {
	
	private static final String TAG="NetInterface";
	
	public final static String ServerUrl="https://api.lockservice.example";
	
	/**
	 * Every reply and error goes to this handler from a worker thread, so the handler's looper
	 * decides which thread processes them.
	 */
	private Handler _handler=null;
	
	public NetInterface(Handler pHandler)
	{
		_handler=pHandler;
	}
	
	public final static int Net_Indent_GetList=210;
	
    public final static int Net_GetModel=1001;
	
    public final static int Net_Submit_Hz=501;
    
    public final static int Net_Submit_opinions=261; // 提交用户意见建议
    
    /**
     * Messages with this code carry a String (the exception text) in obj, not a JSONObject.
     */
    public final static int Net_Exception_Error=20095; // 异常错误
	
	public final static int Net_Submit_Data_Error=20096; // 提交错误
	
	public final static int Net_IO_Error=20097; // 输入输出错误
	
	public final static int Net_URL_Error=20098; // 无效的URL

	public final static int Net_Get_Data_Error=20099; // 获取数据错误
    
    public final static int Net_Accout_Login=210; // 用户登录
    
    public final static int Net_Accout_GetVerCode=211; // 获取验证码
    
    public final static int Net_Accout_GetVoice=212; // 获取语音验证码
    
    public final static int Net_Get_Version=201; // 获取最新版本
    
    public final static int Net_Get_Locks=220; // 获取智能锁数据
    
    public final static int Net_Add_Lock=231; // 添加一把新锁
    
    public final static int Net_Delete_Lock=232; // 删除一把锁
    
    public final static int Net_Slok_Bine=234; // 智能锁进行绑定

	public final static int Net_Add_LockUser = 235; // 添加智能锁用户

	public final static int Net_Get_LockManagre = 236; // 获取智能锁用户列表

	public final static int Net_Delete_LockManagre = 237; // 删除智能锁用户
    
    public final static int Net_Submit_Record=241; // 提交出入记录
    
    public final static int Net_Get_Records=242; // 获取出入记录
    
    public final static int Net_Add_TownArea=251; // 添加街道办小区
    
    public final static int Net_Get_Roomlist=252; // 获取房间列表
    
    public final static int Net_Delete_Area=253; // 删除小区

	public final static int Net_Get_TownAreas = 254; // 获取街道办小区

	public final static int Net_Get_VillageLocks = 256; // 获取小区的锁

	public final static int Net_Add_TownManager = 261; // 添加一个街道办管理员用户

	public final static int Net_Get_TownManagers = 262; // 获取一个街道办管理员用户列表
    
	/**
	 * The lock is held only while the thread is created and started; the request itself runs
	 * outside it, so calls can overlap.
	 */
	public synchronized void Common(final int Code,final Map<String, String> datas)
	{
		new Thread (new Runnable() {
			public void run() {
				try {
					Map<String, String> para = new HashMap<String, String>();
		            para.put("code", String.valueOf(Code));
		            // code goes in first, so a "code" entry in datas replaces it.
		            para.putAll(datas);
		            
		            // The signature is computed before vkey is added, so it covers code and every
		            // caller entry but not itself.
		            para.put("vkey", String.valueOf(getPostVerify(para)));//包含key
		            
		            String result = HttpClient.postFromHttpClient(ServerUrl, para);

		            // A reply that is not JSON object text throws here and is reported as
		            // Net_Exception_Error.
		            JSONObject recRoot = new JSONObject(result);
		            Message msg = new Message();
		            msg.what =Code;
		            msg.obj = recRoot;
		            _handler.sendMessage(msg);
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
		     }
        }
        ).start();
	}
	
	/**
	 * Unsigned request: only the caller's code and the phone number are posted, and the reply
	 * comes back under that same code.
	 */
	public void GetVerCode(final int code,final String phone)
	{
		new Thread (new Runnable() {
			public void run()
			{
				try {
					Map<String, String> para = new HashMap<String, String>();
		            para.put("code", String.valueOf(code));
		            para.put("phone", phone);
		            
		            String result = HttpClient.postFromHttpClient(ServerUrl, para);

		            JSONObject recRoot = new JSONObject(result);
		            
		            Message msg = new Message();
		            msg.what =code;
		            msg.obj = recRoot;
		            _handler.sendMessage(msg);
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
			}
        }
        ).start();
	}
	
	/**
	 * Unsigned request; the password is sent as its MD5 hash, and the reply arrives with what set
	 * to Net_Accout_Login.
	 */
	public void Login(final String phone,final String pass)
	{
		new Thread (new Runnable() {
			public void run()
			{
				try {
					Map<String, String> para = new HashMap<String, String>();
		            para.put("code", String.valueOf(NetInterface.Net_Accout_Login));
		            para.put("phone", String.valueOf(phone));
		            para.put("password", Encrypt.getMD5(pass));
		            
		            String result = HttpClient.postFromHttpClient(ServerUrl, para);

		            JSONObject recRoot = new JSONObject(result);
		            
		            Message msg = new Message();
		            msg.what =NetInterface.Net_Accout_Login;
		            msg.obj = recRoot;
		            _handler.sendMessage(msg);
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
			}
        }
        ).start();
	}
	
	private void sendErrorMsg(int msgCode,String msgStr)
	{
		Message msg = new Message();
		msg.what =msgCode;
        msg.obj = msgStr;
        _handler.sendMessage(msg);
	}
	
	/**
	 * Joins the parameters in key order as key=value pairs separated by "&", with null values
	 * written as empty, then hashes that text together with the stored password's hash. For
	 * example {code=231, area_id=5} becomes "area_id=5&code=231", and the result is
	 * MD5("area_id=5&code=231" + MD5(password)).
	 */
	public static String getPostVerify(Map<String,String> params)
	{
		String tmpStr="";
		// Empty or null input returns "" with no hashing and no password lookup.
		if (params==null || params.isEmpty()) return "";
		Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
        sortMap.putAll(params);//根据KEY排序
        for (Map.Entry<String, String> mapping : sortMap.entrySet())
        {
        	// After the first pair tmpStr always contains "=", so every later pair is preceded by
        	// exactly one "&".
        	if (!ComUtils.StrIsEmpty(tmpStr))  tmpStr+="&";
        	tmpStr+=mapping.getKey()+"="+((mapping.getValue()==null)?"":mapping.getValue());
        }
        // The password is reloaded from config into the shared user info on every call, so the
        // signature follows the latest saved value.
        SysApp.getMe().getUserInfo().PassWord=SysApp.getMe().getConfig().getData("PassWord");
        tmpStr=Encrypt.getMD5(tmpStr+ Encrypt.getMD5(SysApp.getMe().getUserInfo().PassWord));
        return tmpStr;
	}
  
    /**
     * Plain String ordering, so keys sort by character code and uppercase letters come before
     * lowercase.
     */
    public static class MapKeyComparator implements Comparator<String>{  
        public int compare(String str1, String str2) {    
            return str1.compareTo(str2);  
        }
    } 
	
	/**
	 * Posts only the caller's data, with no code or vkey, to a separate customer endpoint built by
	 * appending method to its base path; the reply comes back under Code.
	 */
	public synchronized void CECommon(final int Code,final String method,final Map<String, String> datas)
	{
		new Thread (new Runnable() {
			public void run() {
				try {
					Map<String, String> para = new HashMap<String, String>();
		            para.putAll(datas);
		            
		            String result = HttpClient.postFromHttpClient("https://customer.lockservice.example/f/customer/index.php/Home/Index/"+method, para);

		            JSONObject recRoot = new JSONObject(result);
		            
		            Message msg = new Message();
		            msg.what =Code;
		            msg.obj = recRoot;
		            _handler.sendMessage(msg);
				} catch (Exception e) {
					sendErrorMsg(Net_Exception_Error, e.toString());
				}
		     }
        }
        ).start();
	}
}

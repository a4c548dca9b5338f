/*
 * Asks the server for the latest version. When the reply's result is positive and its version_code
 * exceeds the installed one, it stores the flag and download URL on the shared user info and sends
 * message 30001 to the given handler.
 */
package com.obtatra.kuaiyao.update;

import android.content.Context;
import android.os.Handler;

import com.obtatra.kuaiyao.SysApp;
import com.obtatra.kuaiyao.internet.HttpClient;
import com.obtatra.kuaiyao.internet.JsonGet;
import com.obtatra.kuaiyao.internet.NetInterface;
import com.obtatra.kuaiyao.tool.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检查新版本：服务器的版本号大于已安装的版本号时发出30001
 */
public class UpdateManager {
	private Handler mHandler;
	private Context mContext;

	public UpdateManager(Handler handler, Context context) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * 在子线程中调用
	 */
	public void checkUpdate() {
		// The HTTP call blocks, hence the background-thread rule. Any network or JSON error ends
		// the check without a message, just as when there is no update.
		try {
			Map<String, String> para = new HashMap<String, String>();
			para.put("code", String.valueOf(NetInterface.Net_Get_Version));
			JSONObject recRoot = new JSONObject(HttpClient.postFromHttpClient(NetInterface.ServerUrl, para));
			if (JsonGet.getInt(recRoot, "result") > 0
					&& JsonGet.getInt(recRoot, "version_code") > ShowError.getVersionCode(mContext)) {
				SysApp.getMe().getUserInfo().ifupdate = 1;
				SysApp.getMe().getUserInfo().downloadUrl = JsonGet.getStr(recRoot, "url");
				mHandler.sendEmptyMessage(30001);
			}
		} catch (Exception e) {
		}
	}
}

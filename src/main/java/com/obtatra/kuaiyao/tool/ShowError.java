/*
 * Maps server result codes to toast messages, and reads the installed version code that update
 * checks compare against.
 */
package com.obtatra.kuaiyao.tool;

import android.content.Context;
import android.widget.Toast;

import com.obtatra.kuaiyao.R;

/**
 * 服务器错误码提示
 */
public class ShowError {
	public static void error(Context context, int code) {
		String msg;
		switch (code) {
		case 0:
			msg = context.getString(R.string.str_error_fail);
			break;
		case -1:// 用户不存在
			msg = context.getString(R.string.str_error_user);
			break;
		case -2:// 验证码错误
			msg = context.getString(R.string.str_error_vercode_wrong);
			break;
		case -3:// vkey校验失败
			msg = context.getString(R.string.str_error_verify);
			break;
		case -4:// 没有权限
			msg = context.getString(R.string.str_error_purview);
			break;
		case -5:// 数据不存在
			msg = context.getString(R.string.str_error_exist);
			break;
		default:
			// Codes with no case, positive ones included, fall through to a formatted message that
			// shows the number, for example -7.
			msg = String.format(context.getString(R.string.str_error_code), code);
			break;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// A failed lookup returns 0, so any positive server version counts as newer.
			return 0;
		}
	}
}

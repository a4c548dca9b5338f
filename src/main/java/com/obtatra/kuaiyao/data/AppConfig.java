/*
 * Captures the screen's display metrics once at construction and wraps the default
 * SharedPreferences. Every stored value is written as a string and read back through getData.
 */
package com.obtatra.kuaiyao.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.obtatra.kuaiyao.internet.ComUtils;
import com.obtatra.kuaiyao.tool.Encrypt;

/**
 * <pre>
 *     desc   : 配置
 * </pre>
 */
public class AppConfig {
	public static final int SCAN_QR_RESULT = 110001;
	public static final int AP_DOWN_OVER = 110002;
	public static final int ADD_CARD_WHAT = 100001;
	public static final int ADD_DOOR_WHAT = 100002;
	// 用于加密解密key
	private final String DESKEY = "DES_KEY_PLACEHOLDER";
	// 配置文件名称
	private final String CONFIG_FNAME = "appcon.dat";

	public int DesktopW = 0;
	public int DesktopH = 0;
	public float Density = 0;
	public int DensityDpi = 0;
	public float Xdpi = 0;
	public float Ydip = 0;

	public String DeviceMAC = null;

	private Context mContext;
	private SharedPreferences mSharePre;

	public AppConfig(Context context) {
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mSharePre = PreferenceManager.getDefaultSharedPreferences(mContext);
		DesktopW = dm.widthPixels;
		DesktopH = dm.heightPixels;
		Density = dm.density;
		DensityDpi = dm.densityDpi;
		Xdpi = dm.xdpi;
		Ydip = dm.ydpi;
	}

	/**
	 * commit writes synchronously. Nothing is saved if the preferences could not be obtained.
	 */
	public void saveData(String key, String val) {
		if (mSharePre != null) {
			SharedPreferences.Editor sharedata = mSharePre.edit();
			sharedata.putString(key, val);
			sharedata.commit();
		}
	}

	/**
	 * The overloads store String.valueOf(val); for example saveData("k", true) stores "true", and
	 * callers must parse the result of getData back.
	 */
	public void saveData(String key, int val) {
		saveData(key, String.valueOf(val));
	}

	public void saveData(String key, boolean val) {
		saveData(key, String.valueOf(val));
	}

	public void saveData(String key, float val) {
		saveData(key, String.valueOf(val));
	}

	/**
	 * Returns an empty string for an empty key, a missing entry or missing preferences, so callers
	 * cannot tell these cases apart.
	 */
	public String getData(String key) {
		String reStr = "";
		if (!ComUtils.StrIsEmpty(key) && mSharePre != null) {
			reStr = mSharePre.getString(key, "");
		}
		return reStr;
	}

	public String getDESKey() {
		// Returns the MD5 of the fixed constant, recomputed on every call.
		return Encrypt.getMD5(DESKEY);
	}

	public void emptydata() {
		// "versions" is read with getInt, so it must have been stored as an int; a string written
		// by saveData under that key would make getInt throw ClassCastException.
		int lastVersion = mSharePre.getInt("versions", 0);
		String remail = mSharePre.getString("Account", "");
		String rpwd = mSharePre.getString("PassWord", "");
		// Clears every preference, then writes back the saved version, account and password, each
		// in its own commit.
		mSharePre.edit().clear().commit();
		mSharePre.edit().putInt("versions", lastVersion).commit();
		mSharePre.edit().putString("Account", remail).commit();
		mSharePre.edit().putString("PassWord", rpwd).commit();
	}

}

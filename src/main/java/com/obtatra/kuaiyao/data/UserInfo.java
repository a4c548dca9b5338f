/*
 * Holds the signed-in user's fields and cached JSON arrays of locks, records and notices. Every
 * field starts at zero, an empty string or an empty array.
 */
package com.obtatra.kuaiyao.data;

import org.json.JSONArray;

/**
 * <pre>
 *     desc   : 用户信息
 * </pre>
 */
public class UserInfo {

	public int user_id = 0;
	/**
	 * Used by BLEHandleService as an index into the app's lock list when choosing which lock's key
	 * to send.
	 */
	public int Locking = 0;
	public int ifupdate = 0;
	public int if_new_message = 0;
	public int area_id = 0;
	public int area_type = 0;

	public String Account = "";
	public String mInfoStr = "";
	public String PassWord = "";
	public String Pushid = "";
	public long eset_time = 0;
	public String downloadUrl = "";
	public String encrypt = "";
	public String list_tag_str = "";
	public String area_name = "";
	public String area_num = "";
	public JSONArray mLockJSONs = new JSONArray();
	public JSONArray mRecordJSONs = new JSONArray();
	public JSONArray mInformJSONs = new JSONArray();

	public UserInfo() {
	}
}

/*
 * Holds one lock's fields parsed from a JSON object and keeps the raw JSON text, which toString
 * returns (null for the empty constructor). BLEHandleService matches scanned addresses against
 * lock_mac and sends key only when jihuo is 0.
 */
package com.obtatra.kuaiyao.data;

import com.obtatra.kuaiyao.internet.JsonGet;

import org.json.JSONObject;

public class LockObj {
	public String lock_mac;
	public String lock_name;
	public int lock_id;
	public String lock_address = "";
	public String lock_num;
	public int type;
	public int jihuo = 0;
	public String key = "LOCK_KEY_PLACEHOLDER";
	public String facility_id = "";
	public String mInfoStr;
	public LockObj(){
	}
	
	public LockObj(JSONObject data){
		mInfoStr = data.toString();
		lock_id = JsonGet.getInt(data, "lock_id");
		lock_mac = JsonGet.getUStr(data, "lock_mac");
		// An empty lock_mac is replaced by a fixed fallback address.
		if (lock_mac.equals("")) {
			lock_mac = "DE:EE:DF:8F:53:81";
		}
		lock_name = JsonGet.getUStr(data, "lock_name");
		lock_address = JsonGet.getUStr(data, "lock_address");
		lock_num = JsonGet.getUStr(data, "lock_num");
		type = JsonGet.getInt(data, "type");
		key = JsonGet.getUStr(data, "key");
		jihuo = JsonGet.getInt(data, "jihuo");
	}
	
	
	@Override
	public String toString() {
		return mInfoStr;
	}
}

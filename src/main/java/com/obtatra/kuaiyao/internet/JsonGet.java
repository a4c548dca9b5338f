/*
 * Reads one field from a JSONObject without throwing, returning 0 or an empty string when the key
 * is absent, JSON null or unreadable, and printing any parse error.
 */
package com.obtatra.kuaiyao.internet;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {
	public static int getInt(JSONObject data,String findStr)
	{
		int reStr=0;
		try {
			if (!data.isNull(findStr))  reStr = data.getInt(findStr);
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return reStr;
	}
	
	public static String getStr(JSONObject data,String findStr)
	{
		String reStr="";
		try {
			if (!data.isNull(findStr))  reStr = data.getString(findStr);
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return reStr;
	}
	
	public static String getUStr(JSONObject data,String findStr)
	{
		String reStr="";
		try {
			// The raw string is passed through ComUtils.unicodeToString before being returned;
			// absent or null keys skip that call and give "".
			if (!data.isNull(findStr))  reStr = ComUtils.unicodeToString(data.getString(findStr));
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return reStr;
	}
}

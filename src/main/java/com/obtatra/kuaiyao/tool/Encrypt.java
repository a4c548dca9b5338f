/*
 * Hashing and JSON helpers: an MD5 hex digest of UTF-8 text, and an ascending numeric sort of a
 * JSONArray's objects by one field.
 */
package com.obtatra.kuaiyao.tool;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Encrypt {
	/**
	 * 32位小写MD5
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each digest byte gives two lowercase hex digits, so a successful digest is 32
				// characters; any failure returns "".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 按字段值从小到大排序
	 */
	public static JSONArray sortJsonArrayByDate(JSONArray array, final String field) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				// Missing or non-numeric fields count as 0, and the sort is stable, so ties keep
				// their input order.
				return Double.compare(a.optDouble(field, 0), b.optDouble(field, 0));
			}
		});
		return new JSONArray(list);
	}
}

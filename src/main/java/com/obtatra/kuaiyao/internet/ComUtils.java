package com.obtatra.kuaiyao.internet;

import android.content.Context;

public class ComUtils {
	public static boolean StrIsEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 把服务器返回的\\uXXXX转成文字，其余字符不变
	 */
	public static String unicodeToString(String str) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
				try {
					sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			sb.append(str.charAt(i));
			i++;
		}
		return sb.toString();
	}

	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the platform defines no status_bar_height resource.
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}

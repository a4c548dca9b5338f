/*
 * Checks that a string is an eleven-digit mobile number.
 */
package com.obtatra.kuaiyao.tool;

/**
 * 格式校验
 */
public class Validate {
	/**
	 * 中国大陆手机号：1开头，第二位3-9，共11位
	 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}
}

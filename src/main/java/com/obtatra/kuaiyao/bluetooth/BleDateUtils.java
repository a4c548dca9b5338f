/*
 * Turns a hex key into bytes and wraps them in a command 0x01 frame through
 * DataProcessUtil.makePacket; an odd trailing hex character is dropped.
 */
package com.obtatra.kuaiyao.bluetooth;

public class BleDateUtils {
	/**
	 * "0A1B" -> {0x0A, 0x1B}
	 */
	public static byte[] hexStr2Bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 读取锁id和状态的指令(0x01)
	 */
	public static byte[] getId(String key) {
		return DataProcessUtil.getInstance().makePacket((byte) 0x01, hexStr2Bytes(key));
	}
}

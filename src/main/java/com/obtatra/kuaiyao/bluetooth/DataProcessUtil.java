/*
 * Builds and checks lock frames in the layout the class comment gives, through one lazily created
 * shared instance. makePacket fills in the header, length, command and data, then stores the XOR
 * check over them. checkPacket recomputes the same check on received bytes. makeorder only joins
 * the lock id, the security code and the decoded key into a data part for makePacket.
 */
package com.obtatra.kuaiyao.bluetooth;

/**
 * 锁数据帧：[0]帧头0xA5，[1]数据长度n，[2]命令，[3..3+n)数据，[3+n]校验（[1]到[2+n]的异或）。
 * 应答的命令字节成功时为0x80|命令，成功应答的数据为锁id 8字节、安全码4字节、锁状态1字节、电量1字节。
 */
public class DataProcessUtil {
	public static final byte HEAD = (byte) 0xA5;
	private static DataProcessUtil instance;

	public static synchronized DataProcessUtil getInstance() {
		if (instance == null) {
			instance = new DataProcessUtil();
		}
		return instance;
	}

	public String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte one : b) {
			sb.append(String.format("%02X", one & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 组帧
	 */
	public byte[] makePacket(byte cmd, byte[] pdata) {
		byte[] packet = new byte[pdata.length + 4];
		packet[0] = HEAD;
		packet[1] = (byte) pdata.length;
		packet[2] = cmd;
		System.arraycopy(pdata, 0, packet, 3, pdata.length);
		// The check slot is still 0 when check runs, and check stops before it. For example, cmd
		// 0x01 with data 0A 1B gives A5 02 01 0A 1B 12, since 02^01^0A^1B = 0x12.
		packet[packet.length - 1] = check(packet);
		return packet;
	}

	/**
	 * 指令数据：锁id + 安全码 + 钥匙
	 */
	public byte[] makeorder(byte[] lockId, byte[] lockSafe, String key) {
		byte[] keyBytes = BleDateUtils.hexStr2Bytes(key);
		byte[] order = new byte[lockId.length + lockSafe.length + keyBytes.length];
		System.arraycopy(lockId, 0, order, 0, lockId.length);
		System.arraycopy(lockSafe, 0, order, lockId.length, lockSafe.length);
		System.arraycopy(keyBytes, 0, order, lockId.length + lockSafe.length, keyBytes.length);
		return order;
	}

	/**
	 * 校验一帧，完整返回1，否则返回0
	 */
	public int checkPacket(byte[] packet) {
		if (packet == null || packet.length < 4 || packet[0] != HEAD
				|| (packet[1] & 0xff) + 4 != packet.length
				|| packet[packet.length - 1] != check(packet)) {
			return 0;
		}
		return 1;
	}

	private byte check(byte[] packet) {
		byte sum = 0;
		for (int i = 1; i < packet.length - 1; i++) {
			sum ^= packet[i];
		}
		return sum;
	}
}

/*
 * Checks that checkPacket accepts only a whole, unchanged frame built by makePacket, returning 1
 * for it and 0 otherwise.
 */
package com.obtatra.kuaiyao.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataProcessUtilTest {
	private final DataProcessUtil util = DataProcessUtil.getInstance();

	@Test
	public void onlyWholeFramesPassTheCheck() {
		byte[] frame = util.makePacket((byte) 0x31, util.makeorder(new byte[8], new byte[4], "0810151308107781"));
		assertEquals(24, frame.length);
		assertEquals(1, util.checkPacket(frame));
		// Flipping one bit of byte 5 must make the check fail.
		frame[5] ^= 1;
		assertEquals(0, util.checkPacket(frame));
		assertEquals(0, util.checkPacket(java.util.Arrays.copyOf(util.makePacket((byte) 0x01, new byte[0]), 3)));
		assertEquals(0, util.checkPacket(null));
	}
}

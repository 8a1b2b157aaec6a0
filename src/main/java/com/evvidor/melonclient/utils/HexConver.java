/*
 * Turns bytes into lower-case hexadecimal text with one table lookup per four bits.
 */
package com.evvidor.melonclient.utils;

public class HexConver {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two lower-case hex digits for each of the first len bytes, with no separators, so an MD5
	 * digest gives 32 characters.
	 */
	public static String byte2HexStr(byte[] b, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Masking with 0x0f after the shift drops the sign bits a negative byte brings; e.g.
			// (byte) 0xA7 shifts to -6, and masking gives 10, so the output is "a7".
			sb.append(HEX_DIGITS[(b[i] >> 4) & 0x0f]).append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}

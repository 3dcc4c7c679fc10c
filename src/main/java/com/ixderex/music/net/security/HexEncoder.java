/*
 * Converts strings and byte arrays to uppercase hex, with two characters per byte.
 */
package com.ixderex.music.net.security;

import java.io.UnsupportedEncodingException;

/**
 * Used to encode  to hex string.
 */
public class HexEncoder{

	// 将指定字符串转换为十六进制形式
	public static String toHex(String s) {
		try {
			// ISO-8859-1 turns each char from 0 to 255 back into one byte, matching how
			// DeviceIdProvider built the string.
			return toHex(s.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return null; // this will not happen
		}
	}

	// 将字节数组转换为十六进制形式
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuffer s = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++)
			appendHexByte(s, bytes[i]);
		return s.toString();
	}

	private static void appendHexByte(StringBuffer s, byte b) {
		// Example: for (byte) 0xAB, which is -85, b >> 4 is -6, and -6 & 0xF is 10, giving 'A'.
		// Then b & 0xF is 11, giving 'B'. The mask removes the sign extension.
		s.append(
				"0123456789ABCDEF".charAt(
						b >> 4 & 0xF)).append(
				"0123456789ABCDEF".charAt(b & 0xF));
	}

}

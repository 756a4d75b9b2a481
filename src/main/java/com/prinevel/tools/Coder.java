/*
 * Formats bytes as two-digit uppercase hex values separated by spaces, starting a new line every
 * 16 bytes.
 */
package com.prinevel.tools;

/**
 * 字节数组转为十六进制文本，每行16字节，用于日志
 */
public class Coder {

	public static String Bytes2FormattedText(byte[] b) {
		return Bytes2FormattedText(b, 0, b.length);
	}

	public static String Bytes2FormattedText(byte[] b, int offset, int length) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				// For 17 bytes, the first 16 share a line and "\n" goes before the 17th.
				buf.append(i % 16 == 0 ? "\n" : " ");
			}
			// & 0xff maps negative bytes to 0..255, so -1 prints as FF; a one-digit result such as
			// A is then padded to 0A.
			String hex = Integer.toHexString(b[offset + i] & 0xff).toUpperCase();
			if (hex.length() < 2) {
				buf.append("0");
			}
			buf.append(hex);
		}
		return buf.toString();
	}
}

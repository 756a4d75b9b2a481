/*
 * Decodes trimmed Base64 text into a string in the platform default charset.
 */
package com.prinevel.tools;

import java.util.Base64;

/**
 * BASE64解码
 */
public class BASE64TransFormat {

	public static String Decoder(String s) {
		return new String(Base64.getDecoder().decode(s.trim()));
	}
}

/*
 * Pulls every <name>value</name> pair out of a message into a HashMap and throws when none is
 * found; a name that occurs twice keeps its last value.
 */
package com.prinevel.message;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LLBT报文解析：报文体由 &lt;名称&gt;值&lt;/名称&gt; 字段组成，解析为 名称-值 的Map
 */
public class LLBTMessageParser {

	/**
	 * The \1 back-reference makes the closing tag match the opening one, and [^<]* means a value
	 * cannot hold '<'. For example, "<a><b>1</b></a>" yields only b=1.
	 */
	private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	public Map parser(byte[] message) throws Exception {
		Map messageMap = new HashMap();
		Matcher m = FIELD.matcher(new String(message));
		while (m.find()) {
			messageMap.put(m.group(1), m.group(2));
		}
		if (messageMap.isEmpty()) {
			throw new Exception("no field in message[" + new String(message) + "]");
		}
		return messageMap;
	}
}

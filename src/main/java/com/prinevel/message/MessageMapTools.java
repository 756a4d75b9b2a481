/*
 * Static helpers that read, add and overwrite fields of a parsed message map. replaceValue leaves
 * the map unchanged when the name is absent, while setValue adds the name.
 */
package com.prinevel.message;

import java.util.Map;

/**
 * 解析后报文对象(Map)的字段存取
 */
public class MessageMapTools {

	/**
	 * @return 字段值，字段不存在时为null
	 */
	public static Object getValue(Map messageMap, String name) {
		return messageMap.get(name);
	}

	public static void setValue(Map messageMap, String name, Object value) {
		messageMap.put(name, value);
	}

	/**
	 * 只替换已存在的字段
	 */
	public static void replaceValue(Map messageMap, String name, Object value) {
		if (messageMap.containsKey(name)) {
			messageMap.put(name, value);
		}
	}
}

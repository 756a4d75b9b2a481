/*
 * Reads the template file from disk on every call and replaces each ${name} with the map's value
 * for that name. The result is returned as bytes in the platform default charset.
 */
package com.prinevel.message;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按模板文件生成报文：模板中的 ${名称} 用Map中该字段的值替换，字段不存在或为null时替换为空
 */
public class SimpleMessageComposer {

	private static final Pattern FIELD = Pattern.compile("\\$\\{(\\w+)\\}");

	public byte[] compose(Map messageMap, String templateFileName) throws Exception {
		String template = new String(Files.readAllBytes(new File(templateFileName).toPath()));
		StringBuffer message = new StringBuffer();
		Matcher m = FIELD.matcher(template);
		while (m.find()) {
			Object value = messageMap.get(m.group(1));
			// quoteReplacement is needed because appendReplacement would treat a '$' or '\' in a
			// value as a group reference. For example, ${fcode} with fcode=1020 becomes 1020.
			m.appendReplacement(message, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		// appendTail copies the text after the last placeholder; without it that text would be
		// lost.
		m.appendTail(message);
		return message.toString().getBytes();
	}
}

/*
 * Builds the relative etc and log directory paths, such as ./etc/ on Unix, using the platform's
 * file separator so they always end in it. Also holds the shared Gateway instance.
 */
package com.prinevel.service;

import com.prinevel.platform.gateway.Gateway;

/**
 * 平台公共配置：配置文件与日志的目录（以分隔符结尾）及当前运行的网关
 */
public class PlatformPublicConfig {

	private static final String SEPARATOR = System.getProperty("file.separator");

	/**当前运行的网关*/
	public static Gateway currentGateway = new Gateway();

	public static String getEtcPath() {
		return "." + SEPARATOR + "etc" + SEPARATOR;
	}

	public static String getLogPath() {
		return "." + SEPARATOR + "log" + SEPARATOR;
	}
}

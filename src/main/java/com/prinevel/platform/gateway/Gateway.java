/*
 * Holds fixed log thresholds for the running gateway: 30 for normal logs and 10 for errors.
 */
package com.prinevel.platform.gateway;

/**
 * 运行中的网关，提供其日志级别
 */
public class Gateway {

	private int logLevel = 30;					//通常级别
	private int errLevel = 10;					//错误级别

	public int getLogLevel() {
		return logLevel;
	}

	public int getErrLevel() {
		return errLevel;
	}
}

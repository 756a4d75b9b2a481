/*
 * Appends log lines to two files under a configurable directory, one for normal output and one for
 * errors. Each message passes only if its level reaches the instance's threshold. All writes go
 * through one synchronized method that opens, appends to and closes the file for every line.
 */
package com.prinevel.platform.gateway;

import com.prinevel.platform.common.Debug;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 实例日志类：每个实例写自己的日志文件和错误文件，级别规则与Debug相同
 */
public class Log {

	private int logLevel = 30;					//通常级别
	private int errLevel = 10;					//错误级别

	private String logPath = "./";				//日志文件路径
	private String logFileName = "platform.log";	//通用日志名
	private String errFileName = "platform_err.log";	//错误日志名

	private static String NEWLINE = System.getProperty("line.separator");		//换行符

	public Log() {}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void setErrLevel(int level) {
		errLevel = level;
	}

	/**
	 * 路径直接与文件名相连，须以分隔符结尾
	 */
	public void setLogPath(String path) {
		logPath = path;
	}

	public void setLogFileName(String fileName) {
		logFileName = fileName;
	}

	public void setErrFileName(String fileName) {
		errFileName = fileName;
	}

	public String dateTime() {
		return Debug.dateTime();
	}

	public void out(String s, int level) {
		// A message is kept when its level is at least the threshold. With the threshold at 30,
		// level 30 is written and 29 is dropped; out(s) without a level always writes.
		if (level >= logLevel) {
			out(s);
		}
	}

	public void out(String s) {
		write(logFileName, s);
	}

	public void err(String s, int level) {
		if (level >= errLevel) {
			write(errFileName, s);
		}
	}

	/**
	 * 将异常堆栈写入日志文件
	 */
	public void outExcp(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// trim drops the trailing line separator of the stack trace, so write does not leave an
		// empty line after it.
		out(trace.toString().trim());
	}

	/**
	 * 日志目录不存在时创建
	 */
	private synchronized void write(String fileName, String s) {
		// Runs on every write, so a directory removed while running is created again; its result
		// is not checked.
		new File(logPath).mkdirs();
		// The path and file name are joined with no separator added, and true opens the file for
		// appending.
		try (FileWriter fout = new FileWriter(logPath + fileName, true)) {
			fout.write(s + NEWLINE);
		} catch (Exception e) {
			// Write failures go to standard error and are not thrown, so logging never raises an
			// error to the caller.
			e.printStackTrace();
		}
	}
}

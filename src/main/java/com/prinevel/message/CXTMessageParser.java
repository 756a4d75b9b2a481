package com.prinevel.message;

/**
 * 交流平台应答报文解析，字段格式与LLBT报文相同
 */
public class CXTMessageParser extends LLBTMessageParser {
}

package com.prinevel.platform.communication;

/**
 * One-shot request/response. null means an error and byte[0] an empty reply; the error text comes
 * from getErrorDescription().
 */
public interface CommunicateClient {

	/**
	 * 获取错误描述。
	 * 
	 * @return 错误描述
	 */
	public String getErrorDescription();

	/**
	 * 调用此函数，以获得通信的详细过程
	 * 
	 * @return 通信日志
	 */
	public String getLog();

	/**
	 * 连接服务器，发送请求报文。并等待接收返回
	 * 
	 * @param requestMessage
	 *            请求报文
	 * @return 返回报文（当返回byte[0]时为收到空报文，当返回null时为发生错误）
	 */
	public byte[] communicate(byte[] requestMessage);
}

package com.prinevel.platform.communication;

/**
 * Step-by-step form of communicate(): call connect, sendMessage, receiveMessage and close, in that
 * order.
 */
public interface ConnectionClient extends CommunicateClient {

	/**
	 * 连接。
	 * 
	 * @return 连接是否成功
	 */
	public boolean connect();

	/**
	 * 关闭。 连接成功后，关闭连接
	 * 
	 */
	public void close();

	/**
	 * 发送信息。 <br>
	 * 
	 * @param message
	 *            请求报文
	 * @return 发送报文是否成功
	 */
	public boolean sendMessage(byte[] message);

	/**
	 * 接收信息
	 * 
	 * @return 返回报文（当返回byte[0]时为收到空报文，当返回null时为发生错误）
	 */
	public byte[] receiveMessage();
}

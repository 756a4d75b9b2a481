package com.prinevel.platform.communication;

import java.net.Socket;

/**
 * Both setServerIP and setServerPort are required before connect(); setSocket adopts an
 * already-connected socket instead.
 */
public interface SocketClient extends ConnectionClient {

	/**
	 * 设置客户端的Socket。
	 * 
	 * @param socket
	 *            元素机的socket。
	 */
	public void setSocket(Socket socket);

	/**
	 * 设置连接时，服务器的端口号
	 * 
	 * @param port
	 */
	public void setServerPort(int port);

	/**
	 * 设置连接时，服务器的IP地址
	 * 
	 * @param ip
	 */
	public void setServerIP(String ip);

	/**
	 * 设置接收消息超时时间。<br>
	 * 
	 * @param timeOut
	 *            接收消息超时时间(ms)
	 */
	public void setTimeOut(int timeOut);
}

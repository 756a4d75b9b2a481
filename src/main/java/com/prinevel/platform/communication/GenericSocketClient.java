/*
 * A TCP client that links connect, sendMessage, receiveMessage and close through the
 * isConnectAlive flag; each step needs the right flag state or it fails at once. Each step appends
 * a trace to logBuf and, on failure, records a reason in errDesc. communicate runs the whole
 * sequence for one request and always closes after a successful connect. setSocket adopts an
 * already open socket in place of connect. sendProcess and receiveProcess are the protected hooks
 * between the public calls and the raw write/read helpers. The default receive reads until the
 * peer ends the stream.
 */
package com.prinevel.platform.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class GenericSocketClient implements SocketClient {

	// 换行符
	public static final String NEW_LINE_CHAR = System.getProperty("line.separator", "\n");

	// 接收数据的缓存大小
	public static final int DEFAULT_BUFFER_SIZE = 1024;

	// 接收数据超时时间
	public static final int DEFAULT_TIMEOUT = 6 * 1000 * 10;

	/** 客户端Socket * */
	protected Socket socket = null;

	/** 发送、接收通道 * */
	protected OutputStream sendChannel = null;

	protected InputStream receiveChannel = null;

	/** 服务器IP地址 * */
	protected String ip = "192.168.1.6";

	/** 服务器端口号 * */
	protected int port = 8888;

	/** 接收时间超时时间 * */
	protected int timeOut = DEFAULT_TIMEOUT;

	// 错误描述
	protected String errDesc = "成功";

	// 日志内容
	protected StringBuffer logBuf = new StringBuffer(DEFAULT_BUFFER_SIZE);

	/**
	 * connect refuses to run until both setServerIP and setServerPort have been called, even
	 * though ip and port have initial values.
	 */
	protected boolean isIpSet = false;

	protected boolean isPortSet = false;

	protected boolean isConnectAlive = false;

	public void setSocket(Socket socket) {

		logBuf.append(new StringBuffer("start setSocket -- ").append("Socket[").append(socket).append("]").toString());

		logBuf.append(NEW_LINE_CHAR);

		// An open connection is closed before the new socket replaces it. timeOut is not applied
		// to the adopted socket.
		if (this.isConnectAlive) {

			close();
		}
		this.socket = socket;

		try {

			this.sendChannel = this.socket.getOutputStream();
			this.receiveChannel = this.socket.getInputStream();

		} catch (Exception excp) {

			logBuf.append("end setSocket -- failed! ");
			logBuf.append(excp.getMessage());
			this.isConnectAlive = false;
			return;
		}
		this.isConnectAlive = true;
	}

	public String getErrorDescription() {

		return this.errDesc;
	}

	public String getLog() {

		return this.logBuf.toString();
	}

	public void setServerPort(int port) {

		this.port = port;
		this.isPortSet = true;
	}

	public void setServerIP(String ip) {

		this.ip = ip;
		this.isIpSet = true;
	}

	public void setTimeOut(int timeOut) {

		// Zero or a negative value is stored as 0, which makes connect skip setSoTimeout, so reads
		// block without limit.
		if (timeOut <= 0) {

			this.timeOut = 0;
		}
		else {

			this.timeOut = timeOut;
		}
	}

	public boolean connect() {

		if (!this.isIpSet) {

			this.errDesc = "the Server ip is not set";
			return false;
		}

		if (!this.isPortSet) {

			this.errDesc = "the Server port is not set";
			return false;
		}

		// A second connect while connected fails without touching the socket; call close first.
		if (this.isConnectAlive) {

			this.errDesc = "connect is alive";
			return false;
		}

		logBuf.append("start connect -- Server address : ");

		logBuf.append("ip[");
		logBuf.append(this.ip);
		logBuf.append("] port[");
		logBuf.append(this.port);
		logBuf.append("] time out[");
		logBuf.append(this.timeOut);
		logBuf.append("]");

		logBuf.append(NEW_LINE_CHAR);

		try {

			// Only reads are bounded by timeOut, through SO_TIMEOUT. A read that runs past it
			// throws, and receiveMessage catches the error and returns null.
			this.socket = new Socket(this.ip, this.port);
			if (this.timeOut > 0) {

				this.socket.setSoTimeout(this.timeOut);
			}

			this.sendChannel = this.socket.getOutputStream();
			this.receiveChannel = this.socket.getInputStream();

			this.isConnectAlive = true;

			logBuf.append("end connect -- Success!");
			logBuf.append(NEW_LINE_CHAR);

			return true;
		} catch (Exception excp) {

			this.isConnectAlive = false;
			logBuf.append("end connect -- failed! ");
			logBuf.append(excp.getMessage());
			logBuf.append(NEW_LINE_CHAR);

			this.errDesc = new StringBuffer("connect failed : ").append(excp.getMessage()).toString();

			return false;
		}
	}

	/**
	 * 关闭连接。
	 * 
	 */
	public void close() {

		if (!this.isConnectAlive) {

			return;
		}

		try {
			// Closes in the order output, input, socket. If any close throws, the catch makes one
			// more attempt on the socket alone.
			if (this.sendChannel != null) {

				this.sendChannel.close();
				this.sendChannel = null;
			}

			if (this.receiveChannel != null) {

				this.receiveChannel.close();
				this.receiveChannel = null;
			}

			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}

		} catch (Exception excp) {

			logBuf.append("close socket Exception :");
			logBuf.append(excp.getMessage());
			logBuf.append(NEW_LINE_CHAR);
			try {

				if (this.socket != null) {
					this.socket.close();
					this.socket = null;
				}
			} catch (Exception e) {

				logBuf.append(e.getMessage());
				logBuf.append(NEW_LINE_CHAR);
			}
		}

		// The flag is cleared even when closing threw, so a later connect is allowed.
		this.isConnectAlive = false;
	}

	/**
	 * 发送请求报文。
	 * 
	 * @param message
	 *            请求报文。
	 */
	public boolean sendMessage(byte[] message) {

		if (!this.isConnectAlive) {

			this.errDesc = "connect is not alive";
			return false;
		}

		logBuf.append("start send -- ");
		logBuf.append("message[");
		logBuf.append(NEW_LINE_CHAR);
		// The bytes are decoded with the platform default charset for the log only; the bytes sent
		// are unchanged.
		logBuf.append(new String(message));
		logBuf.append(NEW_LINE_CHAR);
		logBuf.append("]");
		logBuf.append(NEW_LINE_CHAR);

		try {
			sendProcess(message);
		} catch (Exception excp) {

			logBuf.append("end send -- failed! ");
			logBuf.append(excp.getMessage());
			logBuf.append(NEW_LINE_CHAR);
			this.errDesc = new StringBuffer("send failed : ").append(excp.getMessage()).toString();
			return false;
		}
		logBuf.append("end send -- Success!");
		logBuf.append(NEW_LINE_CHAR);
		return true;
	}

	/**
	 * 发送处理。 发送前处理
	 * 
	 * @param message
	 *            请求报文。
	 * @throws IOException
	 */
	protected void sendProcess(byte[] message) throws IOException {

		write(message);

	}

	/**
	 * 把信息发送给主机，不处理返回信息
	 * 
	 * @param source
	 *            被发送消息的内容
	 */
	protected void write(byte[] source, int start, int length) throws IOException {

		// Limits the count to the bytes left after start. For example, with length 10, start 4 and
		// a requested length of 20, it writes 6 bytes.
		int writeLength = source.length - start > length ? length : source.length - start;

		this.sendChannel.write(source, start, writeLength);
		// Flushes after every write so the request leaves before the reply is awaited.
		this.sendChannel.flush();
	}

	/**
	 * 发送信息，没有返回
	 * 
	 * @param source
	 *            内容
	 * @throws IOException
	 *                异常
	 */
	protected void write(byte[] source) throws IOException {

		write(source, 0, source.length);
	}

	/**
	 * 接收信息，并记录接收过程
	 * 
	 * @return 返回报文
	 */
	public byte[] receiveMessage() {

		if (!this.isConnectAlive) {

			this.errDesc = "connect is not alive";
			return null;
		}

		logBuf.append("start receive -- ");
		logBuf.append(NEW_LINE_CHAR);
		byte[] message = null;
		try {

			message = receiveProcess();
			if (message == null) {

				logBuf.append("end receive -- failed! ");
				logBuf.append(NEW_LINE_CHAR);
				this.errDesc = "receive failed";
			}
			else {

				logBuf.append("end receive -- Success! ");
				logBuf.append("message[");
				logBuf.append(NEW_LINE_CHAR);
				logBuf.append(new String(message));
				logBuf.append(NEW_LINE_CHAR);
				logBuf.append("]");
				logBuf.append(NEW_LINE_CHAR);
			}
		} catch (Exception excp) {

			logBuf.append("end receive -- failed! ");
			logBuf.append(excp.getMessage());
			logBuf.append(NEW_LINE_CHAR);
			excp.printStackTrace();
			this.errDesc = new StringBuffer("receive failed : ").append(excp.getMessage()).toString();
			return null;
		}

		return message;

	}

	protected byte[] receiveProcess() throws IOException {

		return read();
	}

	/**
	 * 读取一定的数据量的数据
	 * 
	 * @param length
	 * @return 读到的数据，失败时为null
	 * @throws IOException
	 */
	protected byte[] read(int length) throws IOException {

		// Loops until exactly length bytes have arrived. For example, a length of 8 can be filled
		// by reads of 5 and 3. It returns null, not a partial buffer, if the stream ends first.
		byte[] buf = new byte[length];
		int hasRead = 0;
		int onceRead = 0;

		while (hasRead < length) {

			onceRead = this.receiveChannel.read(buf, hasRead, length - hasRead);

			if (onceRead == 0) {

				logBuf.append("read from Socket failed! perhaps remote ServerSocket has been closed! read length is 0");
				logBuf.append(NEW_LINE_CHAR);
				return null;
			}

			if (-1 == onceRead) {

				logBuf.append("read from Socket failed! the end of the stream has been reached! read length is -1");
				logBuf.append(NEW_LINE_CHAR);
				return null;
			}

			hasRead += onceRead;
		}

		return buf;
	}

	/**
	 * 不限定长度的读
	 * 
	 * @return 读到的数据，未读到时为null
	 * @throws IOException
	 */
	protected byte[] read() throws IOException {

		byte[] readBuf = new byte[DEFAULT_BUFFER_SIZE];
		byte[] returnBuf = null;
		int onceRead = 0;

		while (true) {

			onceRead = this.receiveChannel.read(readBuf, 0, readBuf.length);

			if (onceRead == 0) {

				throw new IOException("remote socket maybe closed! onceRead=0!");
			}

			// At end of stream the bytes gathered so far are returned, and null if nothing
			// arrived. For example, a 2500-byte reply read as 1024, 1024 and 452 bytes, then -1,
			// yields 2500 bytes.
			if (-1 == onceRead) {

				if (returnBuf == null) {

					logBuf.append("read from Socket failed! perhaps remote ServerSocket has been closed! read length is -1");
					logBuf.append(NEW_LINE_CHAR);
				}
				return returnBuf;
			}
			// A short read is not the end of the reply: more may follow until the end of stream.
			returnBuf = appendByteBuf(readBuf, onceRead, returnBuf);
		}
	}

	/**
	 * 把读到的数据追加到已有数据之后
	 * 
	 * @param src
	 *            读到的数据
	 * @param len
	 *            读到的数据的长度
	 * @param dest
	 *            已有数据，可为null
	 * @return 合并后的数据
	 */
	private byte[] appendByteBuf(byte[] src, int len, byte[] dest) {

		// Each call allocates a new array of the old length plus len and copies both parts into
		// it. Only the first len bytes of src are used, because readBuf is reused between reads.
		byte[] returnBuf = dest;
		byte[] swapBuf = null;

		if (returnBuf == null) {

			returnBuf = new byte[len];
			System.arraycopy(src, 0, returnBuf, 0, returnBuf.length);
		}
		else {

			swapBuf = returnBuf;

			returnBuf = new byte[swapBuf.length + len];

			System.arraycopy(swapBuf, 0, returnBuf, 0, swapBuf.length);

			System.arraycopy(src, 0, returnBuf, swapBuf.length, len);
		}
		return returnBuf;
	}

	/**
	 * 连接服务器，发送请求报文。并等待接收返回
	 * 
	 * @param requestMessage
	 *            请求报文
	 * @return 返回报文（当返回byte[0]时为收到空报文，当返回null时为发生错误）
	 */
	public byte[] communicate(byte[] requestMessage) {

		// A failed connect, including one refused because a connection is already open, returns
		// null without closing anything. Every later exit closes the connection.
		if (!connect()) {

			return null;
		}

		if (!sendMessage(requestMessage)) {

			this.close();

			return null;
		}

		byte[] responseMessage = receiveMessage();

		if (responseMessage == null) {

			this.close();

			return null;
		}
		this.close();
		return responseMessage;
	}
}

/*
 * Relays messages between callers, the LLBT gateway and a platform reached through
 * CXTSocketClient, over one long-lived socket that carries frames of a 32-byte header plus a body.
 * communicate queues a request as a SendTask and waits on a fresh waiter registered under the
 * message trace. SendHandler writes the frame under WLOCK and, for fcode 1020, wakes that waiter
 * with a composed send-success message. ReceiveHandler reads gateway frames under RLOCK into
 * receiveQueue and receiveMap, and ReturnHandler threads forward them to the platform and queue
 * any reply for the gateway as a SendTask that never expires. ChannelMonitor reconnects while
 * loginFlag is false, and QLinkHandler sends a header-only probe after idle time. The link, queues
 * and flags are static, so every instance shares them; an instance holds only its own
 * responseMessage.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.message.CXTMessageParser;
import com.prinevel.message.LLBTMessageParser;
import com.prinevel.message.MessageMapTools;
import com.prinevel.message.ScriptSupportMessageComposer;
import com.prinevel.message.SimpleMessageComposer;
import com.prinevel.platform.communication.SocketClient;
import com.prinevel.platform.gateway.Log;
import com.prinevel.service.PlatformPublicConfig;
import com.prinevel.tools.BASE64TransFormat;
import com.prinevel.tools.Coder;
import com.prinevel.tools.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * 交流平台与网关间的socket通信类
 * 此类应建立成单件形式
 */

public class CMBC2LLBTSocketClient  implements SocketClient{
	

	/**
	 * Relative folder llbt plus the platform's file separator; getTemplateFilePath appends it to
	 * the etc path, and configure.txt and every template file named in it are read from that
	 * folder.
	 */
	private static final String TEMPLATE_FILE_PATH = 
		new StringBuffer("llbt").append(System.getProperty("file.separator")).toString();

	/**
	 * No separator is inserted between the two parts, so getEtcPath must end with one for the
	 * result to be a folder under it.
	 */
	protected static String getTemplateFilePath() {		
		return PlatformPublicConfig.getEtcPath() + TEMPLATE_FILE_PATH;
	}
	
	/**应答消息*/
	private byte[] responseMessage = null;
	
	/**
	 * 错误返回码
	 */
	protected static int errCode = -1;
	/**错误描述信息*/
	protected static String errDesc = "正常";
	/**日志记录类*/
	private static Log log = null;
	/**
	 * 与交流平台间长连接
	 */
	private static Socket longSocket = null;
	/**交流平台IP*/
	private static String serverIP="";
	/**交流平台端口*/
	private static int serverPort;
	/**交流平台通讯超时时间*/
	private static int serverTimeOut;
	/**
	 * 输出流，与交流平台的
	 */
	private static OutputStream out = null;
	/**
	 * 输入流，与交流平台的
	 */
	private static InputStream in = null;
	/**写锁*/
	private static final Lock WLOCK = new Lock();
	/**读锁*/
	private static final Lock RLOCK = new Lock();

	/**“与交流平台间的连接”是否处于连通状态的映射变量*/
	private static boolean loginFlag = false;

	/**
	 * Written as the two ASCII bytes of VERSION in every header that writeHead builds, for
	 * SendHandler frames and QLinkHandler probes alike.
	 */
	private static final String sVersion = "10";

	//加密
	private static final String ENCRY = "01";
	//不加密
	private static final String NORENCRY = "00";
	//探测报文
	private static final String TEST_MSG_CODE = "1010";
	//下行短信发送报文
	private static final String DOWN_MSG_CODE = "1020";
	//上行短信报文
	private static final String UP_MSG_CODE = "2020";
	//下行短信状态报文
	private static final String DOWN_STA_MSG_CODE = "2021";

	/** 记录最后一次通信时间 */
	private static long lastTime = 0;

	/**
	 * Holds configure.txt once getConfigure has run; besides the fixed keys, template file names
	 * are looked up here by fcode, such as 2020, and by fcode plus res, such as 1020res.
	 */
	private static Properties p = null;

	//返回线程数
	private static int returnHandlerNum;

	/**
	 * Port given to the CXTSocketClient that ReturnHandler uses to reach the platform. clientIP
	 * and clientTimeout go to the same client.
	 */
	private static int clientPORT;

	//客户端IP地址
	private static String clientIP = "";

	/**
	 * Loaded from the key clientTimeout, which is read after ClientIP and ClientPORT, so it stays
	 * 0 if either of those fails to load.
	 */
	private static int clientTimeout;

	/**
	 * Local address of the long socket, set by each login that opens it; ReturnHandler puts it at
	 * the front of DEVNO.
	 */
	private static String hostAddress;
	
	//发送队列
	private static LinkedList sendQueue;
	
	//接收队列
	private static LinkedList receiveQueue;
	
	//接收Map
	private static Map receiveMap;
	
	//请求链消息与线程， key为CommSerialNumber
	private static Map waitList;
	
	
	/**
	 * 加锁类
	 *对于读写操作，使用时应注意需要加锁保护的部分
	 *
	 */
	private static class  Lock{}
	
	/**
	 * 静态初始化块,记录和解析配置信息相关变量
	 */
	static {
		//实例化日志类，并加载日志配置信息
		log = new Log();
		// Levels and the log path come from the current gateway settings; this log writes
		// llbt_comm.log, and each handler class below sets up its own log files the same way.
		log.setLogLevel(PlatformPublicConfig.currentGateway.getLogLevel());
    	log.setErrLevel(PlatformPublicConfig.currentGateway.getErrLevel());
    	log.setLogPath(PlatformPublicConfig.getLogPath());
    	log.setLogFileName("llbt_comm.log");
    	log.setErrFileName("llbt_comm_err.log");
    	
		//配置信息初始化
		getConfigure();

		//启动长连接监控线程
		new Thread(new ChannelMonitor()).start();
		//启动链路保持线程
		new Thread(new QLinkHandler()).start();
		//启动接收线程
		new Thread(new ReceiveHandler()).start();
		//启动发送线程
		new Thread(new SendHandler()).start();

		//根据配置启动应答处理线程
		ThreadPool threadPool = new ThreadPool(returnHandlerNum + 2);
		// Each ReturnHandler loops forever and keeps its pool thread, so returnHandlerNum sets how
		// many gateway messages are handled at once. At 0 none is started, and nothing takes
		// messages off receiveQueue.
		for (int i = 0; i < returnHandlerNum; i++) {
			Runnable handler = new ReturnHandler();
			try {
				// A failure to start one handler is logged and recorded in errCode, and the loop
				// goes on with the next, so fewer handlers than configured may run.
				threadPool.execute(handler);
			} catch (InterruptedException e) {
				e.printStackTrace();
				errCode = -110;
				errDesc = "启动应答处理线程出现异常！"
						+ e.getMessage();
				log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
				log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			} catch (Exception e) {
				e.printStackTrace();
				errCode = -1100;
				errDesc = "启动应答处理线程出现异常！"
						+ e.getMessage();
				log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
				log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			}
		}

		// These are the shared hand-off points: callers and ReturnHandler fill sendQueue,
		// ReceiveHandler fills receiveQueue with ids whose bodies sit in receiveMap, and waitList
		// maps each pending trace to its waiter. Each is guarded by synchronizing on itself.
		sendQueue = new LinkedList();
		receiveQueue = new LinkedList();
		receiveMap = new HashMap();
		waitList = new HashMap(32);

	}
	
	/**
	 * 构造函数
	 */
	public CMBC2LLBTSocketClient() {
		// All setup runs once in the static block when the class is first loaded; communicate also
		// builds an instance per call, used only as a monitor and a holder for responseMessage.
		super();
	}
	
	/**
	 * 设置长连接socket
	 */
	public void setSocket(Socket socket) {
		// Replaces only the socket field; in, out and loginFlag keep their values, so the handlers
		// go on using the streams opened by the last login.
		longSocket = socket;
	}

	/**
	 * 设置与LLBT网关间长连接的服务端端口号
	 * 
	 * @param port
	 *            int型端口号
	 */
	public void setServerPort(int port) {
		// Static, so the port applies to every instance, and only from the next login on;
		// getConfigure also sets it from the key serverPort.
		serverPort = port;
	}

	/**
	 * 设置与LLBT网关间长连接的服务端地址
	 * 
	 * @param ip
	 *            String型IP地址
	 */
	public void setServerIP(String ip) {
		// Shared by all instances like the port and used at the next login, which then connects
		// here instead of to the configured serverIP.
		serverIP = ip;
	}
	
	/**
	 * 设置与LLBT网关的通讯超时时间
	 * 
	 * @param value
	 *            int型等待时长，单位：毫秒
	 */
	public void setTimeOut(int value) {
		// serverTimeOut is assigned only here, never by getConfigure, so it is 0 until this is
		// called; communicate uses it both as the SendTask lifetime and as its own wait time.
		serverTimeOut = value;
	}
	
	/**
	 * 判断当前状态
	 * 
	 * @return boolean型，返回true — 连接已经建立，链路有效；false — 未建立连接；
	 */
	public boolean connect() {
		// Reports the shared loginFlag only; it never opens the link, which is done through login
		// by communicate or ChannelMonitor.
		return loginFlag;
	}

	/**
	 * 关闭当前连接
	 */
	public void close() {
		// Closes the link shared by all instances; ChannelMonitor then sees loginFlag false on one
		// of its checks, which run a minute apart, and logs in again.
		closeChannel();
	}

	/**
	 * 此方法应返回false，采用通讯器标准的调用流程时，实际的发送作为响应函数的处理
	 * 
	 * @param message
	 *            byte[]型消息
	 * @return boolean，是否发送成功；返回false
	 */
	public boolean sendMessage(byte[] message) {
		return false;
	}

	
	/**
	 * 此方法应返回null，
	 * 采用通讯器标准的调用流程时，实际的发送作为响应函数的处理，此时调用本类的communicate方法，无此过程
	 * 
	 * @return byte[]型，接收到的消息；返回null
	 */
	public byte[] receiveMessage() {
		return null;
	}
	
	/**
	 * 获取错误信息
	 * 
	 * @return String 类型，错误的描述信息
	 */
	public String getErrorDescription() {
		// errDesc is static and any thread overwrites it, so this is the latest error from any
		// part of the class, not necessarily from this caller's request.
		return errDesc;
	}
	
	/**
	 * 获取日志
	 * 
	 * @return String 类型，日志信息
	 */
	public String getLog() {
		return "";
	}
	
	/**
	 * 登录到LLBT网关
	 * @return boolean
	 */
	private static boolean login() {
		
		// Any old socket and streams are closed first; both callers, communicate and
		// ChannelMonitor, hold WLOCK and RLOCK here, so no frame is being read or written while
		// the fields are replaced.
		closeChannel();
		
		try {
			// The 5 second pause is taken with both locks held, so a communicate call that has to
			// log in returns no sooner than this.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			// A failed connect or stream fetch closes what was opened, sets errCode from -111 to
			// -114 and returns false with loginFlag still false, leaving the retry to
			// ChannelMonitor or the next communicate.
			longSocket = new Socket(serverIP, serverPort);
			hostAddress = longSocket.getLocalAddress().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			closeChannel();
			errCode = -111;
			errDesc = "创建长连接出错："+e.getMessage();
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			return false;	
		} catch (IOException e) {
			e.printStackTrace();
			closeChannel();
			errCode = -112;
			errDesc = "创建长连接出错："+e.getMessage();
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			return false;	
		}
		
		try {
			out = longSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			closeChannel();
			errCode = -113;
			errDesc = "创建长连接输出流出错"+e.getMessage();
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			return false;
		}
		
		try {
			in = longSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			closeChannel();
			errCode = -114;
			errDesc = "创建长连接输入流出错"+e.getMessage();
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			return false;
		}
		
		// loginFlag is set only once both streams exist, because the handler threads start using
		// in and out as soon as it is true.
		loginFlag = true;
		log.out(log.dateTime()+"----connect to SP server successed！\n" +
	     	     "    IP = " + serverIP + "    PORT = " + serverPort,
	     	     	30);
		
		return loginFlag;
		
	}
	
	/**
	 * 主要用于客户端退出前做的一些处理。
	 */
	private static void closeChannel() {
		
		// loginFlag is cleared before the streams close, so handler threads stop taking new work
		// on the link; each close error is printed and ignored, and every field is still nulled.
		loginFlag = false;
		
		if ( out != null ) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}
		
		if ( in != null ) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
		}
		
		if ( longSocket!=null ) {
			try {
				longSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			longSocket = null;
		}
		
		log.out(log.dateTime()+"----closed the connection to SP server！",
				30);
		
		System.gc();
		
	}
	
	/**
	 * 此方法是该类的主要方法；
	 * 主线程调用该方法，将请求放入发送队列，等待应答或超时后返回；
	 * @param requestMessage -- 发送到LLBT网关的请求数据 
	 * @return byte[] -- 返回LLBT网关的响应数据
	 */
	public byte[] communicate(byte[] requestMessage) {

		log.out("\n============ start at "+log.dateTime()+" ============",
				30);
		
		log.out(log.dateTime()+"channel test.....",
				30);
		
		// The unlocked test skips locking while the link is up, and the test repeated inside the
		// locks keeps two threads from logging in one after the other. WLOCK is taken before RLOCK
		// here and in ChannelMonitor, and that shared order keeps the two from blocking each
		// other.
		if ( !loginFlag ) {			
			synchronized (WLOCK) {
				synchronized (RLOCK) {		
					if ( !loginFlag ) {
						login();
					}
				}
			}			
		}
		
		// Still down after the attempt: nothing is queued and the caller gets null at once, with
		// errDesc holding the last error set.
		if ( !loginFlag ) {
			log.out(log.dateTime()+"communicate failed! loginFlag is false.",
					30);
			log.err(log.dateTime() + "communicate failed! loginFlag is false.",
				30);
			return null;			
		}
		
		// 先将此请求消息放入发送队列
		// 由发送线程SendHandler进行发送。
		 
		
		log.out(log.dateTime() + "parse message.....",
				30);
		/* 取得本次通信消息流水号 */
		Map messageMap = null;
		try {
			// The request is parsed here only for its trace; SendHandler parses it again to get
			// fcode for the header.
			messageMap = parseSpMessage(requestMessage);
		} catch (Exception e) {
			errCode = -115;
			errDesc = "取报文流水号出错！";
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc,
					30);
			log.outExcp(e);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc,
					30);
			return null;
		}
		// trace is the key SendHandler uses to wake this caller. A request without it is refused
		// before anything is queued.
		String commSerialNumber = (String) MessageMapTools.getValue(
				messageMap, "trace");
		if (commSerialNumber == null) {
			errCode = -115;
			errDesc = "取报文流水号出错！";
			log.out(log.dateTime() + " [" + errCode + "]" + errDesc,
					30);
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc,
					30);
			return null;
		}
		log.out(log.dateTime() + "commSerialNumber=" + commSerialNumber,
				30);
		
		//将本线程放入等待队列
		// Each call waits on a waiter of its own, so callers sharing this instance, at once or one
		// after another, each get the answer to their own request.
		CMBC2LLBTSocketClient waiter = new CMBC2LLBTSocketClient();
		synchronized (waitList) {
			// Registered before the task is queued, because SendHandler may send it and look up
			// the trace at once. A second request with the same trace replaces this entry, and the
			// replaced caller can then only end by timeout.
			waitList.put(commSerialNumber, waiter);
			log.out(log.dateTime() + "当前请求线程注册到等待队列中, waitList.size()=" + waitList.size(),
					30);
		}

		//送入发送队列，并唤醒发送线程
		log.out(log.dateTime() + "send task in queue.....",
				30);
		// The lifetime equals serverTimeOut, the same time the caller waits, so SendHandler skips
		// tasks whose caller has already given up.
		SendTask task = new SendTask(requestMessage, serverTimeOut);
		synchronized (sendQueue) {
			task.setStartAt(System.currentTimeMillis());
			sendQueue.addLast(task);
			log.out(log.dateTime() + "添加发送任务, sendQueue.size=" + sendQueue.size(),
					30);
			sendQueue.notify();
		}
		
		//本线程休眠
		log.out(log.dateTime() + "wait for timeout["+serverTimeOut+"] at "
				+System.currentTimeMillis()+".....",
				30);
		// The response that ends this wait is the send-success message composed by SendHandler
		// once the request has been written to the socket. It is not a reply read from the
		// gateway.
		waiter.waitWithTimeout(serverTimeOut);
		log.out(log.dateTime() + "week up at " + System.currentTimeMillis(),
				30);
		
		// Removing the entry means a later send of this task finds no waiter and logs a client
		// timeout instead of setting a response that no one reads.
		if (waiter.responseMessage == null) {
			synchronized (waitList) {
				waitList.remove(commSerialNumber);
				log.out(log.dateTime() + "请求超时,从等待队列中登出, waitList.size=" + waitList.size(),
						30);
			}
			// Checked again because SendHandler may have removed the entry and set the response
			// between the timeout and this thread taking the waitList lock. Whichever side removes
			// the entry first decides the outcome.
			if (waiter.responseMessage == null) {
				log.out(log.dateTime()+"time is out! commSerialNumber["+commSerialNumber+"]");
				return null;
			}
		}
		//		返回结果
		lastTime = System.currentTimeMillis();
		return waiter.responseMessage;
	}
	
	/**
	 * 长连接监控线程
	 */
	private static class ChannelMonitor implements Runnable{
		
		/**
		 * Checks once a minute for the life of the process; the outer catch keeps an unexpected
		 * error from ending the thread, which would stop the automatic reconnects.
		 */
		public void run() {
			while ( true ) {
				try {
					// Same double check and lock order as communicate, so only one of them logs in
					// when both find the link down.
					if ( !loginFlag ) {
						synchronized (WLOCK) {
							synchronized (RLOCK) {
								if ( !loginFlag ) {
									log.out(log.dateTime()
											+": loginFlag is false, reconnect now.", 
											30);
									log.err(log.dateTime()
											+": loginFlag is false, reconnect now.", 
											30);
									login();
								}
							}
						}
					}
					try {
						//每隔1分钟启动检查一次
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					
					log.out(log.dateTime()+": ChannelMonitor is happend error!", 
							30);
					log.err(log.dateTime()+": ChannelMonitor is happend error!", 
							30);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送线程
	 */
	private static class SendHandler implements Runnable {
		
		private static Log log = null;
		
		static {
			log = new Log();
			log.setLogLevel(PlatformPublicConfig.currentGateway.getLogLevel());
	    	log.setErrLevel(PlatformPublicConfig.currentGateway.getErrLevel());
	    	log.setLogPath(PlatformPublicConfig.getLogPath());
	    	log.setLogFileName("send_handler.log");
	    	log.setErrFileName("send_handler_err.log");
		}
		

		/**
		 * 发送消息
		 * @param fCode
		 * @param message
		 * @throws Exception
		 */
		private void sendMsg(String fCode, byte[] message) throws Exception {

			// The caller must hold WLOCK. Header and body are separate writes, and a link test
			// header from QLinkHandler written between them would break the frame. The data flag
			// here is always ENCRY, whatever the body.
			CMBC2LLBTSocketClient.writeHead(out, message.length, fCode, sVersion, ENCRY);
			// out is the static stream; if closeChannel has already nulled it, this throws and run
			// handles it like any other send failure.
			out.write(message);
			out.flush();
			
		}

		
		/**
		 * 唤醒当前请求的主线程
		 * @param commSerialNumber
		 */
		private void notifyWaitSendThread(String commSerialNumber) {
			CMBC2LLBTSocketClient waitingThread = null;
			synchronized (waitList) {
				// remove rather than get, so each trace wakes at most one caller; a second send
				// with the same trace finds nothing and logs a client timeout.
				waitingThread = (CMBC2LLBTSocketClient) waitList.remove(commSerialNumber);
				log.out(log.dateTime() + "发送成功,从等待队列中登出并唤醒, waitList.size=" + waitList.size(),
						30);
				if (waitingThread != null) {
					// The response is set before notify so the waiter's loop sees it on waking; if
					// the success message could not be composed it is null, and the woken caller
					// waits out its remaining time and returns null.
					waitingThread.setResponseMessage(getSendSuccessMessage(commSerialNumber));
					synchronized (waitingThread) {
						waitingThread.notify();
					}
				} else {
					//等待队列中没有，就认为是客户端已经超时退出了。
					log.out(log.dateTime() + "SMS send client timeout! commSerialNumber=" + commSerialNumber,
							30);
					log.err(log.dateTime() + "SMS send client timeout! commSerialNumber=" + commSerialNumber,
							30);
				}
			}
		}

		
		/**
		 * 生成发送成功消息
		 * @param commSerialNumber
		 * @return
		 */
		private byte[] getSendSuccessMessage(String commSerialNumber) {
			// Needs the key 1020res in configure.txt; the template is given only trace, so
			// anything else in the success message comes from the template itself.
			String srcResTemplateFileName = p.getProperty("1020res").trim();
			String templateFileName = getTemplateFilePath() + srcResTemplateFileName;
			
			log.out(log.dateTime()
					+ "==== templateFileName[" + templateFileName + "]");
			Map sourceMap = new HashMap();
			sourceMap.put("trace", commSerialNumber);
			SimpleMessageComposer composer = new SimpleMessageComposer();
			byte[] result = null;
			try {
				result = composer.compose(sourceMap, templateFileName);
			} catch (Exception e) {
				log.out(log.dateTime()
						+ "create SMS send success message failed ："
						+ e.getMessage(),
						30);
				log.outExcp(e);
				log.err(log.dateTime()
						+ "create SMS send success message failed ："
						+ e.getMessage(),
						30);
			}
			return result;
		}
		
		/**
		 * 线程类的主方法
		 */
		public void run() {

			SendTask task = null;
			while (true) {
				try {
					task =  null;
					// While the link is down, tasks stay queued and the loop polls every 2
					// seconds; their lifetimes keep running, so requests can expire before the
					// link returns.
					if ( !loginFlag ) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;
					}
					// Blocks on sendQueue until communicate or ReturnHandler adds a task and calls
					// notify.
					synchronized (sendQueue) {
						if (sendQueue.size() == 0) {
							try {
								sendQueue.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								continue;
							}
						}
						task = (SendTask) sendQueue.removeFirst();
						log.out(log.dateTime()+"从发送队列取出第一个任务, sendQueue.size="
								+sendQueue.size(), 
								30);
					}
					log.out(log.dateTime() + "\n========== send start at "
							+ log.dateTime() + "=========", 
							30);
					log.out(log.dateTime() + "SP message[\n"
							+ new String(task.getMessage()) + "\n]", 
							30);
					
					// An expired task's caller has already returned null, so it is dropped unsent.
					// Tasks made with timeout -1, the responses queued by ReturnHandler, never
					// expire.
					if (task.isLifeEnd()) {
						log.err(log.dateTime() + "过时的请求消息"
								+ " 开始时间[" + new Date(task.getStartAt())
								+ "] 超时设定[" + task.getTimeout()/1000
								+ "]秒 当前时间[" + new Date(System.currentTimeMillis()) +"]"
								+ "\n" + new String(task.getMessage()),
								30);
						log.out(log.dateTime() + "过时的请求消息"
								+ " 开始时间[" + new Date(task.getStartAt())
								+ "] 超时设定[" + task.getTimeout()/1000
								+ "]秒 当前时间[" + new Date(System.currentTimeMillis()) +"]"
								+ "\n\n",
								30);
						continue;
					}
					
					log.out(log.dateTime() + "start parse sp message ...",
							30);
					Map messageMap = null;
					try {
						// Each task is parsed for fcode, used as the header FUNCODE, and trace; a
						// task lacking either is dropped unsent, and a communicate caller then
						// ends by timeout.
						messageMap = parseSpMessage(task.getMessage());
					} catch (Exception e) {
						log.out(log.dateTime() + "parse sp message failed:"
								+ e.getMessage(), 
								30);
						log.outExcp(e);
						log.err(log.dateTime() + "parse sp message failed:"
								+ e.getMessage(), 
								30);
						continue;
					}
					String fCode = (String) MessageMapTools.getValue(messageMap, "fcode");
					if (fCode == null || fCode.length() == 0) {
						log.out(log.dateTime() + "fCode is null!!!!!!!!!",
							30);
						continue;
					}
					log.out(log.dateTime() + "fCode=" + fCode,
							30);
					String commSerialNumber = (String) MessageMapTools.getValue(
							messageMap, "trace");
					if (commSerialNumber == null || commSerialNumber.length() == 0) {
						log.out(log.dateTime() + "commSerialNumber is null!!!!!!!!!",
								30);
						continue;
					}
					log.out(log.dateTime() + "commSerialNumber=" + commSerialNumber, 
							30);
					
					try {
						// WLOCK is held only around the header and body writes, so a probe or a
						// login can get the lock between tasks.
						synchronized (WLOCK) {
							sendMsg(fCode, task.getMessage());
						}
						log.out(log.dateTime() + "send success!");
					} catch (Exception e) {
						log.out(log.dateTime() + "send failed!" + e.getMessage(), 
								30);
						log.outExcp(e);
						log.err(log.dateTime() + "send failed!" + e.getMessage(), 
								30);
						// The task goes to the back with its original startAt, so a communicate
						// request keeps aging and is dropped once its caller has given up, while a
						// response with timeout -1 is retried until it goes out.
						synchronized (sendQueue) {
							sendQueue.addLast(task);
							log.out(log.dateTime()
									+ "发送出现通讯异常，把任务放回发送队列, " + "sendQueue.size="
									+ sendQueue.size(), 
									30);
						}
						log.out(log.dateTime()
								+ " [" + "-1111" + "]" + "设置通路状态为不可用，等待恢复", 
								30);
						// Closing the link, not only clearing loginFlag, ends the read that holds
						// RLOCK, which the reconnect needs.
						closeChannel();//将当前连接状态设置为“不可用”，用于监控线程恢复连接。
						continue;
					}
					
					//唤醒当前请求的主线程
					if (DOWN_MSG_CODE.equals(fCode)) {
						notifyWaitSendThread(commSerialNumber);	
					}					
					
				} catch (Exception e) {
					log.out(log.dateTime()+": SendHanlder is happend error!",
							30);
					log.err(log.dateTime()+": SendHanlder is happend error!",
							30);
					e.printStackTrace();
				}
				
			}

		}
		
	}
	
	/**
	 * 对LLBT网关进行探测，它应该随着GateWay同时启动
	 */
	private static class QLinkHandler implements Runnable {
			
		//最大空闲时间，超过此时间没有与LLBT网关间的通信，则启动探测
		private int MaxFreeTime = 2 * 60 * 1000;
		//如果通路为”不可用“，进行探测的间隔时间
		private  int QLinkSleepTime = 60000;
		
		private static Log log = null;
		
		static {
			log = new Log();
			log.setLogLevel(PlatformPublicConfig.currentGateway.getLogLevel());
	    	log.setErrLevel(PlatformPublicConfig.currentGateway.getErrLevel());
	    	log.setLogPath(PlatformPublicConfig.getLogPath());
	    	log.setLogFileName("link_handler.log");
	    	log.setErrFileName("link_handler_err.log");
		}
		
		public QLinkHandler() {
			// The field defaults are replaced here, so both keys must be present and numeric; a
			// missing or malformed one throws while the outer class runs its static
			// initialization.
			MaxFreeTime = Integer.parseInt(p.getProperty("MaxFreeTime").trim());
			QLinkSleepTime = Integer.parseInt(p.getProperty("QLinkSleepTime").trim());
		}
		
		public void run() {
			
			while (true) {
				try {
					// lastTime starts at 0, so the first pass sees a huge idle time. Example:
					// MaxFreeTime 120000 with last activity 45000 ms ago sleeps 75000 ms and
					// checks again; a probe goes out only after 120000 ms without activity.
					long theLastSendInterval = System.currentTimeMillis()
							- lastTime;
					if (theLastSendInterval < MaxFreeTime) {
						try {
							Thread.sleep(MaxFreeTime - theLastSendInterval);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;//空闲时间未到，不发链路测试报文
					}
					// With the link down no probe is tried; the thread waits QLinkSleepTime and
					// checks again.
					if ( !loginFlag ) {
						try {
							Thread.sleep(QLinkSleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					synchronized (WLOCK) {

						// The probe is a bare header: DATALEN 0, TEST_MSG_CODE, not encrypted. It
						// is written under WLOCK so it cannot split a frame from SendHandler.
						try {
							//向通路发送链路测试报文										
							CMBC2LLBTSocketClient.writeHead(out, 0, TEST_MSG_CODE, sVersion, NORENCRY);
							
							// Resetting lastTime after each probe keeps probes at least
							// MaxFreeTime apart while the link stays idle.
							lastTime = System.currentTimeMillis();
							log.out(
									log.dateTime()
											+ " 向LLBT SP发送探测包成功！"
											+ "****发送报文头： 报文长度DATALEN =[" + 0
											+ "],功能码FUNCODE=[" + TEST_MSG_CODE
											+ "]", 
											30);
							
						} catch (Exception e) {
							log.out(log.dateTime() + " [" + "-118"
											+ "]" + "探测：向SP发送探测报文出现异常！"
											+ e.getMessage(), 
											30);
							log.outExcp(e);
							log.err(log.dateTime() + " [" + "-118"
									+ "]" + "探测：向SP发送探测报文出现异常！"
									+ e.getMessage(), 
									30);
							log.out(log.dateTime()
									+ " [" + "-1181" + "]" + "设置通路状态为不可用，等待恢复", 
									30);
							// A failed probe closes the link, which also ends any read holding
							// RLOCK, so ChannelMonitor can log in again.
							closeChannel();//将当前连接状态设置为“不可用”，用于监控线程恢复连接。
							continue;
						}
					}
				} catch (Exception e) {
					log.out(log.dateTime()+": QLinkHanlder is happend error!", 
							30) ;
					log.err(log.dateTime()+": QLinkHanlder is happend error!", 
							30);
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * 接收线程类
	 *
	 */
	private static class ReceiveHandler implements Runnable {
		
		private static Log log = null;
		
		static {
			log = new Log();
			log.setLogLevel(PlatformPublicConfig.currentGateway.getLogLevel());
	    	log.setErrLevel(PlatformPublicConfig.currentGateway.getErrLevel());
	    	log.setLogPath(PlatformPublicConfig.getLogPath());
	    	log.setLogFileName("receive_handler.log");
	    	log.setErrFileName("receive_handler_err.log");
		}
		
		/**
		 * Default only; the constructor replaces it with ReceiveHandlerSleepTime, the poll
		 * interval while the link is down.
		 */
		private long sleepTime = 1000;
		
		public ReceiveHandler() {
			// Required key, for the same reason as in QLinkHandler: a missing entry fails the
			// outer class's static initialization.
			sleepTime = Integer.parseInt(p.getProperty("ReceiveHandlerSleepTime").trim());
		}
		
		/**
		 * 不断从流中读取数据，直到length个字节读完为止。
		 * 
		 * @param receiveChannel
		 *            用于接收消息的Socket通道
		 * @param length
		 *            需要读取的消息长度
		 * @return 读取的消息数据字节数组
		 * @exception IOException 读通道时的异常在此抛出。
		 */
		protected byte[] read(InputStream receiveChannel, int length) throws IOException {
			// Fills exactly length bytes, calling read as often as needed. A 0 or -1 result is
			// thrown as IOException, and run then marks the link down. Example: a 32-byte header
			// arriving as 20 and then 12 bytes takes two reads.
			int hasRead = 0; //已读字符累加
			int onceRead = 0; //每次读取的字符
			byte[] buf = new byte[length];
			while (hasRead < length) {
				onceRead = receiveChannel.read(buf, hasRead, length - hasRead);
				if (0 == onceRead) {
					throw new IOException
						("read from Socket failed! perhaps remote ServerSocket has been closed! read length is 0");
				} else {
					if (-1 != onceRead) {
						//累加已读字符数
						hasRead += onceRead;
					} else {
						throw new IOException
							("read from Socket failed! the end of the stream has been reached! read length is -1");
					}
				}
			}
			return buf;
		}

		/**
		 * 报文头字段 名称 字节数 值 备 注 1 SID 4 <<<< 2 DATALEN 4 BIN，报文长度 3 FUNCODE 4
		 * 如1010 4 VERSION 2 0x10 5 DATAFLAG 2 0x01（加密） 其他，不加密 6 MAC 16
		 * @param in
		 * @return Hashtable，含DATALEN和FUNCODE
		 * @exception IOException
		 */
		private Hashtable readHead(InputStream in) throws IOException {
			
			// The header is always 32 bytes: SID at 0, DATALEN at 4, FUNCODE at 8, then VERSION,
			// DATAFLAG and MAC, which are logged with the rest but not returned.
			byte[] bHead = read(in, 32);
			log.out(log.dateTime()+"Head:[\n"+Coder.Bytes2FormattedText(bHead)
					+"\n]", 30);

			// Each SID byte must be 60, the ASCII code of '<', matching the <<<< that writeHead
			// sends; any other start is thrown as IOException, and run then marks the link down.
			if (60 == bHead[0] && 60 == bHead[1] && 60 == bHead[2]
					&& 60 == bHead[3]) {

				// 获得报文长度
				byte[] bDataLen = new byte[4];
				int dataLen = 0;
				System.arraycopy(bHead, 4, bDataLen, 0, 4);
				// DATALEN is big-endian. Example: bytes 00 00 01 2C give 300.
				dataLen = CMBC2LLBTSocketClient.b2int(bDataLen);
				
				
				// 获得交易码
				byte[] DFunCode = new byte[4];
				System.arraycopy(bHead, 8, DFunCode, 0, 4);
				log.out(log.dateTime() + "****读取报文头： 报文长度DATALEN =[" + dataLen
						+ "],功能码FUNCODE=[\n"+Coder.Bytes2FormattedText(DFunCode)+"\n]", 
						30);

				Hashtable temp = new Hashtable();
				// Both values are stored as strings, so receiveMsgFromSP parses DATALEN back to an
				// int.
				temp.put("DATALEN", Integer.toString(dataLen));
				temp.put("FUNCODE", new String(DFunCode));

				return temp;
			} else {
				throw new IOException(log.dateTime()+ "----接收报文头：未知协议[\n"
						+Coder.Bytes2FormattedText(bHead, 0, 4)
						+ "]");
			}
		}

		private byte[] receiveMsgFromSP() throws Exception {
			
			byte[] respBody = null;
			int len = 0;
			Hashtable pHeadHash = null;			
			int hasRead = 0; // 已读字符累加
			int onceRead = 0; // 每次读取的字符
						
			log.out(log.dateTime() + "start read head...",
					30);
			
			// Reads the static in; run calls this under RLOCK and login replaces in only under
			// RLOCK, so the stream cannot change in the middle of a frame.
			pHeadHash = readHead(in);// 接收报文头			
			
			len  = Integer.parseInt((String) pHeadHash.get("DATALEN"));
			// A DATALEN of 0 or less is an error here, so a header-only frame from the gateway
			// makes run mark the link down.
			if ( len <= 0 ) {
				throw new Exception(log.dateTime()
						+ "[异步接收：取报文长度出错！len = "+len
						+ "]");
			}
			
			// 按实际到达的数据逐块读取，缓冲区随已读数据增长
			byte[] chunk = new byte[Math.min(len, 8192)];
			// Example: DATALEN 20000 gives an 8192-byte chunk, and the reads ask for at most 8192,
			// 8192 and 3616 bytes.
			ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
			while (hasRead < len) {
				// Asking for no more than len - hasRead keeps bytes of the next frame's header out
				// of this body.
				onceRead = in.read(chunk, 0, Math.min(chunk.length, len - hasRead));
				if(onceRead > 0) {
					body.write(chunk, 0, onceRead);
					// 累加已读字节数
					hasRead += onceRead;
				}else {
					throw new Exception(log.dateTime()+ " ["
							+ "异步接收：读回应报文体失败！onceRead = " + onceRead
							+ "]");
				}
			}
			respBody = body.toByteArray();
			
			return respBody;

		}
				
		public void run() {

			byte[] respBody = null;
	
			while (true) {
				try {
					// While the link is down this thread only sleeps and logs; it resumes reading
					// once a login sets loginFlag.
					if ( !loginFlag ) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						log.out(log.dateTime() + " ["
								+ "-123"
								+ "]"
								+ "异步接收：网络不通，等待！", 
								30);
						continue;
					}
					
					log.out("\n========== receive at " + log.dateTime() + "===========");
					
					try {
						// RLOCK is held for the whole blocking read of one frame, so login waits
						// for a full frame or a read error before replacing the streams.
						synchronized (RLOCK) {
							respBody = receiveMsgFromSP();
						}
					} catch (IOException e) {
						log.out(log.dateTime() + " ["
								+ "-124"
								+ "]"
								+ e.getMessage(), 
								30);
						log.err(log.dateTime() + " ["
								+ "-124"
								+ "]"
								+ e.getMessage(),
								30);
						e.printStackTrace();
						log.out(log.dateTime()
								+ " ["
								+ "-1241"
								+ "]"
								+ "设置通路状态为不可用，等待恢复", 
								30);
						// Only loginFlag is cleared; the socket stays open until ChannelMonitor's
						// login calls closeChannel.
						loginFlag = false;//将当前连接状态设置为“不可用”，用于监控线程恢复连接。
						continue;
					} catch (Exception e) {
						log.out(log.dateTime() + " ["
								+ "-125"
								+ "]"
								+ e.getMessage(), 
								30);
						log.err(log.dateTime() + " ["
								+ "-125"
								+ "]"
								+ e.getMessage(), 
								30);
						e.printStackTrace();
						log.out(log.dateTime()
								+ " ["
								+ "-1251"
								+ "]"
								+ "设置通路状态为不可用，等待恢复", 
								30);
						loginFlag = false;//将当前连接状态设置为“不可用”，用于监控线程恢复连接。
						continue;
					}
					lastTime = System.currentTimeMillis(); // 更新最后一次通信时间					
					log.out(log.dateTime() + "message:[\n"
							+Coder.Bytes2FormattedText(respBody)
							+"\n]");
					
//					将消息放入接收队列
					String msgid = getMessageId(respBody);
					// A message whose id is still waiting in receiveQueue is not queued twice; its
					// body replaces the stored one, so ReturnHandler handles the latest copy once.
					// After a handler has taken the id, a repeat is queued again.
					synchronized(receiveQueue) {
						if (!receiveQueue.contains(msgid)) {
							receiveQueue.addLast(msgid);
							receiveMap.put(msgid, respBody);
							log.out(log.dateTime() + "将接收消息放入接收队列, "
									+ "receiveQueue.size()=" + receiveQueue.size()
									+ "\nreceiveMap.size()=" + receiveMap.size()
									,30);
							receiveQueue.notify();
						} else {
							receiveMap.put(msgid, respBody);
							log.out(log.dateTime() + "接到重复的数据,不放入接收队列, "
									+ "receiveQueue.size()=" + receiveQueue.size()
									+ "\nreceiveMap.size()=" + receiveMap.size()
									,30);
						}
					}
					
				} catch (Exception e) {
					log.out(log.dateTime()+": ReceiveHanlder is happend error!", 
							30);
					log.err(log.dateTime()+": ReceiveHanlder is happend error!", 
							30);
					e.printStackTrace();
				}
			}

		}		

		/**
		 * 取报文ID（业务码+流水号）
		 * @param msg
		 * @return
		 */
		private String getMessageId(byte[] msg) {
			// The id is the fcode followed by the field that names the message for that code:
			// trace for 1020, smseqno for 2020, lseq for 2021. Example: <fcode>1020</fcode> with
			// <trace>A7</trace> gives 1020A7. Any other fcode gives null, and run queues null like
			// any other id.
			String id = null;
			String msgs = new String(msg);
			// If a closing tag is missing, indexOf gives -1 and substring throws; run's outer
			// catch logs it and the frame is discarded.
			int begin = msgs.indexOf("<fcode>") + "<fcode>".length();
			int end = msgs.indexOf("</fcode>");
			String fcode = msgs.substring(begin, end);
			if (DOWN_MSG_CODE.equals(fcode)) {
				begin = msgs.indexOf("<trace>") + "<trace>".length();
				end = msgs.indexOf("</trace>");
				id = DOWN_MSG_CODE + msgs.substring(begin, end);
			} else if (UP_MSG_CODE.equals(fcode)) {
				begin = msgs.indexOf("<smseqno>") + "<smseqno>".length();
				end = msgs.indexOf("</smseqno>");
				id = UP_MSG_CODE + msgs.substring(begin, end);
			} else if (DOWN_STA_MSG_CODE.equals(fcode)) {
				begin = msgs.indexOf("<lseq>") + "<lseq>".length();
				end = msgs.indexOf("</lseq>");
				id = DOWN_STA_MSG_CODE + msgs.substring(begin, end);
			}
			return id;
		}
		
	}
	
	/**
	 * 接收消息后处理的线程，用于处理SP侧主动发来的消息。
	 *
	 */
	private static class ReturnHandler implements Runnable {
		
		private static Log log = null;
		
		static {
			log = new Log();
			log.setLogLevel(PlatformPublicConfig.currentGateway.getLogLevel());
	    	log.setErrLevel(PlatformPublicConfig.currentGateway.getErrLevel());
	    	log.setLogPath(PlatformPublicConfig.getLogPath());
	    	log.setLogFileName("return_handler.log");
	    	log.setErrFileName("return_handler_err.log");
		}
		
		/**日志缓存*/
		private StringBuffer    logBuf    = new StringBuffer(3072);
		/**错误日志缓存*/
		private StringBuffer 		errBuf 			  = new StringBuffer();
		
		

		/**
		 * 取得报文类型
		 * @param messageMap
		 * @return
		 */
		private String getMsgType(Map messageMap) {
			
			return (String) MessageMapTools.getValue(messageMap, "fcode");
			
		}
		
		/**
		 * 请求消息送到交流平台，此方法应做成可重入方法
		 * 
		 * @param destinationMap
		 *            解析后的请求报文对象
		 *            
		 */
		private void reqMsgToPlatform(Map destinationMap) {
			
			logBuf.append(log.dateTime()+"["+threadId+"] ==== communicate to Platform BEGIN! ======\n");
			String fCode = getMsgType(destinationMap);
			// The request template is named in configure.txt under the fcode itself, such as key
			// 2020, and the reply template later under the same key with res added. DEVNO is put
			// into the map before composing: hostAddress from the last login followed by the map's
			// hash code.
			String srcResTemplateFileName = p.getProperty(fCode).trim();
			
			if (fCode == null) {
				logBuf.append(log.dateTime()+"["+threadId+"] fCode is null!\n");
				errBuf.append(log.dateTime()+"["+threadId+"] fCode is null!\n");
			}
			
			//DEVNO 取本地IP加哈希值
			destinationMap.put("DEVNO",
					hostAddress + destinationMap.hashCode());
			
			
			String templateFileName = getTemplateFilePath() + srcResTemplateFileName;
			logBuf.append(log.dateTime() + "["+threadId+"] ==== templateFileName["
					+ templateFileName + "]\n");

			logBuf.append(log.dateTime() + "["+threadId+"] ==== compose response message begin ......\n");
			//发送给交流平台的报文
			byte[] sourceReqMsg = null;
			// One composer builds both the platform request and, later, the reply for the gateway.
			ScriptSupportMessageComposer composer = new ScriptSupportMessageComposer();			
			
			//报文生成
			try {
				sourceReqMsg = composer.compose(destinationMap, templateFileName);
			} catch (Exception e) {
				logBuf.append(log.dateTime()
						+ "["+threadId+"] compose message failed:" + e.getMessage()+"\n");
				log.outExcp(e);
				errBuf.append(log.dateTime()
						+ "["+threadId+"] compose message failed:" + e.getMessage()+"\n");
				return;
			}
			logBuf.append(log.dateTime() + "["+threadId+"] message send to platform[\n"
					+ new String(sourceReqMsg) + "\n]");
			
			//向交流平台发送								
			logBuf.append(log.dateTime() + "["+threadId+"] start send to platform ...\n");
			//向平台端最多发送3次
			byte[] retMsg = null;
			// Up to three tries, each with a new CXTSocketClient on ClientIP, ClientPORT and
			// clientTimeout; an exception or a null reply moves on to the next try, and the first
			// non-null reply ends the loop.
			for (int i = 0; i < 3; i++) {
				CXTSocketClient transClient = null;
				//向交流平台发送数据，得到返回消息
				try {
					// 创建客户端
					transClient = new CXTSocketClient();
					// 设置服务端口号
					transClient.setServerPort(clientPORT);
					// 设置IP
					transClient.setServerIP(clientIP);
					transClient.setTimeOut(clientTimeout);
					retMsg = transClient.communicate(sourceReqMsg);
				} catch (Exception excp) {
					logBuf.append(log.dateTime() + "["
							+ threadId + "] send to platform failed:"
							+ excp.getMessage()+"\n");
					log.outExcp(excp);
					errBuf.append(log.dateTime() + "["
							+ threadId + "] send to platform failed:"
							+ excp.getMessage()+"\n");
					retMsg = null;
					continue;
				}
				if(retMsg != null){				
					break;
				}
			}
			// Only 1020 messages are put back, with their original body, so they are retried until
			// the platform accepts them. Other messages are dropped after three failed attempts.
			// This re-add skips the duplicate check done in ReceiveHandler.
			if (retMsg==null) {
				//下行响应报文（1020）发送失败时放回接收队列，再次处理
				if (msgId.startsWith(DOWN_MSG_CODE)) {
					synchronized(receiveQueue) {
						receiveQueue.addLast(msgId);
						receiveMap.put(msgId,reqOrResMessage);
						logBuf.append(log.dateTime()
								+ "将发送到交流平台失败下行响应报文（1020）放入接收队列, receiveQueue.size()="
								+ receiveQueue.size() + "\nreceiveMap.size()=" + receiveMap.size()
								+ "\n");
						receiveQueue.notify();
					}
				}
				logBuf.append(log.dateTime() + "["+threadId+"] send to platform all failed!\n");
				errBuf.append(log.dateTime() + "["+threadId+"] send to platform all failed!\n");
				return;
			}
			logBuf.append(log.dateTime() + "["+threadId+"] response message from platform[\n"
					+ new String(retMsg) + "\n]");
			logBuf.append(log.dateTime() + "["+threadId+"]==== communicate to platform successed! ======\n");
			//解析平台返回报文
			logBuf.append(log.dateTime() + "["+threadId+"] start parse platform response\n");
			// The platform reply is parsed with CXTMessageParser, not with the LLBT parser used
			// for gateway frames.
			CXTMessageParser parser = new CXTMessageParser();
			Map map = new HashMap();
			try {
				map = parser.parser(retMsg);
			} catch (Exception e) {
				logBuf.append(log.dateTime()
						+ "["+threadId+"] parse platform response failed:" + e.getMessage()+"\n");
				log.outExcp(e);
				errBuf.append(log.dateTime()
						+ "["+threadId+"] parse platform response failed:" + e.getMessage()+"\n");
				return;
			}
			if (map == null) {
				logBuf.append(log.dateTime() + "["+threadId+"] parse platform response failed, map is null!\n");
				errBuf.append(log.dateTime() + "["+threadId+"] parse platform response failed, map is null!\n");
			}
			if (fCode.equals(DOWN_MSG_CODE)) {
//				下行短信报文的平台应答不用返回给SP
				return;
			}
			logBuf.append(log.dateTime() + "["+threadId+"] return to SP .....\n");
			// The parsed reply gets trace, lseq and smseqno from the gateway message, so the frame
			// sent back carries the same identifiers; SendHandler drops it unless the composed
			// result has a non-empty fcode and trace.
			MessageMapTools.setValue(map, "trace", MessageMapTools.getValue(destinationMap, "trace"));
			MessageMapTools.setValue(map, "lseq", MessageMapTools.getValue(destinationMap, "lseq"));
			MessageMapTools.setValue(map, "smseqno", MessageMapTools.getValue(destinationMap, "smseqno"));
			srcResTemplateFileName = p.getProperty(fCode+"res").trim();
			templateFileName = getTemplateFilePath() + srcResTemplateFileName;
			byte[] spResMsg = null;
			logBuf.append(log.dateTime() + "["+threadId+"] ==== templateFileName["
					+ templateFileName + "]\n");

			logBuf.append(log.dateTime()
					+ "["+threadId+"] ==== compose response message begin ......\n");
			
			try {
				spResMsg = composer.compose(map, templateFileName);
			} catch (Exception e) {
				logBuf.append(log.dateTime()
						+ "["+threadId+"] compose response message failed:" + e.getMessage()+"\n");
				log.outExcp(e);
				errBuf.append(log.dateTime()
						+ "["+threadId+"] compose response message failed:" + e.getMessage()+"\n");
				return;
			}
			logBuf.append(log.dateTime() + "["+threadId+"] message return to SP[\n"
					+ new String(spResMsg) + "\n]");
//			返回SP的任务放入发送队列
			SendTask task = new SendTask(spResMsg, -1);
			synchronized (sendQueue) {
				sendQueue.addLast(task);
				logBuf.append(log.dateTime()
						+ "将交流平台响应信息添加到发送消息队列, "
						+ "sendQueue.size=" + sendQueue.size()
						+"\n");
				sendQueue.notify();
			}
			
		}

		// 线程标识，用于在日志中区分
		private String threadId = Thread.currentThread().getName();
		
		// 请求或应答消息内容
		private byte[] reqOrResMessage = null;
		// 消息ID，用于接收队列处理
		private String msgId = null;
		
		/**
		 * 线程的主方法
		 */
		public void run() {
			
			while (true) {
				try {
					
					logBuf.append("========== ReturnHandler[" + threadId + "] start " + log.dateTime() + "===========\n");
					
					synchronized(receiveQueue) {
						// A while loop, because several handlers share one queue and a woken
						// handler may find it already emptied by another; an interrupt just leads
						// back to waiting.
						while (receiveQueue.size() == 0) {
							try {
								receiveQueue.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								continue;
							}							
						}
						
						
						msgId = (String) receiveQueue.removeFirst();
						// Removing the body along with its id keeps receiveMap to ids still
						// queued; msgId and reqOrResMessage are this handler's own fields, read
						// again by reqMsgToPlatform when a 1020 has to be put back.
						reqOrResMessage = (byte[]) receiveMap.remove(msgId);
						logBuf.append(log.dateTime()+"return线程从接收队列中取应答消息,"
								+ " receiveQueue.size()=" + receiveQueue.size()
								+"\nreceiveMap.size()=" + receiveMap.size()
								+"\n");
					}
							
					logBuf.append(log.dateTime()
							+ "["+threadId+"] message:[\n"
							+ new String(reqOrResMessage) + "\n]");
					logBuf.append(log.dateTime()+"["+threadId+"] start parse....\n");
					//解析SP报文
					LLBTMessageParser parser = new LLBTMessageParser();
					Map destinationMap = null;
					try {
						// A body that fails to parse is logged with its content and dropped;
						// continue still runs the finally block, so the log is written.
						destinationMap = parser.parser(reqOrResMessage);
					} catch (Exception e) {
						logBuf.append(log.dateTime()
								+ "["+threadId+"] parse failed!"+e.getMessage()+ "\n");
						log.outExcp(e);
						errBuf.append(log.dateTime()
								+ "["+threadId+"] parse failed!"+e.getMessage()
								+ "[\n"
								+ new String(reqOrResMessage) + "\n]");						
						continue;						
					}
					// 报文内容进行BASE64解码
					String messageContent = (String) MessageMapTools
					.			getValue(destinationMap, "msgcon");

					// Only when msgcon is present; the decoded text replaces it in the map before
					// the platform request is composed from it.
					if (messageContent != null) {
						logBuf.append(log.dateTime()+"["+threadId+"] message content cryptograph["
												+ messageContent + "]\n");
						String decodeMess = BASE64TransFormat
								.Decoder(messageContent);
						logBuf.append(log.dateTime() + "["+threadId+"] message content["
										+ decodeMess + "]\n");
						// 保存解密后的报文内容
						MessageMapTools.replaceValue(destinationMap, "msgcon",
								decodeMess);
					}
					
					String msgType = getMsgType(destinationMap);
					logBuf.append(log.dateTime() + "["+threadId+"] message type=[" + msgType + "]\n");
					//只处理DOWN_MSG_CODE  UP_MSG_CODE  DOWN_STA_MSG_CODE 其他非消息一律不处理
					if (!UP_MSG_CODE.equals(msgType) && 
							!DOWN_STA_MSG_CODE.equals(msgType) &&
							!DOWN_MSG_CODE.equals(msgType)) {
						logBuf.append(log.dateTime() + "["+threadId+"] 接收到非法的业务码！["
								+ msgType + "]\n");
						errBuf.append(log.dateTime() + "["+threadId+"] 接收到非法的业务码！["
								+ msgType + "]\n");
						continue;
					}
					
					reqMsgToPlatform(destinationMap);	
				} catch(Exception e){
					logBuf.append(log.dateTime()+": ReturnHanlder is happend error!\n");
					errBuf.append(log.dateTime()+": ReturnHanlder is happend error!\n");
					e.printStackTrace();
				} finally {
					
					// Runs after every message, including skipped and failed ones, so each
					// message's steps reach the log as one entry and the buffers start empty for
					// the next.
					log.out(logBuf.toString().trim(), 30);
					if(!"".equals(errBuf.toString().trim())){
						log.err(errBuf.toString().trim(), 30);
					}
					logBuf = new StringBuffer(3072);
					errBuf = new StringBuffer();					
				}
				
			}
		}
		
	}

	/**
	 * 对收到的消息进行处理。
	 * 
	 * @param spMessage
	 *            收到的消息包
	 * @return messageMap 解析后的消息对象
	 * @exception Exception -
	 */
	private static Map parseSpMessage(byte[] spMessage) throws Exception {
		// A new parser per call, so communicate and SendHandler never share a parser instance
		// across threads.
		LLBTMessageParser parser = new LLBTMessageParser();
		return parser.parser(spMessage);
	}

	/**
	 * 写报文头
	 * @param out
	 * @param len
	 * @param funCode
	 * @param version
	 * @param dataFlg
	 * @exception Exception。
	 */

	private static void writeHead(OutputStream out, int len, String funCode, String version, String dataFlg)
			throws Exception {
		// Builds the 32-byte header that readHead expects; the body is written separately by the
		// caller, which must hold WLOCK across both writes.
		byte[] bHead = new byte[32];
		try {
			// 拷贝SID
			String SID = "<<<<";
			System.arraycopy(SID.getBytes(), 0, bHead, 0, 4);

			byte[] bLen = int2b(len);
			System.arraycopy(bLen, 0, bHead, 4, 4);
			// funCode must give at least 4 bytes and version and dataFlg at least 2; shorter input
			// makes arraycopy throw, and the error is rethrown as a header-building Exception.
			// Longer input is cut to the field size.
			System.arraycopy(funCode.getBytes(), 0, bHead, 8, 4);

			System.arraycopy(version.getBytes(), 0, bHead, 12, 2);

			System.arraycopy(dataFlg.getBytes(), 0, bHead, 14, 2);

			// The MAC field is left as 16 zero bytes.
			byte[] bMac = new byte[16];
			System.arraycopy(bMac, 0, bHead, 16, 16);
		} catch (Exception e) {
			throw new Exception(log.dateTime() + " ["
					+ "组织报文头时出现异常！功能码["+funCode+"]" + e.getMessage()
					+ "]");
		}
		try {
			// A write failure is rethrown with the function code, and SendHandler or QLinkHandler
			// then closes the link.
			out.write(bHead, 0, 32);

		} catch (Exception e) {
			throw new Exception(log.dateTime() + " ["
					+ "发送：写报文头时出现异常！功能码["+funCode+"]" + e.getMessage()
					+ "]");
		}
	}


	/**
	 * Reads the first 4 bytes as a big-endian int and needs at least 4; the 0xff mask stops a
	 * negative byte from setting the higher bits. Example: 00 00 01 2C gives 300, and FF FF FF FF
	 * gives -1.
	 */
	public static int b2int(byte[] bs) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = bs[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Inverse of b2int, most significant byte first. Example: 300 gives 0, 0, 1, 44, and the
	 * DATALEN 0 of a probe gives four zero bytes.
	 */
	public static byte[] int2b(int num) {
		byte[] bs = new byte[4];
		for (int i = 0; i < 4; i++) {
			bs[i] = (byte) (num >>> (24 - i * 8));
		}
		return bs;
	}

	/**
	 * Keys are read in order, and the first missing or malformed one ends loading, leaving later
	 * fields at their initial values. For example, a bad serverPort leaves clientIP empty and
	 * clientPORT, clientTimeout and returnHandlerNum at 0. If configure.txt cannot be read, p
	 * stays empty.
	 */
	private static void getConfigure() {
		
		p = new Properties();
		// This local in hides the static socket stream of the same name; the finally block closes
		// only the file, and runs even when loading fails.
		FileInputStream in = null;
		try {
			in = new FileInputStream(
					getTemplateFilePath() + "configure.txt");
			p.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			errCode = -134;
			errDesc = "Initialize：load configuration from file (configure.txt) faild！"
					+ e.getMessage();
			log.err(log.dateTime() + " [" + errCode + "]" + errDesc, 30);
			return;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// 读入交流平台IP
		serverIP = p.getProperty("serverIP", "").trim();
		if (serverIP.equals("")) {
			errCode = -135;
			errDesc = "Initialize：configure file (configure.txt) not exist \"serverIP\" field or this field is null！";
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"serverIP\" field or this field is null！");
			return;
		}

		// 读入端口
		try {
			// Key names must match exactly, including ClientIP, ClientPORT and returnHanlderNum as
			// spelled; the empty default turns a missing numeric key into a NumberFormatException,
			// which stops loading.
			serverPort = Integer.parseInt(p.getProperty("serverPort", "").trim());
		} catch (NumberFormatException e) {
			errCode = -136;
			errDesc = "Initialize：configure file (configure.txt) not exist \"serverPort\" field or this field's format is wrong！"
					+ e.getMessage();
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"serverPort\" field or this field's format is wrong！");
			return;
		}
		
//	 读入本地客户端IP，未配置则返回
		clientIP = p.getProperty("ClientIP","").trim();
		if(clientIP.equals("")){
			errCode = -139;
			errDesc = "Initialize：configure file (configure.txt) not exist \"ClientIP\" field or this field is null！";
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"ClientIP\" field or this field is null！");
			return;
		}
		try {
			clientPORT = Integer.parseInt(p.getProperty("ClientPORT", "").trim());
		} catch (NumberFormatException e) {
			errCode = -138;
			errDesc = "Initialize：configure file (configure.txt) not exist \"ClientPORT\" field or this field's format is wrong！"
					+ e.getMessage();
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"ClientPORT\" field or this field's format is wrong！");
			return;
		}
//	 读入客户端超时时间
		try {
			clientTimeout = Integer.parseInt(p.getProperty("clientTimeout", "").trim());
		} catch (NumberFormatException e) {
			errCode = -140;
			errDesc = "Initialize：configure file (configure.txt) not exist \"clientTimeout\" field or this field's format is wrong！"
					+ e.getMessage();
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"clientTimeout\" field or this field's format is wrong！");
			return;
		}
		
		// 读入返回线程数
		try {
			returnHandlerNum = Integer.parseInt(p.getProperty("returnHanlderNum", "").trim());
		} catch (NumberFormatException e) {
			errCode = -141;
			errDesc = "Initialize：configure file (configure.txt) not exist \"returnHanlderNum\" field or this field's format is wrong！"
					+ e.getMessage();
			log.out(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			log.err(log.dateTime() + " ["
					+ errCode + "]" + errDesc, 30);
			System.out
					.println("CMBC2LLBTSocketClient Initialize Error：configure file (configure.txt) not exist \"returnHanlderNum\" field or this field's format is wrong！");
			return;
		}
		
	}
	
	/**
	 * 发送任务
	 *
	 */
	static class SendTask {
		
		private byte[] message; //发送内容
		/**
		 * Kept only if neither the two-argument constructor nor setTimeout replaces it; -1 means
		 * the task never expires.
		 */
		private long timeout = 5 * 1000; //超时设置，单位“毫秒”
		private long startAt = 0; //任务创建时间
		
		public SendTask() {
		}
		
		public SendTask(byte[] message, long timeout) {
			this.message = message;
			this.timeout = timeout;
			// Stamped at creation; communicate stamps it again just before queueing.
			startAt = System.currentTimeMillis();
		}
		
		/**
		 * 请求任务是否已经超过了有效期
		 * @return true表明该任务已经超时；timeout为-1时永不超时
		 */
		public boolean isLifeEnd() {
			
			if (timeout == -1)
				return false;
			
			// Example: startAt 1000 and timeout 30000 is alive through 31000 and expired from
			// 31001 on; a timeout of 0 expires as soon as the clock moves past startAt.
			if ((startAt + timeout) < System.currentTimeMillis())
				return true;
			else
				return false;
		}

		public byte[] getMessage() {
			return message;
		}

		public void setMessage(byte[] message) {
			this.message = message;
		}

		public long getStartAt() {
			return startAt;
		}

		public void setStartAt(long startAt) {
			this.startAt = startAt;
		}

		public long getTimeout() {
			return timeout;
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}
		
	}
	
	/** 
	 * 按照一定的超时时间等待，超时后返回 
	 * @param timeout, 超时长 
	 */ 
    private void waitWithTimeout(long timeout) { 
    	long waitTime = timeout;
    	long start = System.currentTimeMillis();
        // wait(0) has no limit, so a timeout of 0 lasts until SendHandler answers. After a wake-up
        // with no response, the loop waits again for the remaining time. Example: timeout 30000,
        // woken at 12000 ms without a response, waits 18000 ms more.
        synchronized (this) { 
            while (true) { 
                // The check runs under this object's lock, so a response set earlier is seen, and
                // a notify cannot slip between the check and the wait because the notifier must
                // take this lock first.
                if (responseMessage != null) { 
                    break;
                } 
                try { 
                    wait(waitTime); 
                } catch (InterruptedException intpe) { 
                    intpe.printStackTrace();
                } 
                long now = System.currentTimeMillis();
                long timeSoFar = now - start; 
                if (timeSoFar >= timeout) { 
                    break; 
                } else { 
                    waitTime = timeout - timeSoFar; 
                } 
            } 
        }         
    }
    
    /**
     * 设置返回值消息
     * @param responseMessage
     */
    public void setResponseMessage(byte[] responseMessage) {
    	// Called by SendHandler on the waiter before it notifies; a null argument leaves the
    	// caller to wait out its time and return null.
    	this.responseMessage = responseMessage;
    }


}

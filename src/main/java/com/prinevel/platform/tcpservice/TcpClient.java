/*
 * Keeps one client TCP connection and exchanges length-prefixed frames with a server over it. The
 * host, port and timeout set through the setters take effect at the next connect or reConnect,
 * which open the socket and store its input and output streams in fields. sendDataToServer and
 * recevieDataFromServer pass those streams to packageTool, which frames and unframes the bytes.
 * close releases the streams and the socket.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.platform.common.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpClient {

    //服务器的端口号
    protected int SERVER_PORT = 8765;

    //服务器名称
    protected String serverName = "192.168.1.181";

    //超时时间，单位为毫秒
    protected int timeOut = 0;

    protected Socket clientSocket = null;

    //接收服务器数据的输入流
    protected InputStream clientReceive = null;

    //向服务器发送数据的输出流
    protected OutputStream clientSend = null;

    //重连次数
    protected int retryTimes = 1;

    //重连时的延迟时间
    protected int delayTime = 100;

    /**
     * Sets the header format for this class's send and receive methods, since every frame they
     * handle goes through it.
     */
    protected PackageTool packageTool = new PackageTool();

    public TcpClient() {
    }

    public void setPort(int portNo) {
        this.SERVER_PORT = portNo;
    }

    public void setServerName(String newServerName) {
        this.serverName = newServerName;
    }

    public void setTimeOut(int newTimeOut) {
        this.timeOut = newTimeOut;
    }

    /**
     * Connects at once with the default port and no timeout; a later setPort or setTimeOut only
     * applies after another connect or reConnect.
     */
    public TcpClient(String newServerName) throws Exception {
        this.serverName = newServerName;
        connect();
    }

    // 创建一个Socket并发起一个连接
    public void connect() throws Exception {
        try {
            // 创建Socket
            clientSocket = new Socket(serverName, SERVER_PORT);

            if (timeOut > 0) {// if timeOut == 0,never timeOut
                // set timeOut
                clientSocket.setSoTimeout(timeOut);
            }

            clientSocket.setReceiveBufferSize(32 * 1024);
            clientSocket.setSendBufferSize(32 * 1024);


            // 获取输入输出流
            clientReceive = clientSocket.getInputStream();
            clientSend = clientSocket.getOutputStream();
        } catch (UnknownHostException excpt) {
            // Only an unknown host is rewrapped with the server name; other I/O failures, such as
            // a refused connection, pass through unchanged.
            throw new Exception(new StringBuffer("Unknown host in Socket.serverName is ").append(serverName).toString());
        } catch (IOException excpt) {
            throw excpt;
        }
    }

    /**
     * Opens the socket with the same timeout as connect and takes its streams; the buffer sizes set
     * in connect are not applied here. retryTimes is the number of attempts, delayTime ms apart,
     * and a value of 0 or less means it throws without trying.
     */
    public void reConnect() throws Exception {
        boolean connectSuccessFlag = false;

        // The old socket is closed first and any error is ignored, because a new socket replaces
        // it either way.
        if (clientSocket != null) {
            // close socket
            try {
                clientSocket.close();
            } catch (Exception excpt) {
            }
        }

        for (int i = 0; i < retryTimes; i++) {
            if (i > 0) {
                // The delay comes only between attempts, never before the first one.
                Thread.sleep(delayTime);
            }
            try {
                // 创建Socket
                clientSocket = new Socket(serverName, SERVER_PORT);
                if (timeOut > 0) {
                    clientSocket.setSoTimeout(timeOut);
                }

                // 获取输入输出流
                clientReceive = clientSocket.getInputStream();
                clientSend = clientSocket.getOutputStream();

                connectSuccessFlag = true;
                break;
            } catch (UnknownHostException excpt) {
                Debug.out(new StringBuffer("unknow Host in reConnect servername is ").append(serverName).toString(), 20);
                Debug.out(new StringBuffer("retry time in reConnect <").append(i).toString(), 20);
            } catch (IOException excpt) {
                Debug.out(new StringBuffer("io Exception in reConnect servername is ").append(serverName).toString(), 20);
                Debug.out(new StringBuffer("retry time in reConnect <").append(i).toString(), 20);
            }
        }

        if (!connectSuccessFlag) {
            throw new Exception(new StringBuffer("reConnect to server ").append(serverName).append("fails ").toString());
        }
    }

    // 关闭连接
    public void close() {
        try {
            if (clientSend != null) {
                clientSend.close();
            }

            if (clientReceive != null) {
                clientReceive.close();
            }

        } catch (Exception excpt) {
            excpt.printStackTrace(System.err);
        } finally {
            // The socket is closed in finally, so it is released even when closing a stream
            // throws. The fields are not cleared, so the null checks in the send and receive
            // methods still pass after close.
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception excpt) {
                excpt.printStackTrace(System.err);
            }
        }
    }

    // 向server发送数据
    public void sendDataToServer(String sendData) throws Exception {
        if (sendData != null) {
            // getBytes uses the platform default charset, and the header carries the byte count
            // rather than the character count, so multibyte characters make the length exceed
            // sendData.length().
            byte[] sendBuf = sendData.getBytes();
            int bufLength = sendBuf.length;

            if (clientSend != null) {
                try {
                    packageTool.write(clientSend, bufLength, sendBuf);
                } catch (Exception e) {
                    // The exception is printed and then rethrown, so callers still see the same
                    // failure.
                    e.printStackTrace();
                    throw e;
                }
            } else {
                throw new Exception("outputStream is null in sendDataToServer");
            }
        } else {
            throw new Exception("send data is null in sendDataToServer");
        }
    }

    // sendDataToServer-byte[]
    public void sendDataToServer(byte[] sendBuf) throws Exception {
        // A null sendBuf throws NullPointerException here, before the stream check.
        int bufLength = sendBuf.length;

        if (clientSend != null) {
            try {
                packageTool.write(clientSend, bufLength, sendBuf);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new Exception("outputStream is null in sendDataToServer");
        }
    }

    // 从server接收数据
    public String recevieDataFromServer() throws Exception {
        if (clientReceive != null) {
            try {
                byte[] receiveBuf = packageTool.read(clientReceive);
                // The body is decoded with the platform default charset, so both ends must agree
                // on it for non-ASCII text.
                String receiveData = new String(receiveBuf);
                return receiveData;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new Exception("inputStream is null in recevieDataFromServer");
        }
    }

    public static void main(String[] args) {
        // Sends one test frame to the default or given host and closes without waiting for a
        // reply.
        TcpClient client = new TcpClient();
        if (args.length > 0) {
            client.setServerName(args[0]);
        }
        try {
            client.connect();
            String sendData = "this is a test";
            client.sendDataToServer(sendData);
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Same connection handling as TcpClient, but both send overloads and the receive method are
 * overridden to frame data with packageTool1, so headers are four ASCII digits instead of binary.
 * connect, reConnect and close are inherited unchanged, and these overrides do not use the
 * inherited packageTool field.
 */
package com.prinevel.platform.tcpservice;

/**
 * 使用ASCII数字长度头的TCP客户端
 */
public class TcpClient4ASCLength extends TcpClient {
    protected PackageTool4ASCLength packageTool1;

    public TcpClient4ASCLength() {
        // The superclass constructor runs first and does not connect, so packageTool1 is set
        // before any send or receive can use it.
        packageTool1 = new PackageTool4ASCLength();
    }

    // 向server发送数据
    public void sendDataToServer(String sendData) throws Exception {
        if (sendData != null) {
            byte[] sendBuf = sendData.getBytes();
            int bufLength = sendBuf.length;

            if (clientSend != null) {
                try {
                    // The header is the length in ASCII digits padded to four, so a bufLength
                    // above 9999 is refused before anything is written.
                    packageTool1.write(clientSend, bufLength, sendBuf);
                } catch (Exception e) {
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
        int bufLength = sendBuf.length;

        if (clientSend != null) {
            try {
                packageTool1.write(clientSend, bufLength, sendBuf);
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
                // Reads a four-byte ASCII header and then that many body bytes; "0042" means 42
                // bytes, and a header that is not all digits fails with NumberFormatException.
                byte[] receiveBuf = packageTool1.read(clientReceive);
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
        // Although declared as TcpClient, the object's overridden sendDataToServer runs, so the
        // 14-byte test frame goes out with the header "0014".
        TcpClient client = new TcpClient4ASCLength();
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

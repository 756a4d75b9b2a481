/*
 * Reads and writes length-prefixed frames over plain streams: a four-byte header holding the body
 * length seven bits per byte, lowest group first, then the body. read takes the header with
 * readBytes, decodes it with byteToInt and reads that many body bytes. write encodes the header
 * with intToByte and sends the body in pieces of at most WRITE_BYTE bytes. Subclasses change the
 * header format by overriding byteToInt and intToByte.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.platform.common.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageTool {
    //一次向socket写入的最大字节数
    private final int WRITE_BYTE = 2 * 1024;


    public PackageTool() {
    }

    /**
     * 将四字节转换为整型 b： 待转换的四字节
     */
    public int byteToInt(byte[] b) {
        int y = b[3];
        y = (y << 7) + b[2];
        y = (y << 7) + b[1];
        y = (y << 7) + b[0];
        return y;
    }

    /**
     * 将整型转换成四字节
     */
    public byte[] intToByte(int b) {
        byte[] byteLen = new byte[4];
        byteLen[0] = (byte) (b % 128);
        b = b >> 7;
        byteLen[1] = (byte) (b % 128);
        b = b >> 7;
        byteLen[2] = (byte) (b % 128);
        b = b >> 7;
        byteLen[3] = (byte) (b % 128);
        return byteLen;
    }

    /**
     * 从输入流读取指定长度的字节
     */
    public byte[] readBytes(InputStream clientReceive, int len) throws Exception {

        int hasRead = 0;
        int onceRead = 0;
        int offset = 0;
        int reTry = 0;

        try {

            if (len < 0) {
                throw new Exception(new StringBuffer("system error :invalid data length ! len=").append(len).toString());
            }
            // Buffers hold at most one chunk; a len of 0 skips the loop and returns an empty
            // array.
            ByteArrayOutputStream clientBuf = new ByteArrayOutputStream(Math.min(len, WRITE_BYTE));
            byte[] chunk = new byte[Math.min(len, WRITE_BYTE)];
            while (hasRead < len) {
                reTry++;
                Debug.err(new StringBuffer("the [").append(reTry).append("] time to read data").toString(), 10);
                try {
                    // One read may return fewer bytes than asked, so the loop repeats until len
                    // bytes are gathered; len 5000 needs at least three reads of up to 2048, 2048
                    // and 904 bytes.
                    onceRead = clientReceive.read(chunk, offset, Math.min(chunk.length, len - hasRead));
                } catch (IOException ioe) {
                    throw ioe;
                }
                // read returns -1 at end of stream, so a peer closing mid-frame ends in an
                // exception instead of an endless loop.
                if (onceRead > 0) {
                    clientBuf.write(chunk, offset, onceRead);
                    hasRead += onceRead;
                } else {
                    throw new Exception(new StringBuffer("system error :fail to read data ! onceRead=").append(onceRead).toString());
                }
            }
            return clientBuf.toByteArray();
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * 读取长度头及其后的报文体
     */
    public byte[] read(InputStream clientReceive) throws Exception {

        try {
            byte[] clientLen = readBytes(clientReceive, 4);
            int len = byteToInt(clientLen);
            Debug.err(new StringBuffer("--------read() OK! length read is:").append(len).toString(), 10);
            return readBytes(clientReceive, len);
        } catch (Exception ioe) {
            Debug.err(new StringBuffer("---------read() Failed I/O").append(ioe.getMessage()).toString(), 10);
            throw ioe;
        }

    }

    /**
     * 写长度头和数据到输出流
     */
    public void write(OutputStream clientSend, int len, byte[] responseInfo) throws IOException {
        int off = 0;
        int rb = 0;
        byte[] sendLen = new byte[4];

        try {
            sendLen = intToByte(len);
            clientSend.write(sendLen);
            off = 0;
            do {
                // For len 5000 the pieces are 2048, 2048 and 904. len must not exceed
                // responseInfo.length, or OutputStream.write throws IndexOutOfBoundsException. A
                // len of 0 writes one empty piece and still flushes.
                rb = len - off > WRITE_BYTE ? WRITE_BYTE : len - off;
                clientSend.write(responseInfo, off, rb);
                off += rb;
            }
            while (len > off);
            clientSend.flush();
        } catch (IOException ioe) {
            Debug.err(new StringBuffer("---------write() Failed I/O").append(ioe.getMessage()).toString(), 10);
            throw ioe;
        }

        Debug.err(new StringBuffer("-----------write ok,write length : ").append(len).toString(), 10);
    }

}

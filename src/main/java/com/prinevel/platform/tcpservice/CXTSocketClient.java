/*
 * Frames each message with a four-byte length header before the body, each header byte holding
 * seven bits of the length, lowest group first. sendProcess writes the encoded header and then the
 * body. receiveProcess decodes the header from readMessageLength and then reads exactly that many
 * bytes. Subclasses change the header by overriding int2byte, byte2int and readMessageLength.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.platform.communication.GenericSocketClient;

import java.io.IOException;

/**
 * 报文前加4字节长度头(每字节7位)的socket客户端
 */
public class CXTSocketClient extends GenericSocketClient {

    protected void sendProcess(byte[] message) throws IOException {
        logBuf.append("send message length[");
        logBuf.append(message.length);
        logBuf.append("]");
        logBuf.append(NEW_LINE_CHAR);

        // The header goes out before the body because the peer reads the length first to know how
        // many body bytes follow.
        write(int2byte(message.length));
        logBuf.append("send message body");
        logBuf.append(NEW_LINE_CHAR);
        write(message);

    }

    protected byte[] receiveProcess() throws IOException {
        int messageLength = readMessageLength();

        logBuf.append("message length[");
        logBuf.append(messageLength);
        logBuf.append("]");
        logBuf.append(NEW_LINE_CHAR);

        if (messageLength < 0) {
            throw new IOException("invalid message length[" + messageLength + "]");
        }

        return read(messageLength);
    }

    protected int readMessageLength() throws IOException {
        byte[] len = read(4);
        return byte2int(len);
    }

    protected byte[] int2byte(int i) {
        byte[] byteLen = new byte[4];
        // Example: 300 % 128 = 44 and 300 >> 7 = 2, giving {44, 2, 0, 0}.
        byteLen[0] = (byte) (i % 128);
        i = i >> 7;
        byteLen[1] = (byte) (i % 128);
        i = i >> 7;
        byteLen[2] = (byte) (i % 128);
        i = i >> 7;
        byteLen[3] = (byte) (i % 128);
        return byteLen;
    }

    protected int byte2int(byte b[]) {
        int y = 0;
        if (b != null) {
            // Rebuilds the value from the highest group down: {44, 2, 0, 0} gives 0, 0, 2, then (2
            // << 7) + 44 = 300; a null array yields 0.
            y = b[3];
            y = (y << 7) + b[2];
            y = (y << 7) + b[1];
            y = (y << 7) + b[0];
            return y;
        } else {
            return y;
        }

    }

}

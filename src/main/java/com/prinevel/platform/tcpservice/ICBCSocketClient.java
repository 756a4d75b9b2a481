/*
 * Replaces the binary header with the length as five ASCII decimal digits, left-padded with '0'.
 * It refuses bodies over 99999 bytes, so the length always fits in five digits. The inherited
 * receiveProcess reads through the overridden readMessageLength, which takes five bytes and parses
 * them.
 */
package com.prinevel.platform.tcpservice;

import java.io.IOException;

/**
 * 报文前加5位ASCII数字长度头的socket客户端
 */
public class ICBCSocketClient extends CXTSocketClient {

    protected byte[] int2byte(int i) {
        byte[] byteLen;
        byteLen = (new StringBuffer()).append(i).toString().getBytes();
        if (5 == byteLen.length)
            return byteLen;
        // Example: 42 becomes "42", copied into the last two slots of "00000" to give "00042".
        byte[] ret = new byte[5];
        ret[0] = (byte) '0';
        ret[1] = (byte) '0';
        ret[2] = (byte) '0';
        ret[3] = (byte) '0';
        ret[4] = (byte) '0';

        System.arraycopy(byteLen, 0, ret, ret.length - byteLen.length, byteLen.length);

        return ret;
    }

    protected int byte2int(byte b[]) {
        // Only leading and trailing blanks are trimmed; any other non-digit in the header makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(new String(b).trim());
    }

    protected int readMessageLength() throws IOException {
        byte[] len = read(5);
        return byte2int(len);
    }

    public boolean sendMessage(byte[] message) {
        int MAX_LENGTH = 99999;
        if (message.length > MAX_LENGTH) {
            logBuf.append("can'nt send! -- message length ");
            logBuf.append(message.length);
            logBuf.append(" is too lang! the MAX LENGTH is ");
            logBuf.append(MAX_LENGTH);
            logBuf.append(NEW_LINE_CHAR);
            errDesc = new StringBuffer("can'nt send! -- message length ").append(message.length).append(" is too lang! the MAX LENGTH is ").append(MAX_LENGTH).toString();
            return false;
        } else {
            return super.sendMessage(message);
        }
    }
}

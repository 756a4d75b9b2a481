/*
 * Replaces the binary header of PackageTool with the length as four ASCII decimal digits; the
 * inherited read and write use these overrides.
 */
package com.prinevel.platform.tcpservice;

public class PackageTool4ASCLength extends PackageTool {

    public PackageTool4ASCLength() {
    }

    /**
     * 将ASCII数字字节转换为整型
     */
    public int byteToInt(byte[] b) {
        // Nothing is trimmed, so blanks or other non-digits in the header make parseInt throw
        // NumberFormatException.
        int y = Integer.parseInt(new String(b));
        return y;
    }

    /**
     * 将整型转换成四位、前补'0'的ASCII数字字节
     */
    public byte[] intToByte(int b) {
        byte[] byteLen = null;
        // 42 becomes "0042". Values above 9999 would need more than the four bytes read takes.
        if (b > 9999) {
            throw new IllegalArgumentException("length " + b + " is more than four digits");
        }
        StringBuffer buf = new StringBuffer(Integer.toString(b));
        while (buf.length() < 4) {
            buf.insert(0, '0');
        }
        byteLen = buf.toString().getBytes();
        return byteLen;
    }

}

/*
 * Tests two length-prefixed framings, each written to a memory stream and read back. PackageTool
 * uses a four-byte header holding the length in 7-bit groups, lowest first; PackageTool4ASCLength
 * uses four ASCII digits. Also covers the errors for a length too long for the header and for a
 * stream that ends early.
 */
package com.prinevel.platform.tcpservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PackageToolTest {

    @Test
    public void writeFramesWithASevenBitLengthAndReadGetsTheBodyBack() throws Exception {
        // 3000 = 23 * 128 + 56, more than one 2048-byte piece.
        byte[] body = SocketClientsTest.body(3000);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new PackageTool().write(stream, body.length, body);
        byte[] framed = stream.toByteArray();
        // Lowest group first: 3000 & 127 = 56 and 3000 >> 7 = 23, with zeros for the higher
        // groups.
        assertArrayEquals(new byte[] {56, 23, 0, 0}, Arrays.copyOf(framed, 4));
        assertArrayEquals(body, new PackageTool().read(new ByteArrayInputStream(framed)));
    }

    @Test
    public void asciiToolFramesWithFourDigits() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new PackageTool4ASCLength().write(stream, 5, "hello".getBytes());
        assertEquals("0005hello", stream.toString());
        assertEquals("hello", new String(new PackageTool4ASCLength().read(new ByteArrayInputStream(stream.toByteArray()))));
        // A length of five digits does not fit the header, so nothing is written.
        stream.reset();
        try {
            new PackageTool4ASCLength().write(stream, 10000, SocketClientsTest.body(10000));
            fail("wrote a five-digit header");
        } catch (IllegalArgumentException e) {
            // The size check happens before any byte is written, so the stream stays empty.
            assertEquals(0, stream.size());
        }
    }

    @Test
    public void aStreamThatEndsEarlyIsAnError() {
        try {
            // The header promises 10 bytes but only 3 follow; -1 is the end-of-stream result of
            // the failing read.
            new PackageTool4ASCLength().read(new ByteArrayInputStream("0010abc".getBytes()));
            fail("read a short body");
        } catch (Exception e) {
            assertEquals("system error :fail to read data ! onceRead=-1", e.getMessage());
        }
    }
}

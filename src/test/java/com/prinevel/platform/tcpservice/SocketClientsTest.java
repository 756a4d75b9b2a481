/*
 * Runs GenericSocketClient and its CXT and ICBC subclasses against Loopback servers. It checks
 * each framing on the wire, the replies returned and how each client fails. Assertions inside a
 * handler run on Loopback's thread, so each test ends with server.await, which rethrows what the
 * handler threw and fails if too few connections were served. The static helpers are also used by
 * the other tests in this package.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.platform.communication.GenericSocketClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SocketClientsTest {

    /**
     * Blocks until exactly length bytes arrive and throws EOFException if the stream ends first.
     */
    static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] buf = new byte[length];
        new DataInputStream(in).readFully(buf);
        return buf;
    }

    static byte[] body(int length) {
        byte[] body = new byte[length];
        Arrays.fill(body, (byte) 'a');
        return body;
    }

    /**
     * Generic over the client type, so a subclass comes back typed as itself. The 5 s timeout is
     * far above the pauses the handlers make.
     */
    static <T extends GenericSocketClient> T client(T client, Loopback server) {
        client.setServerIP("127.0.0.1");
        client.setServerPort(server.port());
        client.setTimeOut(5000);
        return client;
    }

    @Test
    public void genericClientSendsTheRequestAndReturnsTheReply() throws Throwable {
        Loopback server = new Loopback((in, out) -> {
            assertEquals("ping", new String(readFully(in, 4)));
            // The reply comes in two pieces, the second after a pause.
            out.write("po".getBytes());
            out.flush();
            // With no length prefix, the client must keep reading past this pause; the socket
            // closes when the handler returns, which ends the reply.
            Thread.sleep(300);
            out.write("ng".getBytes());
        });
        assertEquals("pong", new String(client(new GenericSocketClient(), server).communicate("ping".getBytes())));
        server.await(1);
    }

    @Test
    public void genericClientRefusesWithoutAddressOrConnection() {
        GenericSocketClient client = new GenericSocketClient();
        // The IP is checked before the port, so each missing setting gives its own message in this
        // order.
        assertFalse(client.connect());
        assertEquals("the Server ip is not set", client.getErrorDescription());
        client.setServerIP("127.0.0.1");
        assertFalse(client.connect());
        assertEquals("the Server port is not set", client.getErrorDescription());
        // Without a connection, receiving returns null instead of throwing.
        assertNull(client.receiveMessage());
        assertEquals("connect is not alive", client.getErrorDescription());
    }

    @Test
    public void cxtClientFramesWithASevenBitLength() throws Throwable {
        // 200 = 1 * 128 + 72, so the header's second byte counts.
        Loopback server = new Loopback((in, out) -> {
            assertArrayEquals(new byte[] {72, 1, 0, 0}, readFully(in, 4));
            assertArrayEquals(body(200), readFully(in, 200));
            // Replies with a length of 3 in the same framing, then the 3-byte body.
            out.write(new byte[] {3, 0, 0, 0});
            out.write("bye".getBytes());
        });
        assertEquals("bye", new String(client(new CXTSocketClient(), server).communicate(body(200))));
        server.await(1);
    }

    @Test
    public void cxtClientRejectsANegativeLength() throws Throwable {
        Loopback server = new Loopback((in, out) -> {
            // Reads the 4 header bytes plus the 3-byte body abc.
            readFully(in, 7);
            // The last header byte has its top bit set. The client must refuse this length and
            // return null with a description.
            out.write(new byte[] {0, 0, 0, (byte) 0x80});
        });
        CXTSocketClient client = client(new CXTSocketClient(), server);
        assertNull(client.communicate("abc".getBytes()));
        assertTrue(client.getErrorDescription(), client.getErrorDescription().contains("invalid message length"));
        server.await(1);
    }

    @Test
    public void icbcClientFramesWithAFiveDigitLength() throws Throwable {
        Loopback server = new Loopback((in, out) -> {
            // Five ASCII digits with leading zeros come first, then the body.
            assertEquals("00005hello", new String(readFully(in, 10)));
            out.write("00003bye".getBytes());
        });
        assertEquals("bye", new String(client(new ICBCSocketClient(), server).communicate("hello".getBytes())));
        server.await(1);
    }

    @Test
    public void icbcClientRefusesABodyOverFiveDigitsBeforeSending() throws Throwable {
        // The handler expects end of stream at once, because the client connects but writes
        // nothing. await(1) confirms that the connection was made.
        Loopback server = new Loopback((in, out) -> assertEquals(-1, in.read()));
        ICBCSocketClient client = client(new ICBCSocketClient(), server);
        // 100000 has six digits, one more than the header holds.
        assertNull(client.communicate(body(100000)));
        assertTrue(client.getErrorDescription(), client.getErrorDescription().contains("the MAX LENGTH is 99999"));
        server.await(1);
    }
}

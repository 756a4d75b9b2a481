/*
 * Tests TcpClient, which uses a 4-byte binary length header, and TcpClient4ASCLength, which uses a
 * 4-digit ASCII one, against Loopback servers. It covers an exchange before and after reConnect,
 * keeping the read timeout across reConnect, and each class's main. Loopback serves one connection
 * at a time, so await(2) also shows the first connection was closed.
 */
package com.prinevel.platform.tcpservice;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TcpClientTest {

    /**
     * Sends hello once as a String and once as bytes, each on its own connection. The handler
     * checks the header plus hello and answers with the reply header and bye.
     */
    private static void exchangeTwice(TcpClient client, final String header, final String replyHeader) throws Throwable {
        Loopback server = new Loopback((in, out) -> {
            assertEquals(header + "hello", new String(SocketClientsTest.readFully(in, header.length() + 5)));
            out.write((replyHeader + "bye").getBytes());
        });
        client.setServerName("127.0.0.1");
        client.setPort(server.port());
        client.connect();
        client.sendDataToServer("hello");
        assertEquals("bye", client.recevieDataFromServer());
        client.close();
        client.reConnect();
        client.sendDataToServer("hello".getBytes());
        assertEquals("bye", client.recevieDataFromServer());
        client.close();
        server.await(2);
    }

    @Test
    public void tcpClientExchangesWithABinaryHeaderAndReconnects() throws Throwable {
        // {5,0,0,0} is the length 5 with its lowest byte first, and {3,0,0,0} is the 3 bytes of
        // bye.
        exchangeTwice(new TcpClient(), new String(new byte[] {5, 0, 0, 0}), new String(new byte[] {3, 0, 0, 0}));
    }

    @Test
    public void asciiTcpClientExchangesWithAFourDigitHeaderAndReconnects() throws Throwable {
        exchangeTwice(new TcpClient4ASCLength(), "0005", "0003");
    }

    @Test(timeout = 10000)
    public void aReconnectedClientKeepsItsTimeout() throws Throwable {
        // The handler's read returns only when the client closes, so the server never sends
        // anything.
        Loopback server = new Loopback((in, out) -> in.read());
        TcpClient client = new TcpClient();
        client.setServerName("127.0.0.1");
        client.setPort(server.port());
        client.setTimeOut(300);
        client.connect();
        client.reConnect();
        try {
            // Must throw SocketTimeoutException after about 300 ms; if reConnect lost the timeout,
            // this would block until the 10 s test limit.
            client.recevieDataFromServer();
            fail("received from a silent server");
        } catch (SocketTimeoutException e) {
            client.close();
        }
        server.await(2);
    }

    @Test
    public void eachMainSendsItsTestMessageToTheNamedServer() throws Throwable {
        final List<String> received = new Vector<String>();
        // SERVER_PORT is read from an instance, and each main connects to the host in args on that
        // port. The Vector is needed because the handler thread adds while the test thread reads.
        Loopback server = new Loopback(new TcpClient().SERVER_PORT,
                (in, out) -> received.add(new String(SocketClientsTest.readFully(in, 18))));
        TcpClient.main(new String[] {"127.0.0.1"});
        TcpClient4ASCLength.main(new String[] {"127.0.0.1"});
        server.await(2);
        assertEquals(Arrays.asList(new String(new byte[] {14, 0, 0, 0}) + "this is a test", "0014this is a test"), received);
    }
}

/*
 * Starts a fake LLBT gateway and a fake platform, then drives CMBC2LLBTSocketClient in both
 * directions: downstream requests become gateway frames, and upstream frames go to the platform
 * with its answers returned to the gateway. It also covers idle link tests, reconnects, concurrent
 * callers and refused requests. Both fakes record what they receive in static lists kept across
 * tests, so each test finds its own entries through await by a unique trace or sequence number.
 * The communicator's link is shared as well, so tests that need it up call awaitLink first.
 */
package com.prinevel.platform.tcpservice;

import com.prinevel.message.CXTMessageParser;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the communicator against a gateway and a platform on the ports that etc/llbt/configure.txt
 * names.
 */
public class CMBC2LLBTSocketClientTest {

    private static Loopback gateway;
    private static Loopback platform;
    /**
     * Written by the gateway's Loopback thread and read by tests, hence volatile. It holds the
     * output of the newest gateway connection, which lets a test write frames as the gateway.
     */
    private static volatile OutputStream gatewayConnection;
    /**
     * Only Loopback's single accept thread increments this, one connection at a time.
     */
    private static volatile int gatewayConnections = 0;
    /** Each frame the gateway got: its 32-byte header as ISO-8859-1 text, then its body. */
    private static final List<String[]> frames = new ArrayList<String[]>();
    /** Each request the platform got, alone in its array. */
    private static final List<String[]> platformRequests = new ArrayList<String[]>();
    /**
     * Set to MaxFreeTime plus QLinkSleepTime from the config; the link test waits this long plus
     * 10000 ms for an idle frame.
     */
    private static int maxFreeTime;
    private static final int TIMEOUT = 15000;

    @BeforeClass
    public static void startGatewayAndPlatform() throws Exception {
        Properties p = new Properties();
        // A relative path, so the tests must run from the project root.
        p.load(new FileInputStream("etc/llbt/configure.txt"));
        maxFreeTime = Integer.parseInt(p.getProperty("MaxFreeTime")) + Integer.parseInt(p.getProperty("QLinkSleepTime"));
        // The fake gateway never writes back. Its handler reads frames until the connection fails,
        // and then Loopback accepts the next connection.
        gateway = new Loopback(Integer.parseInt(p.getProperty("serverPort")), (in, out) -> {
            gatewayConnection = out;
            gatewayConnections++;
            DataInputStream data = new DataInputStream(in);
            while (true) {
                byte[] head = new byte[32];
                data.readFully(head);
                // DATALEN is the big-endian int at header offset 4; 0 there means a header with no
                // body.
                byte[] body = new byte[ByteBuffer.wrap(head).getInt(4)];
                data.readFully(body);
                synchronized (frames) {
                    // ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") later
                    // recovers header bytes such as the length exactly.
                    frames.add(new String[] {new String(head, "ISO-8859-1"), new String(body)});
                }
            }
        });
        // Each platform connection carries one PackageTool-framed request and gets one reply
        // echoing its fcode with result 0.
        platform = new Loopback(Integer.parseInt(p.getProperty("ClientPORT")), (in, out) -> {
            PackageTool tool = new PackageTool();
            byte[] request = tool.read(in);
            synchronized (platformRequests) {
                platformRequests.add(new String[] {new String(request)});
            }
            byte[] reply = ("<fcode>" + new CXTMessageParser().parser(request).get("fcode") + "</fcode><result>0</result>").getBytes();
            tool.write(out, reply.length, reply);
        });
    }

    @AfterClass
    public static void stopGatewayAndPlatform() throws Exception {
        gateway.close();
        platform.close();
    }

    private static byte[] communicate(String request) {
        CMBC2LLBTSocketClient client = new CMBC2LLBTSocketClient();
        // Each call uses a fresh client, and TIMEOUT bounds how long communicate waits for its
        // answer.
        client.setTimeOut(TIMEOUT);
        return client.communicate(request.getBytes());
    }

    /** The first entry whose texts, joined, hold the text; the gateway's frames or the platform's requests. */
    private static String[] await(List<String[]> received, String text, long timeout) throws Exception {
        // Polls every 100 ms. Holding the list's lock while scanning stops a handler thread from
        // adding mid-iteration, which would throw ConcurrentModificationException.
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (String[] entry : received) {
                    if (String.join("", entry).contains(text)) {
                        return entry;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing received with " + text);
    }

    private static void awaitLink(boolean up) throws Exception {
        // A new client's connect() is taken as the state of the shared gateway link. It is polled
        // up to 150 times 100 ms, about 15 s, before the final check.
        for (int i = 0; i < 150 && new CMBC2LLBTSocketClient().connect() != up; i++) {
            Thread.sleep(100);
        }
        assertEquals(up, new CMBC2LLBTSocketClient().connect());
    }

    @Test
    public void downstreamSmsGoesToTheGatewayAndReturnsTheSendSuccessAnswer() throws Exception {
        String request = "<fcode>1020</fcode><trace>101</trace><mobile>13800000000</mobile><msgcon>aGVsbG8=</msgcon>";
        long start = System.currentTimeMillis();
        byte[] answer = communicate(request);
        // The answer wakes the caller: it does not wait out its timeout.
        assertTrue(System.currentTimeMillis() - start < TIMEOUT);
        assertNotNull(answer);
        // The fake gateway never replies, so this answer must come from the client itself once the
        // frame has been sent.
        assertEquals("<fcode>1020</fcode><trace>101</trace><result>0</result>", new String(answer).trim());
        String[] frame = await(frames, "<trace>101</trace>", 5000);
        // The header must hold four '<' characters, the body length at offset 4, and 1020 followed
        // by 1001 at offsets 8 to 16; the body goes out unchanged.
        assertEquals("<<<<", frame[0].substring(0, 4));
        assertEquals(request.length(), ByteBuffer.wrap(frame[0].getBytes("ISO-8859-1")).getInt(4));
        assertEquals("10201001", frame[0].substring(8, 16));
        assertEquals(request, frame[1]);
    }

    @Test
    public void upstreamSmsIsRelayedDecodedToThePlatformAndItsAnswerToTheGateway() throws Exception {
        // The link must be up so that gatewayConnection is the connection the communicator is
        // reading.
        awaitLink(true);
        String body = "<fcode>2020</fcode><trace>7</trace><smseqno>77</smseqno><mobile>13900000000</mobile><msgcon>"
                + Base64.getEncoder().encodeToString("hello world".getBytes()) + "</msgcon>";
        OutputStream out = gatewayConnection;
        // Builds the 32-byte header by hand: the marker, the big-endian length, the 8-character
        // code field and 16 zero bytes.
        out.write("<<<<".getBytes());
        out.write(ByteBuffer.allocate(4).putInt(body.length()).array());
        out.write("20201000".getBytes());
        out.write(new byte[16]);
        out.write(body.getBytes());
        out.flush();

        // The platform must receive the message text Base64-decoded, with a nonempty DEVNO field
        // added.
        String request = await(platformRequests, "<smseqno>77</smseqno>", 15000)[0];
        assertTrue(request, request.contains("<msgcon>hello world</msgcon>"));
        assertTrue(request, request.matches("(?s).*<DEVNO>.+</DEVNO>.*"));
        String[] answer = await(frames, "<smseqno>77</smseqno>", 15000);
        assertEquals("2020", answer[0].substring(8, 12));
        // The platform replied with only fcode and result, so the trace and smseqno here come from
        // the original upstream frame.
        assertEquals("<fcode>2020</fcode><trace>7</trace><smseqno>77</smseqno><result>0</result>", answer[1].trim());
    }

    @Test
    public void linkTestGoesOutWhenIdleAndTheLinkComesBackAfterADrop() throws Exception {
        awaitLink(true);
        // Waits for a frame containing 1010, which must carry DATALEN 0.
        String[] linkTest = await(frames, "1010", maxFreeTime + 10000);
        assertEquals(0, ByteBuffer.wrap(linkTest[0].getBytes("ISO-8859-1")).getInt(4));

        int connections = gatewayConnections;
        // Closing this stream drops the socket, so the handler's read fails and Loopback goes back
        // to accepting.
        gatewayConnection.close();
        awaitLink(false);
        assertNotNull(communicate(sms(303)));
        await(frames, "<trace>303</trace>", 5000);
        // The link came back through exactly one new gateway connection.
        assertEquals(connections + 1, gatewayConnections);
    }

    @Test
    public void oneClientGivesEachCallerTheAnswerToItsOwnRequest() throws Exception {
        final CMBC2LLBTSocketClient client = new CMBC2LLBTSocketClient();
        client.setTimeOut(TIMEOUT);
        assertTrue(new String(client.communicate(sms(201).getBytes())).contains("<trace>201</trace>"));
        assertTrue(new String(client.communicate(sms(202).getBytes())).contains("<trace>202</trace>"));
        // Two callers at once.
        final byte[][] answers = new byte[2][];
        // Two callers share one client at the same time, and each must get the answer carrying its
        // own trace.
        Thread other = new Thread(() -> answers[1] = client.communicate(sms(204).getBytes()));
        other.start();
        answers[0] = client.communicate(sms(203).getBytes());
        other.join();
        assertTrue(new String(answers[0]).contains("<trace>203</trace>"));
        assertTrue(new String(answers[1]).contains("<trace>204</trace>"));
    }

    @Test(timeout = 40000)
    public void aFailedSendOnAnOpenLinkDoesNotStopTheNextRequest() throws Exception {
        awaitLink(true);
        // A three-byte function code does not fit the header, so the send fails.
        CMBC2LLBTSocketClient client = new CMBC2LLBTSocketClient();
        client.setTimeOut(1000);
        // The failed send must make communicate return null. The 1 s timeout and the 40 s test
        // limit stop a hang from going unnoticed.
        assertNull(client.communicate("<fcode>102</fcode><trace>404</trace>".getBytes()));
        // A request right after the failure must still get an answer.
        assertNotNull(communicate(sms(405)));
    }

    private static String sms(int trace) {
        return "<fcode>1020</fcode><trace>" + trace + "</trace><mobile>13800000000</mobile><msgcon>aGk=</msgcon>";
    }

    @Test
    public void aRequestWithoutTraceIsRefused() {
        assertNull(communicate("<fcode>1020</fcode><mobile>13800000000</mobile>"));
        // The description is read from another new client, so this error is expected to be shared
        // across instances.
        assertEquals("取报文流水号出错！", new CMBC2LLBTSocketClient().getErrorDescription());
    }
}

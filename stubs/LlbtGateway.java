// Stand-in for the LLBT SMS gateway, for trying CMBC2LLBTSocketClient on this machine.
// Start from the project root: java -cp target/classes stubs/LlbtGateway.java [port]
// It prints every frame it gets, answers a 1020 request with a 1020 send reply and a 2021 status
// report, and sends a line typed as "mobile text" as a 2020 upstream SMS. A 1010 link test is
// printed, not answered. The big-endian DATALEN is read by ByteBuffer and written by
// DataOutputStream: calling CMBC2LLBTSocketClient.b2int/int2b here would start a communicator.

import com.prinevel.message.LLBTMessageParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;

public class LlbtGateway {

    private static DataOutputStream out = null;
    private static int seq = 0;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("LLBT gateway stand-in on port " + server.getLocalPort());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    out = new DataOutputStream(socket.getOutputStream());
                    new Thread(() -> receive(socket)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2) {
                System.out.println("type: mobile text");
                continue;
            }
            int n = nextSeq();
            send("2020", "<fcode>2020</fcode><trace>" + n + "</trace><smseqno>" + n + "</smseqno><mobile>" + words[0]
                    + "</mobile><msgcon>" + Base64.getEncoder().encodeToString(words[1].getBytes()) + "</msgcon>");
        }
    }

    private static synchronized int nextSeq() {
        return ++seq;
    }

    private static void receive(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[32];
                in.readFully(head);
                int len = ByteBuffer.wrap(head).getInt(4);
                String funCode = new String(head, 8, 4);
                System.out.println("<< head: SID[" + new String(head, 0, 4) + "] DATALEN[" + len + "] FUNCODE[" + funCode
                        + "] VERSION[" + new String(head, 12, 2) + "] DATAFLAG[" + new String(head, 14, 2) + "]");
                byte[] body = new byte[len];
                in.readFully(body);
                if (len > 0) {
                    System.out.println("<< body: " + new String(body));
                }
                if ("1020".equals(funCode)) {
                    Map fields = new LLBTMessageParser().parser(body);
                    Object trace = fields.get("trace");
                    send("1020", "<fcode>1020</fcode><trace>" + trace + "</trace><result>0</result>");
                    send("2021", "<fcode>2021</fcode><trace>" + trace + "</trace><lseq>" + nextSeq() + "</lseq><stat>0</stat>");
                }
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    private static synchronized void send(String funCode, String body) throws Exception {
        if (out == null) {
            System.out.println("no communicator connected");
            return;
        }
        byte[] bytes = body.getBytes();
        out.write("<<<<".getBytes());
        out.writeInt(bytes.length);
        out.write((funCode + "1000").getBytes());
        out.write(new byte[16]);
        out.write(bytes);
        out.flush();
        System.out.println(">> " + funCode + ": " + body);
    }
}

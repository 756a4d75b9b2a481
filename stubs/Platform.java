// Stand-in for the platform, the host program that loads CMBC2LLBTSocketClient.
// Start from the project root: java -cp target/classes stubs/Platform.java [port] [asc]
// It answers each framed request (PackageTool's header, or PackageTool4ASCLength's with "asc")
// with <fcode>(the request's)</fcode><result>0</result>, printing the request. A line typed as
// "mobile text" goes to the LLBT gateway as a 1020 request through the communicator.

import com.prinevel.message.CXTMessageParser;
import com.prinevel.platform.tcpservice.CMBC2LLBTSocketClient;
import com.prinevel.platform.tcpservice.PackageTool;
import com.prinevel.platform.tcpservice.PackageTool4ASCLength;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

public class Platform {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        boolean asc = args.length > 1 && "asc".equals(args[1]);
        System.out.println("platform stand-in on port " + server.getLocalPort() + (asc ? ", ASCII length header" : ""));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket, asc ? new PackageTool4ASCLength() : new PackageTool())).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Loading the communicator starts its long connection to the gateway.
        new CMBC2LLBTSocketClient();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        int trace = (int) (System.currentTimeMillis() % 100000);
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2) {
                System.out.println("type: mobile text");
                continue;
            }
            String request = "<fcode>1020</fcode><trace>" + (++trace) + "</trace><mobile>" + words[0] + "</mobile><msgcon>"
                    + Base64.getEncoder().encodeToString(words[1].getBytes()) + "</msgcon>";
            CMBC2LLBTSocketClient client = new CMBC2LLBTSocketClient();
            client.setTimeOut(10000);
            byte[] answer = client.communicate(request.getBytes());
            System.out.println(answer != null ? "answer: " + new String(answer) : "failed: " + client.getErrorDescription());
        }
    }

    private static void answer(Socket socket, PackageTool tool) {
        try {
            while (true) {
                byte[] request = tool.read(socket.getInputStream());
                System.out.println("<< request: " + new String(request));
                Object fcode = "";
                try {
                    fcode = new CXTMessageParser().parser(request).get("fcode");
                } catch (Exception e) {
                }
                byte[] reply = ("<fcode>" + fcode + "</fcode><result>0</result>").getBytes();
                tool.write(socket.getOutputStream(), reply.length, reply);
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ie) {
            }
        }
    }
}

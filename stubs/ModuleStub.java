// Stand-in for the 8-channel Wi-Fi relay module, a device that is not rebuilt here: a TCP server on
// this machine's port 1394 that prints each message the app sends and writes it back to the app.
// Start: java stubs/ModuleStub.java [port]
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ModuleStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1394;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("module stand-in listening on port " + port);
            while (true) {
                Socket phone = server.accept();
                new Thread(() -> serve(phone)).start();
            }
        }
    }

    private static void serve(Socket phone) {
        System.out.println("module: phone connected from " + phone.getRemoteSocketAddress());
        byte[] buffer = new byte[1024];
        try (phone; InputStream in = phone.getInputStream(); OutputStream out = phone.getOutputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                System.out.println("module: received " + new String(buffer, 0, n));
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            System.out.println("module: " + e);
        }
        System.out.println("module: phone disconnected");
    }
}

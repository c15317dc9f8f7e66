// Stand-in for the app's own backend server (not the real service): a small RFC 6455 WebSocket
// endpoint on its own loopback port for /opt/optimize (SERVER.md §5.2). One text message in, one text
// message out; the handler gets the handshake's AuthToken header and the message text.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

final class WsServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MAX_MESSAGE = 16 << 20;
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-ws"); t.setDaemon(true); return t; });
    private final BiFunction<String, String, String> handler;

    WsServer(int port, BiFunction<String, String, String> handler) throws IOException {
        this.handler = handler;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "stub-ws-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() { return server.getLocalPort(); }

    void close() {
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.submit(() -> serve(s));
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
        if (c == -1 && b.length() == 0) throw new EOFException();
        return b.toString();
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(180_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] req = line(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
            }
            String path = req.length > 1 ? req[1].replaceAll("\\?.*$", "").replaceAll("/+", "/") : "";
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String key = h.get("sec-websocket-key");
            if (!"GET".equals(req[0]) || !"/opt/optimize".equals(path)) { status(out, "404 Not Found"); return; }
            if (key == null || !"websocket".equalsIgnoreCase(h.get("upgrade"))) { status(out, "400 Bad Request"); return; }
            String accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String token = h.get("authtoken");
            ByteArrayOutputStream msg = null;
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                int op = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
                else if (len == 127) { len = 0; for (int k = 0; k < 8; k++) len = (len << 8) | (in.read() & 0xff); }
                if (len > MAX_MESSAGE) { frame(out, 8, new byte[] {0x03, (byte) 0xf1}); return; } // 1009
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] data = in.readNBytes((int) len);
                if (data.length != len) return;
                if (mask != null) for (int k = 0; k < data.length; k++) data[k] ^= mask[k & 3];
                if (op == 8) { frame(out, 8, data.length >= 2 ? new byte[] {data[0], data[1]} : new byte[0]); return; }
                if (op == 9) { frame(out, 10, data); continue; }
                if (op == 10) continue;
                if (op == 2) { frame(out, 8, new byte[] {0x03, (byte) 0xeb}); return; } // 1003: text only
                if (op == 1) msg = new ByteArrayOutputStream();
                if (msg == null) continue; // stray continuation
                msg.write(data);
                if (msg.size() > MAX_MESSAGE) { frame(out, 8, new byte[] {0x03, (byte) 0xf1}); return; }
                if ((b0 & 0x80) != 0) {
                    String reply = handler.apply(token, msg.toString(StandardCharsets.UTF_8));
                    frame(out, 1, reply.getBytes(StandardCharsets.UTF_8));
                    msg = null;
                }
            }
        } catch (Exception e) {
            // connection dropped or timed out; nothing to report to a client that is gone
        }
    }

    private static void status(OutputStream out, String st) throws IOException {
        out.write(("HTTP/1.1 " + st + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static synchronized void frame(OutputStream out, int op, byte[] p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x80 | op);
        if (p.length < 126) b.write(p.length);
        else if (p.length < 65536) { b.write(126); b.write(p.length >> 8); b.write(p.length & 0xff); }
        else { b.write(127); for (int k = 7; k >= 0; k--) b.write((int) ((long) p.length >> (8 * k)) & 0xff); }
        b.write(p);
        out.write(b.toByteArray());
        out.flush();
    }
}

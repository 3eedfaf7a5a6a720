/*
 * Stand-in for the app's server (part of lippserver.LippServer): the loopback port the app reaches.
 * OkHttp leaves characters such as { } | [ ] raw in query strings (the upload's frames[] JSON), and
 * the JDK's HttpServer refuses those request lines (400, URISyntaxException). So each connection's
 * request head is read here, those characters are percent-encoded, Connection is set to close (one
 * request per connection), and the request goes on to the HttpServer on its internal port.
 */
package lippserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

final class Relay {

    private final ServerSocket socket;
    private final int targetPort;
    private final ExecutorService pool;

    Relay(int port, int targetPort, ExecutorService pool) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.targetPort = targetPort;
        this.pool = pool;
        pool.execute(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
            InputStream in = c.getInputStream();
            String[] lines = readHead(in).split("\r\n");
            String[] requestLine = lines[0].split(" ", 3);
            if (requestLine.length == 3) {
                requestLine[1] = escape(requestLine[1]);
            }
            StringBuilder head = new StringBuilder(String.join(" ", requestLine)).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].toLowerCase(Locale.ROOT).startsWith("connection:")) {
                    head.append(lines[i]).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream toServer = server.getOutputStream();
            toServer.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            pool.execute(() -> copy(in, toServer));
            copy(server.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, matched = 0;
        while (matched < 4 && (b = in.read()) >= 0) {
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1).trim();
    }

    private static String escape(String target) {
        StringBuilder out = new StringBuilder();
        for (byte b : target.getBytes(StandardCharsets.ISO_8859_1)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}[]".indexOf(c) >= 0) {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[16384];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
    }
}

/*
 * Stand-in helper, not part of JalriLin: the small HTTP server under the stand-ins for the Series 7
 * gateway, the licence server and the update server. One request a connection; each answer is
 * written in one piece, or its body after a pause where it asks for one, and the connection closed.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class MiniHttpServer implements Runnable {

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> headers = new HashMap<>();
        public Map<String, String> params = new HashMap<>();
        public byte[] body = new byte[0];
    }

    public static class Response {
        public final int status;
        public final String type;
        public final byte[] body;
        public String extraHeader = "";
        /** Milliseconds between the head and the body, as from a device slow to build its page. */
        public int bodyDelay = 0;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public Response(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private ServerSocket server;

    protected abstract Response handle(Request request) throws IOException;

    public void start(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(this, getClass().getSimpleName() + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                Response response;
                try {
                    response = handle(read(socket.getInputStream()));
                } catch (Exception e) {
                    response = new Response(400, "text/plain", String.valueOf(e));
                }
                write(socket.getOutputStream(), response);
            } catch (IOException e) {
                // closed or reset: take the next connection
            }
        }
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] first = readLine(in).split(" ");
        request.method = first[0];
        String target = first[1];
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            parseParams(target.substring(q + 1), request.params);
        }
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        // Only a Content-Length body is read. A chunked request body, which a full HTTP/1.1 server
        // accepts, is not decoded here.
        int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
        request.body = in.readNBytes(length);
        if (request.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            parseParams(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseParams(String query, Map<String, String> params) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Any status other than 200 gets the reason text Error. Every answer closes the
        // connection, with no keep-alive, unlike a typical HTTP/1.1 server.
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.type + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + response.extraHeader
                + "Connection: close\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (response.bodyDelay > 0) {
            out.write(all.toByteArray());
            out.flush();
            all.reset();
            try {
                Thread.sleep(response.bodyDelay);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        all.write(response.body);
        out.write(all.toByteArray());
        out.flush();
    }
}

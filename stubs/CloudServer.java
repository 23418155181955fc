/*
 * Stand-in for the belt maker's cloud server, which can't be had here; used by the example and
 * the tests. It listens on 127.0.0.1 only: a POST gets back the JSON that it sent, and a GET
 * serves the named file from the folder given at start (404 when there is none).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CloudServer {
    private final HttpServer server;

    /** Starts serving folder on the given port, or on one that it picks when port is 0. */
    public CloudServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                body = exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    body = new byte[0];
                    code = 404;
                }
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base url, e.g. http://127.0.0.1:43210/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}

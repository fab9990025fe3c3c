// Stands in for the podcasts' outside host, where their feeds and episode files live: a plain HTTP
// server on 127.0.0.1 that serves the files under stubs/host/ (feeds/*.xml, audio/*.mp3) by path,
// with 404 for a missing file. The app's track URLs (src/main/res/values/podcasts.xml) point at it.
// Run alone: java stubs/server/HostStandIn.java [port=18080] [root folder=stubs/host]
package com.mivorio.dev137436.app386011;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HostStandIn {
    private final HttpServer server;
    private final Path root;

    private HostStandIn(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Serves root (such as stubs/host) on 127.0.0.1:port until stop(). While another test holds the
     * port, waits for it (up to a minute).
     */
    public static HostStandIn start(int port, Path root) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return new HostStandIn(port, root);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public static HostStandIn start(int port) throws IOException {
        return start(port, Paths.get("stubs/host"));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/host");
        start(port, root);
        System.out.println("Serving " + root.toAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }
}

package ru.quatanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the firmware server: serves the firmware catalog (catalog.json) and the Intel HEX
 * files of a folder on this machine over HTTP on localhost. The app's setting firmware_server_url
 * (res/values/settings.xml) points at DEFAULT_PORT.
 */
public class FirmwareServer {
    public static final int DEFAULT_PORT = 8089;
    public static final File DEFAULT_FOLDER = new File("stubs/firmware-server");

    private final File folder;
    private HttpServer server;

    public FirmwareServer() {
        this(DEFAULT_FOLDER);
    }

    public FirmwareServer(File folder) {
        this.folder = folder;
    }

    /**
     * Another build on this machine may hold the port; start waits for it up to five minutes.
     */
    public void start(int port) throws IOException {
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (attempt == 1500) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
        server = null;
    }

    /**
     * Answers with the file the path names under the folder, or 404 when there is none.
     */
    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".json") ? "application/json; charset=utf-8" : "text/plain; charset=us-ascii");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

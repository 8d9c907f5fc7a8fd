/*
 * Answers every /voucher_verify.php request on a free loopback port with body "2", and points the
 * voucher.server property there until stop.
 */
package voucherserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the voucher activation server, which can't be had. It listens on this machine,
 * points the app's voucher.server setting at itself, and refuses every key: each check of
 * /voucher_verify.php answers status 2, "not valid".
 */
public final class VoucherServer {
    private final HttpServer server;

    private VoucherServer(HttpServer server) {
        this.server = server;
    }

    public static VoucherServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/voucher_verify.php", exchange -> {
            byte[] refused = "2".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, refused.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refused);
            }
        });
        server.start();
        System.setProperty("voucher.server", "http://localhost:" + server.getAddress().getPort());
        return new VoucherServer(server);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("voucher.server");
    }
}

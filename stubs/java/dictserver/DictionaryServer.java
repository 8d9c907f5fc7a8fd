/*
 * Every request reads the named file anew, and names are cut to their last path element and looked
 * up in the folder. recordOffsets takes each record's start from the list after the header and
 * ends the last record at the file's length, so record N spans offsets[N] to offsets[N+1]. A
 * request without a query sends the whole file or one byte range. A malformed number gives 400,
 * and a missing file or record gives 404.
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the dictionary server, a host service that is not available here. It serves the
 * dictionary files (PDB containers) of one folder on this machine, reading each answer from the
 * file:
 * <ul>
 * <li>{@code GET /any?file=NAME&header}: the record count, as RemoteDictionary asks before the
 * first record (type aplication/x-ixbeto-header, X-IxbeTo-Record-Count, X-IxbeTo-Total-Length);</li>
 * <li>{@code GET /any?file=NAME&record=N}: the bytes of record N (type aplication/x-ixbeto-record,
 * X-IxbeTo-Timestamp = the file's modification time), 404 when the file has no such record;</li>
 * <li>{@code GET /NAME}: the whole file for FileDownloader, with Last-Modified and Range.</li>
 * </ul>
 * Start: {@code java -cp target/classes dictserver.DictionaryServer stubs/dictserver 8780}
 */
public class DictionaryServer {
    private final HttpServer server;
    private final File folder;

    public DictionaryServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DictionaryServer server = new DictionaryServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Dictionary server on http://localhost:" + server.getPort() + "/ serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) {
                sendFile(exchange, file(exchange.getRequestURI().getPath()));
                return;
            }
            File file = null;
            int record = -1;
            boolean header = false;
            for (String field : query.split("&")) {
                if (field.startsWith("file="))
                    file = file(field.substring(5));
                else if (field.startsWith("record="))
                    record = Integer.parseInt(field.substring(7));
                else if (field.equals("header"))
                    header = true;
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            long[] offsets = recordOffsets(file);
            if (header) {
                exchange.getResponseHeaders().set("X-IxbeTo-Record-Count", String.valueOf(offsets.length - 1));
                exchange.getResponseHeaders().set("X-IxbeTo-Total-Length", String.valueOf(file.length()));
                send(exchange, 200, "aplication/x-ixbeto-header", new byte[0]);
            } else if (record >= 0 && record < offsets.length - 1) {
                byte[] bytes = new byte[(int) (offsets[record + 1] - offsets[record])];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offsets[record]);
                    in.readFully(bytes);
                }
                exchange.getResponseHeaders().set("X-IxbeTo-Timestamp", String.valueOf(file.lastModified()));
                send(exchange, 200, "aplication/x-ixbeto-record", bytes);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException ex) {
            send(exchange, 400, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private File file(String name) {
        return new File(folder, new File(name).getName());
    }

    /** Record offsets from the PDB record list, with the file length appended. */
    static long[] recordOffsets(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            in.skipBytes(76);
            int count = in.readUnsignedShort();
            long[] offsets = new long[count + 1];
            for (int i = 0; i < count; i++) {
                offsets[i] = in.readInt() & 0xFFFFFFFFL;
                in.skipBytes(4);
            }
            offsets[count] = file.length();
            return offsets;
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long length = file.length();
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long from = 0, to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty())
                to = Math.min(to, Long.parseLong(ends[1]));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] bytes = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(bytes);
        }
        send(exchange, range != null ? 206 : 200, "application/octet-stream", bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

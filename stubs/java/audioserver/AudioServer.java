package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the pronunciation audio server, a host service that is not available here. It
 * serves the WAV recordings of one folder on this machine, WORD.wav for a word, at the URLs that
 * net.dalravik's LegacyUrlBuilder ({@code /playN?...}, {@code /audiolistN?...}, {@code /strcmpN?...})
 * and UrlBuilder ({@code /play?...}, {@code /audiolist?...}, {@code /strcmp?...}) build:
 * <ul>
 * <li>play ({@code &outFmt=wav&wordId=WORD}): audio/x-wav, or 404 with a text/plain message when
 * the folder has no recording of the word;</li>
 * <li>audiolist: the words with recordings, a "WORD TAB 0" line each in collation order
 * (aplication/x-ixbeto-audiolist), aplication/x-ixbeto-emptylist when there are none;</li>
 * <li>strcmp: the collation table, the weight of each byte value, ASCII letters folded to lower
 * case (aplication/x-ixbeto-strcmpdata).</li>
 * </ul>
 * Start: {@code java -cp target/classes audioserver.AudioServer stubs/audioserver 8781}
 */
public class AudioServer {
    private final HttpServer server;
    private final File folder;

    public AudioServer(File folder, int port) throws IOException {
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
        AudioServer server = new AudioServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Audio server on http://localhost:" + server.getPort() + "/playN? serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String word = null, format = null;
            for (String field : query == null ? new String[0] : query.split("&")) {
                if (field.startsWith("wordId="))
                    word = URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8);
                else if (field.startsWith("outFmt="))
                    format = field.substring(7);
            }
            if (path.endsWith("/audiolistN") || path.endsWith("/audiolist")) {
                sendList(exchange);
                return;
            }
            if (path.endsWith("/strcmpN") || path.endsWith("/strcmp")) {
                byte[] weights = new byte[256];
                for (int b = 0; b < 256; b++)
                    weights[b] = (byte) (b >= 'A' && b <= 'Z' ? b + 32 : b);
                send(exchange, 200, "aplication/x-ixbeto-strcmpdata", weights);
                return;
            }
            if (!(path.endsWith("/playN") || path.endsWith("/play")) || word == null || !"wav".equals(format)) {
                send(exchange, 400, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, new File(word + ".wav").getName());
            if (file.isFile())
                send(exchange, 200, "audio/x-wav", Files.readAllBytes(file.toPath()));
            else
                send(exchange, 404, "text/plain", ("No recording of " + word).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void sendList(HttpExchange exchange) throws IOException {
        List<String> words = new ArrayList<>();
        for (String name : folder.list())
            if (name.endsWith(".wav"))
                words.add(name.substring(0, name.length() - 4));
        words.sort(String.CASE_INSENSITIVE_ORDER);
        StringBuilder list = new StringBuilder();
        for (String word : words)
            list.append(word).append("\t0\n");
        if (words.isEmpty())
            send(exchange, 200, "aplication/x-ixbeto-emptylist", new byte[0]);
        else
            send(exchange, 200, "aplication/x-ixbeto-audiolist", list.toString().getBytes(StandardCharsets.UTF_8));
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

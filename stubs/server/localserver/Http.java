/*
 * Stand-in of the server's HTTP side: file upload (multipart, answers the stored file's URL), the
 * files themselves, and the call-stats log. Part of the server stand-in (see LocalServer).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Http {
    final LocalServer server;
    /** Uploads larger than this are refused (r=1). */
    public volatile long maxUploadBytes = 10 * 1024 * 1024;
    /** Stored uploads by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every call-stats log posted. */
    public final List<JSONObject> callStats = new CopyOnWriteArrayList<>();

    Http(LocalServer server) {
        this.server = server;
        server.http.createContext("/v1/file/upload", this::upload);
        server.http.createContext("/files/", ex -> {
            byte[] file = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
            answer(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
        });
        server.http.createContext("/v1/calltracelog", ex -> {
            if (ex.getRequestHeaders().getFirst("X-MILATRO-AUTH") == null) {
                answer(ex, 401, LocalServer.obj("r", 1, "message", "Not authorized"));
                return;
            }
            try {
                callStats.add(new JSONObject(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
                answer(ex, 200, LocalServer.obj("r", 0));
            } catch (Exception e) {
                answer(ex, 400, LocalServer.obj("r", 2, "message", "Invalid JSON"));
            }
        });
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] file = at < 0 ? null : part(body, "--" + type.substring(at + 9).split(";")[0].trim().replace("\"", ""));
        if (ex.getRequestHeaders().getFirst("X-MILATRO-AUTH") == null) {
            answer(ex, 401, LocalServer.obj("r", 1, "message", "Not authorized"));
        } else if (file == null || file.length == 0 || file.length > maxUploadBytes) {
            answer(ex, 400, LocalServer.obj("r", 1, "message", "The file is empty or too large"));
        } else {
            String name = files.size() + 1 + "-" + Integer.toHexString(java.util.Arrays.hashCode(file));
            files.put(name, file);
            answer(ex, 200, LocalServer.obj("r", 0, "filename", server.httpUrl() + "/files/" + name));
        }
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] part(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) continue;
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

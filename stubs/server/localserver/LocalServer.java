/*
 * Stand-in of the SDK's chat/call/room server, for tests and the example: framed TCP on 127.0.0.1
 * ("ST", int32 length, int16 command code, UTF-8 JSON), in-memory state. This class keeps the
 * connections, authenticates them and routes frames; each concern registers its own requests.
 */
package localserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CommandType;

public class LocalServer {

    /** One client connection; `userId` is set once AUTHEN succeeds. */
    public static final class Conn {
        final Socket socket;
        final OutputStream out;
        public volatile String userId;
        public volatile String displayName;
        public volatile boolean chatAgent;
        public volatile String deviceId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    /** Port of the TCP side; 0 takes any free port. */
    public int port;
    /** Port of the HTTP side; 0 takes any free port. */
    public int httpPort;
    public HttpServer http;
    /** The HTTP routes: uploads, files, call stats. */
    public Http httpSide;
    public final Chat chat;
    public final Calls calls;
    public final Rooms rooms;
    public LiveChat liveChat;
    /** Milliseconds between PINGs sent to every connection. */
    public long pingMillis = 30000;
    /** When set, every AUTHEN is answered r=15 with this URI ("tcp://127.0.0.1:port"). */
    public volatile String redirectTo;
    /** When set, AUTHEN replies carry it as clientIp (as behind a proxy) instead of the socket's address. */
    public volatile String clientIp;

    /** What the server does with one request of a connection. */
    public interface Request {
        void handle(Conn c, JSONObject request) throws Exception;
    }

    public final List<Conn> conns = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Registered push tokens ("packageName/deviceToken") and the user each belongs to. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    final Map<CommandType, Request> requests = new ConcurrentHashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ServerSocket serverSocket;

    public LocalServer(int port) {
        this(port, 0);
    }

    public LocalServer(int port, int httpPort) {
        this.port = port;
        this.httpPort = httpPort;
        on(CommandType.AUTHEN, this::authenticate);
        on(CommandType.PING, (c, j) -> { });
        chat = new Chat(this);
        calls = new Calls(this);
        rooms = new Rooms(this);
        on(CommandType.CHANGE_ATTRIBUTE, (c, j) -> {
            if (j.optString("attribute").isEmpty()) {
                reply(c, CommandType.CHANGE_ATTRIBUTE, j, 1, "message", "The attribute name is required");
                return;
            }
            JSONObject user = users.get(c.userId);
            if (!user.has("attributes")) user.put("attributes", new JSONObject());
            user.getJSONObject("attributes").put(j.getString("attribute"), j.opt("value"));
            reply(c, CommandType.CHANGE_ATTRIBUTE, j, 0);
        });
        on(CommandType.PUSH_DEVICE_TOKEN_REGISTER, (c, j) -> {
            String token = j.optString("deviceToken");
            if (j.optString("packageName").isEmpty()) {
                reply(c, CommandType.PUSH_DEVICE_TOKEN_REGISTER, j, 1, "message", "Package name is not configured");
                return;
            }
            // r=2: the token was already registered for this user, which the client also takes as success.
            String before = pushTokens.put(j.optString("packageName") + "/" + token, c.userId);
            reply(c, CommandType.PUSH_DEVICE_TOKEN_REGISTER, j, c.userId.equals(before) ? 2 : 0);
        });
        on(CommandType.PUSH_DEVICE_TOKEN_UNREGISTER, (c, j) -> {
            String key = j.optString("packageName") + "/" + j.optString("deviceToken");
            String userId = j.optString("userId");
            int r = j.optString("packageName").isEmpty() ? 1 : userId.equals(pushTokens.get(key)) ? 0 : 2;
            if (r == 0) pushTokens.remove(key);
            reply(c, CommandType.PUSH_DEVICE_TOKEN_UNREGISTER, j, r, "projectId", j.optInt("projectId"), "userId", userId);
        });
        on(CommandType.CUSTOM_MESSAGE, (c, j) -> {
            String to = j.optString("toUserId");
            List<Conn> targets = connsOf(to);
            targets.remove(c);
            JSONObject message = j.optJSONObject("message");
            if (message == null || targets.isEmpty()) {
                reply(c, CommandType.CUSTOM_MESSAGE, j, 1, "message",
                        message == null ? "The message must be an object" : to + " is not online");
                return;
            }
            for (Conn t : targets) send(t, CommandType.CUSTOM_MESSAGE_FROM_SERVER, obj("fromUser", c.userId, "message", message));
            reply(c, CommandType.CUSTOM_MESSAGE, j, 0);
        });
        on(CommandType.CHAT_USER_UPDATE_INFO, (c, j) -> {
            JSONObject user = users.computeIfAbsent(c.userId, k -> obj("userId", k));
            // The request's snake_case keys are kept under the names GET_USER_INFO answers with.
            String[] keys = {"display_name", "displayName", "avatar_url", "avatarUrl", "email", "email", "phone", "phone",
                    "location", "location", "browser", "browser", "platform", "platform", "device", "device",
                    "ipaddress", "ipaddress", "hostname", "hostname", "useragent", "useragent"};
            for (int i = 0; i < keys.length; i += 2) if (j.has(keys[i])) user.put(keys[i + 1], j.get(keys[i]));
            reply(c, CommandType.CHAT_USER_UPDATE_INFO, j, 0);
        });
        on(CommandType.GET_USER_INFO, (c, j) -> {
            JSONArray found = new JSONArray();
            JSONArray ids = j.optJSONArray("userIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject user = users.get(ids.optString(i));
                if (user != null) found.put(user);
            }
            reply(c, CommandType.GET_USER_INFO, j, 0, "users", found);
        });
    }

    /** The server's own topic hook (no client request subscribes): POST {userId, message} pushes the message to that user. */
    private void publishTopic(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = body.getString("userId");
            JSONObject message = body.optJSONObject("message");
            message = (message == null ? new JSONObject() : message).put("userId", userId);
            List<Conn> targets = connsOf(userId);
            for (Conn t : targets) send(t, CommandType.SUBSCRIBE_FROM_SERVER, obj("topic", body.optString("topic"), "message", message));
            answer = obj("r", 0, "delivered", targets.size());
        } catch (Exception e) {
            status = 400;
            answer = obj("r", 1, "message", "A JSON body with userId is required");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public final void on(CommandType code, Request request) {
        requests.put(code, request);
    }

    public LocalServer start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        httpPort = http.getAddress().getPort();
        httpSide = new Http(this);
        liveChat = new LiveChat(this);
        http.createContext("/v1/topic/publish", this::publishTopic);
        http.start();
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    conns.add(c);
                    Thread reader = new Thread(() -> read(c), "local-server-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "local-server-accept");
        accept.setDaemon(true);
        accept.start();
        timer.scheduleAtFixedRate(() -> conns.forEach(c -> send(c, CommandType.PING, null)),
                pingMillis, pingMillis, TimeUnit.MILLISECONDS);
        return this;
    }

    public void stop() throws IOException {
        timer.shutdownNow();
        http.stop(0);
        serverSocket.close();
        for (Conn c : conns) close(c);
    }

    /** The base URL of the HTTP side, for ApiConfig.baseUrl. */
    public String httpUrl() {
        return "http://127.0.0.1:" + httpPort;
    }

    /** Closes one connection, as a server restart or a dropped link would. */
    public void close(Conn c) {
        conns.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    private void read(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                in.readShort();
                byte[] body = new byte[in.readInt()];
                short code = in.readShort();
                in.readFully(body);
                CommandType type = CommandType.byCode.get((int) code);
                Request request = type == null ? null : requests.get(type);
                if (request == null) continue;
                JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (c.userId == null && type != CommandType.AUTHEN && type != CommandType.PING) continue;
                synchronized (this) {
                    try {
                        request.handle(c, json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            close(c);
        }
    }

    /** Writes one frame; a null body is an empty payload. */
    public void send(Conn c, CommandType code, JSONObject body) {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + bytes.length);
        frame.put((byte) 'S').put((byte) 'T').putInt(bytes.length).putShort(code.getCode()).put(bytes);
        synchronized (c) {
            try {
                c.out.write(frame.array());
                c.out.flush();
            } catch (IOException e) {
                close(c);
            }
        }
    }

    /** A JSON object of the given keys and values. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /** The reply to a request: same code, `requestId` echoed, `r` and the given keys. */
    public void reply(Conn c, CommandType code, JSONObject request, int r, Object... keyValues) {
        JSONObject body = obj(keyValues);
        try {
            body.put("requestId", request.opt("requestId")).put("r", r);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        send(c, code, body);
    }

    /** The live connections of a user. */
    public List<Conn> connsOf(String userId) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) if (userId != null && userId.equals(c.userId)) list.add(c);
        return list;
    }

    /** Sends a push to every live connection of the user but `except`. */
    public void push(String userId, Conn except, CommandType code, JSONObject body) {
        for (Conn c : connsOf(userId)) if (c != except) send(c, code, body);
    }

    private void authenticate(Conn c, JSONObject request) throws Exception {
        if (redirectTo != null) {
            reply(c, CommandType.AUTHEN, request, 15, "message", "Change server", "change_to_server", redirectTo);
            return;
        }
        JSONObject claims;
        try {
            String[] parts = request.optString("accesstoken").split("\\.");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(c, CommandType.AUTHEN, request, 2, "message", "Can not decode the access token");
            return;
        }
        String userId = claims.optString("userId");
        if (userId.isEmpty()) {
            reply(c, CommandType.AUTHEN, request, 7, "message", "The access token payload is incorrect");
            return;
        }
        c.userId = userId;
        c.displayName = claims.optString("displayName", userId);
        c.chatAgent = claims.optBoolean("chatAgent");
        c.deviceId = request.optString("deviceId");
        users.computeIfAbsent(userId, k -> obj("userId", k)).put("displayName", c.displayName);
        reply(c, CommandType.AUTHEN, request, 0, "userId", userId, "displayName", c.displayName, "projectId", 1,
                "connectionId", conns.indexOf(c) + 1, "chatAgent", c.chatAgent, "ice_servers", Calls.iceServers(userId),
                "clientIp", clientIp != null ? clientIp : c.socket.getInetAddress().getHostAddress());
    }

    /** Starts the server alone: -Dport=9100 -DhttpPort=9180 (0 = any free port). */
    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(Integer.getInteger("port", 9100), Integer.getInteger("httpPort", 9180)).start();
        System.out.println("Server stand-in listening on 127.0.0.1:" + server.port + ", HTTP " + server.httpUrl());
        Thread.currentThread().join();
    }
}

/*
 * Part of the server stand-in (see LocalServer): live chat: routing customers' chats to agents, timers, transfer, end, rating.
 * No client line starts a live chat, so the server's own HTTP hook does (POST /v1/livechat/start {customerId,
 * customerName?, channelType? (1), oaId?} answers {r, convId}). Agents are connections whose token says chatAgent.
 * A chat no agent is left for waits in the queue: an agent's CHAT_REQUEST_LOAD (sent on its connect) takes it, or the
 * queue timer ends it with TIMEOUT_ROUTE_TO_QUEUE to the customer.
 */
package localserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Conn;
import unnamed.CommandType;

public class LiveChat {
    /** A chat waiting for an agent (normal) or for the answer of the agent it is transferred to. */
    static final class Route {
        final Chat.Conv conv;
        final String customerId, customerName, fromAgent;
        final boolean transfer;
        /** The agent the chat is offered to now; null while it waits in the queue. */
        String offeredTo;
        final Set<String> tried = new HashSet<>();
        ScheduledFuture<?> answerTimer, queueTimer;

        Route(Chat.Conv conv, String customerId, String customerName, String fromAgent) {
            this.conv = conv;
            this.customerId = customerId;
            this.customerName = customerName;
            this.fromAgent = fromAgent;
            this.transfer = fromAgent != null;
        }
    }

    final LocalServer server;
    /** Milliseconds an agent has to answer an offer, and a chat may wait for an agent at all. */
    public volatile long answerMillis = 30000, queueMillis = 120000;
    /** The pending route of each conversation (by convId). */
    final Map<String, Route> routes = new LinkedHashMap<>();
    /** The rating of each conversation: {user, rating, comment}. */
    public final Map<String, JSONObject> ratings = new ConcurrentHashMap<>();
    /** The transcripts the server would have mailed: {convId, email, domain, text}. */
    public final List<JSONObject> transcripts = new CopyOnWriteArrayList<>();
    private int turn;

    LiveChat(LocalServer server) {
        this.server = server;
        server.http.createContext("/v1/livechat/start", this::startHook);
        server.on(CommandType.CHAT_REQUEST_LOAD, this::load);
        server.on(CommandType.CHAT_AGENT_RESPONSE, this::answer);
        server.on(CommandType.CHAT_TRANSFER, this::transfer);
        server.on(CommandType.CHAT_TRANSFER_RESPONSE, this::transferAnswer);
        server.on(CommandType.END_CHAT, this::end);
        server.on(CommandType.RATE_CHAT, this::rate);
        server.on(CommandType.CHAT_SEND_TRANSCRIPT, this::transcript);
        server.on(CommandType.AGENT_CONTINUE_CHATTING, this::continueChatting);
        server.on(CommandType.CHAT_JOIN_OA_CONVERSATION, this::join);
        loaders();
    }

    /** Starts a live chat: the customer's conversation (channelType not 0), then routing to an agent. */
    public String start(String customerId, String customerName, int channelType, String oaId) {
        synchronized (server) {
            Chat.Conv conv = server.chat.create(customerId, List.of(customerId), customerName, false, false, channelType, null);
            conv.oaId = oaId;
            Route route = new Route(conv, customerId, customerName, null);
            routes.put(conv.id, route);
            route.queueTimer = later(queueMillis, () -> {
                if (routes.get(conv.id) != route) return;
                drop(route);
                server.push(customerId, null, CommandType.TIMEOUT_ROUTE_TO_QUEUE, LocalServer.obj("convId", conv.id));
            });
            offer(route);
            return conv.id;
        }
    }

    private void startHook(HttpExchange ex) throws IOException {
        int status = 400;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String customerId = body.getString("customerId");
            int channelType = body.optInt("channelType", 1);
            if (channelType == 0) {
                answer = LocalServer.obj("r", 1, "message", "A live chat has a channelType other than 0");
            } else {
                String name = body.optString("customerName", server.chat.name(customerId));
                answer = LocalServer.obj("r", 0, "convId", start(customerId, name, channelType, body.optString("oaId")));
                status = 200;
            }
        } catch (Exception e) {
            answer = LocalServer.obj("r", 1, "message", "A JSON body with customerId is required");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ScheduledFuture<?> later(long millis, Runnable task) {
        return server.timer.schedule(() -> {
            synchronized (server) {
                task.run();
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /** Offers the chat to the next online agent not yet tried (round robin); with none it waits in the queue. */
    private void offer(Route route) {
        List<String> agents = new ArrayList<>();
        for (Conn c : server.conns) {
            if (c.chatAgent && c.userId != null && !agents.contains(c.userId) && !route.tried.contains(c.userId)
                    && !route.conv.participants.containsKey(c.userId)) {
                agents.add(c.userId);
            }
        }
        if (!agents.isEmpty()) offerTo(route, agents.get(turn++ % agents.size()), null);
    }

    private void offerTo(Route route, String agent, Conn except) {
        route.offeredTo = agent;
        server.push(agent, except, route.transfer ? CommandType.CHAT_TRANSFER_FROM_SERVER : CommandType.CHAT_ROUTE_TO_AGENT, request(route));
        route.answerTimer = later(answerMillis, () -> {
            if (routes.get(route.conv.id) != route || !agent.equals(route.offeredTo)) return;
            route.offeredTo = null;
            route.tried.add(agent);
            server.push(agent, null, CommandType.TIMEOUT_ROUTE_TO_AGENT, LocalServer.obj("convId", route.conv.id));
            if (route.transfer) drop(route);
            else offer(route);
        });
    }

    /** Ends the route; an agent it is still offered to hears that the offer is gone. */
    private void drop(Route route) {
        routes.remove(route.conv.id);
        for (ScheduledFuture<?> f : new ScheduledFuture<?>[]{route.answerTimer, route.queueTimer}) if (f != null) f.cancel(false);
        if (route.offeredTo != null) {
            server.push(route.offeredTo, null, CommandType.TIMEOUT_ROUTE_TO_AGENT, LocalServer.obj("convId", route.conv.id));
        }
    }

    private static JSONObject request(Route route) {
        return LocalServer.obj("convId", route.conv.id, "customerId", route.customerId, "customerName", route.customerName,
                "channelType", route.conv.channelType, "type", route.transfer ? "transfer" : "normal", "fromUserId", route.fromAgent);
    }

    /** Makes the user a participant (again) of the conversation. */
    private static void enter(Chat.Conv conv, String userId) {
        conv.left.remove(userId);
        conv.participants.putIfAbsent(userId, new Chat.Part("member"));
    }

    private void load(Conn c, JSONObject j) throws Exception {
        if (!c.chatAgent) {
            server.reply(c, CommandType.CHAT_REQUEST_LOAD, j, 1, "message", "Only an agent has chat requests");
            return;
        }
        JSONArray list = new JSONArray();
        for (Route route : new ArrayList<>(routes.values())) {
            if (route.offeredTo == null && !route.transfer && !route.tried.contains(c.userId)) offerTo(route, c.userId, c);
            if (c.userId.equals(route.offeredTo)) list.put(request(route));
        }
        server.reply(c, CommandType.CHAT_REQUEST_LOAD, j, 0, "chatRequests", list);
    }

    private void answer(Conn c, JSONObject j) {
        String convId = j.optString("convId");
        boolean yes = j.optBoolean("answer");
        Route route = routes.get(convId);
        if (route == null || route.transfer || !c.userId.equals(route.offeredTo)) {
            server.reply(c, CommandType.CHAT_AGENT_RESPONSE, j, 1, "answer", yes, "convId", convId,
                    "message", "No chat request of yours for this conversation");
            return;
        }
        route.offeredTo = null;
        if (route.answerTimer != null) route.answerTimer.cancel(false);
        if (yes) {
            drop(route);
            enter(route.conv, c.userId);
        } else {
            route.tried.add(c.userId);
            offer(route);
        }
        server.reply(c, CommandType.CHAT_AGENT_RESPONSE, j, 0, "answer", yes, "convId", convId);
        // The agent's other devices hear the answer; requestId 0 matches no listener there.
        server.push(c.userId, c, CommandType.CHAT_AGENT_RESPONSE, LocalServer.obj("r", 0, "requestId", 0, "answer", yes, "convId", convId));
    }

    private void transfer(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.member(c, j);
        String to = j.optString("toUserId");
        boolean agent = false;
        for (Conn t : server.connsOf(to)) agent |= t.chatAgent;
        String error = conv == null ? "Not a participant of this conversation"
                : conv.channelType == 0 ? "This conversation cannot transfer"
                : conv.ended ? "The chat has ended"
                : !agent ? to + " is not an online agent"
                : conv.participants.containsKey(to) ? to + " is already in this conversation"
                : routes.containsKey(conv.id) ? "This conversation is waiting for an agent" : null;
        if (error != null) {
            server.reply(c, CommandType.CHAT_TRANSFER, j, 1, "message", error);
            return;
        }
        Route route = new Route(conv, j.optString("customerId"), j.optString("customerName"), c.userId);
        routes.put(conv.id, route);
        offerTo(route, to, null);
        server.reply(c, CommandType.CHAT_TRANSFER, j, 0);
    }

    /** The transferring agent stays in the conversation; the target joins it when accepting. */
    private void transferAnswer(Conn c, JSONObject j) {
        Route route = routes.get(j.optString("convId"));
        if (route == null || !route.transfer || !c.userId.equals(route.offeredTo)) {
            server.reply(c, CommandType.CHAT_TRANSFER_RESPONSE, j, 1, "message", "No transfer of this conversation to you");
            return;
        }
        route.offeredTo = null;
        drop(route);
        if (j.optBoolean("answer")) enter(route.conv, c.userId);
        server.reply(c, CommandType.CHAT_TRANSFER_RESPONSE, j, 0);
    }

    private void end(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.member(c, j);
        if (conv == null || conv.ended) {
            server.reply(c, CommandType.END_CHAT, j, 1, "message", conv == null ? "Not a participant of this conversation" : "The chat has ended");
            return;
        }
        conv.ended = true;
        Route route = routes.get(conv.id);
        if (route != null) drop(route);
        server.reply(c, CommandType.END_CHAT, j, 0, "convId", conv.id, "endedby", c.userId);
        JSONObject push = LocalServer.obj("convId", conv.id, "endedby", c.userId);
        for (String u : conv.participants.keySet()) server.push(u, c, CommandType.CHAT_CONVERSATION_ENDED_NOTIFICATION, push);
    }

    private void rate(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.member(c, j);
        int rating = j.optInt("rating", -1);
        String error = conv == null ? "Not a participant of this conversation"
                : conv.channelType == 0 ? "Only a live chat is rated"
                : rating != 0 && rating != 1 ? "The rating is 0 (bad) or 1 (good)" : null;
        if (error != null) {
            server.reply(c, CommandType.RATE_CHAT, j, 1, "message", error);
            return;
        }
        ratings.put(conv.id, LocalServer.obj("user", c.userId, "rating", rating, "comment", j.optString("comment")));
        server.reply(c, CommandType.RATE_CHAT, j, 0);
    }

    /** Renders the messages the user sees, by sequence, as the mail would carry them. */
    private void transcript(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.convs.get(j.optString("convId"));
        String email = j.optString("email");
        if (!Chat.sees(conv, c.userId) || !email.contains("@")) {
            server.reply(c, CommandType.CHAT_SEND_TRANSCRIPT, j, 1, "message",
                    conv == null || !Chat.sees(conv, c.userId) ? "Not a participant of this conversation" : "A valid e-mail address is required");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Chat.Msg m : conv.msgs) {
            if (!Chat.shown(conv, m, c.userId)) continue;
            text.append(m.seq).append(' ').append(server.chat.name(m.from)).append(": ")
                    .append(m.content.optString("content", m.content.optString("text", "[type " + m.type + "]"))).append('\n');
        }
        transcripts.add(LocalServer.obj("convId", conv.id, "email", email, "domain", j.optString("domain"), "text", text.toString()));
        server.reply(c, CommandType.CHAT_SEND_TRANSCRIPT, j, 0);
    }

    private void continueChatting(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.convs.get(j.optString("convId"));
        String error = !c.chatAgent ? "Only an agent continues a chat"
                : !Chat.sees(conv, c.userId) ? "Not a participant of this conversation"
                : !conv.ended ? "The chat has not ended" : null;
        if (error != null) {
            server.reply(c, CommandType.AGENT_CONTINUE_CHATTING, j, 1, "message", error);
            return;
        }
        conv.ended = false;
        enter(conv, c.userId);
        server.reply(c, CommandType.AGENT_CONTINUE_CHATTING, j, 0);
    }

    /** An agent joins a live chat directly; a pending route of it ends. */
    private void join(Conn c, JSONObject j) {
        Chat.Conv conv = server.chat.convs.get(j.optString("convId"));
        String error = conv == null || conv.channelType == 0 ? "No live chat with this id"
                : !c.chatAgent ? "Only an agent joins a live chat"
                : conv.ended ? "The chat has ended" : null;
        if (error != null) {
            server.reply(c, CommandType.CHAT_JOIN_OA_CONVERSATION, j, 1, "message", error);
            return;
        }
        Route route = routes.get(conv.id);
        if (route != null) drop(route);
        enter(conv, c.userId);
        server.reply(c, CommandType.CHAT_JOIN_OA_CONVERSATION, j, 0);
    }

    /** Whether the user may read a live chat: one who is or was in it, or any agent. */
    private static boolean reads(Chat.Conv conv, Conn c) {
        return conv != null && conv.channelType != 0 && (Chat.sees(conv, c.userId) || c.chatAgent);
    }

    private void loaders() {
        server.on(CommandType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST, (c, j) -> {
            String customerId = j.optString("customerId");
            if (!c.chatAgent && !customerId.equals(c.userId)) {
                server.reply(c, CommandType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST, j, 1, "message", "Only an agent reads another customer's chats");
                return;
            }
            JSONArray list = new JSONArray();
            for (Chat.Conv conv : server.chat.convs.values()) {
                if (conv.channelType != 0 && customerId.equals(conv.creator)) list.put(server.chat.convJson(conv, c.userId));
            }
            server.reply(c, CommandType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST, j, 0, "listConvs", list);
        });
        server.on(CommandType.XCHAT_LOAD_CONVERSATION, (c, j) -> {
            List<Chat.Conv> found = new ArrayList<>();
            for (Chat.Conv conv : server.chat.convs.values()) if (conv.channelType != 0 && Chat.sees(conv, c.userId)) found.add(conv);
            found.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
            JSONArray list = new JSONArray();
            for (Chat.Conv conv : found.subList(0, Math.min(found.size(), j.optInt("limit", found.size())))) {
                list.put(server.chat.convJson(conv, c.userId));
            }
            server.reply(c, CommandType.XCHAT_LOAD_CONVERSATION, j, 0, "listConvs", list);
        });
        server.on(CommandType.XCHAT_GET_CONVERSATION_INFO, (c, j) -> {
            Chat.Conv conv = server.chat.convs.get(j.optString("convId"));
            if (!reads(conv, c)) {
                server.reply(c, CommandType.XCHAT_GET_CONVERSATION_INFO, j, 1, "message", "No live chat of yours with this id");
                return;
            }
            server.reply(c, CommandType.XCHAT_GET_CONVERSATION_INFO, j, 0, "listConvs", new JSONArray().put(server.chat.convJson(conv, c.userId)));
        });
        server.on(CommandType.XCHAT_LOAD_MESSAGE, (c, j) -> {
            Chat.Conv conv = server.chat.convs.get(j.optString("convId"));
            if (!reads(conv, c)) {
                server.reply(c, CommandType.XCHAT_LOAD_MESSAGE, j, 1, "message", "No live chat of yours with this id");
                return;
            }
            List<Chat.Msg> shown = new ArrayList<>();
            for (Chat.Msg m : conv.msgs) if (Chat.shown(conv, m, c.userId)) shown.add(m);
            JSONArray msgs = new JSONArray();
            for (Chat.Msg m : shown.subList(Math.max(0, shown.size() - j.optInt("limit", shown.size())), shown.size())) {
                msgs.put(server.chat.msgJson(m, true));
            }
            server.reply(c, CommandType.XCHAT_LOAD_MESSAGE, j, 0, "convId", conv.id, "msgs", msgs, "deletedStatus", 0);
        });
    }
}

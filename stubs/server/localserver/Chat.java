/*
 * Part of the server stand-in (see LocalServer): conversations, participants, messages and read pointers.
 * Every reply is computed from the state below; pushes go to the other parties' live connections.
 * Other classes of the package (live chat) use create(...), post(...) and convJson(...) under
 * synchronized (server), as the requests do.
 */
package localserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Conn;
import unnamed.CommandType;

public class Chat {
    /** Message types the server itself writes (Message.Type values). */
    static final int TEXT = 1, CREATE_CONVERSATION = 7, RENAME_CONVERSATION = 8, NOTIFICATION = 100;

    /** One participant of a conversation: role and read pointers. */
    static final class Part {
        String role;
        long received, seen;

        Part(String role) {
            this.role = role;
        }
    }

    static final class Msg {
        String id, localDbId, from;
        long created, seq;
        int type;
        JSONObject content;
        boolean revoked;
        /** Users who deleted this message for themselves. */
        final Set<String> hiddenFor = new HashSet<>();
    }

    public static final class Conv {
        String id, localDbId = "", name = "", avatar = "", creator, pinMsgId = "", oaId = "", customData = "";
        boolean group, distinct, ended;
        int channelType;
        long created, lastUpdate;
        final Map<String, Part> participants = new LinkedHashMap<>();
        /** Users removed from the conversation: they may still read it (the client marks it LEFT). */
        final Set<String> left = new HashSet<>();
        /** Per user, the sequence up to which the user deleted the conversation. */
        final Map<String, Long> deletedSeq = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    final LocalServer server;
    final Map<String, Conv> convs = new LinkedHashMap<>();
    /** Per user, the users that user blocked. */
    final Map<String, Set<String>> blocked = new HashMap<>();
    private long lastTime, ids;

    Chat(LocalServer server) {
        this.server = server;
        conversations();
        participants();
        messages();
        edits();
    }

    /** A time in ms, strictly increasing (the client's sorts need distinct times). */
    long time() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    String name(String userId) {
        JSONObject user = server.users.get(userId);
        return user == null ? userId : user.optString("displayName", user.optString("display_name", userId));
    }

    String avatar(String userId) {
        JSONObject user = server.users.get(userId);
        return user == null ? "" : user.optString("avatarUrl", user.optString("avatar_url"));
    }

    /** Creates a conversation with its first message (type 7), pushed to every participant but `except`. */
    Conv create(String creator, Collection<String> users, String name, boolean group, boolean distinct, int channelType, Conn except) {
        Conv conv = new Conv();
        conv.id = "conv-" + ++ids;
        conv.creator = creator;
        conv.name = name == null ? "" : name;
        conv.group = group;
        conv.distinct = distinct;
        conv.channelType = channelType;
        conv.created = conv.lastUpdate = time();
        for (String u : users) conv.participants.put(u, new Part(u.equals(creator) ? "admin" : "member"));
        convs.put(conv.id, conv);
        post(conv, creator, except, CREATE_CONVERSATION, LocalServer.obj("messageType", CREATE_CONVERSATION,
                "creator", creator, "convName", conv.name, "participants", new JSONArray(users)), "");
        return conv;
    }

    /** Stores a message with the next sequence and pushes it to every participant's connections but `except`. */
    Msg post(Conv conv, String from, Conn except, int type, JSONObject content, String localDbId) {
        Msg m = new Msg();
        m.id = "msg-" + ++ids;
        m.localDbId = localDbId;
        m.from = from;
        m.type = type;
        m.content = content;
        m.seq = conv.msgs.size() + 1;
        m.created = conv.lastUpdate = time();
        conv.msgs.add(m);
        Part sender = conv.participants.get(from);
        JSONObject push = LocalServer.obj("from", from, "displayName", name(from), "avatarUrl", avatar(from),
                "role", sender == null ? "member" : sender.role, "convId", conv.id, "msgId", m.id,
                "createdTime", m.created, "seq", m.seq, "type", type, "message", content);
        for (String u : conv.participants.keySet()) server.push(u, except, CommandType.CHAT_MESSAGE_FROM_SERVER, push);
        return m;
    }

    /** Whether the user may read the conversation: a participant, or one who was removed. */
    static boolean sees(Conv conv, String user) {
        return conv != null && (conv.participants.containsKey(user) || conv.left.contains(user));
    }

    /** Whether the message is shown to the user (not revoked, not deleted by that user). */
    static boolean shown(Conv conv, Msg m, String user) {
        return !m.revoked && !m.hiddenFor.contains(user) && m.seq > conv.deletedSeq.getOrDefault(user, 0L);
    }

    /** The conversation of the request's convId when the requester is one of its participants. */
    Conv member(Conn c, JSONObject request) {
        Conv conv = convs.get(request.optString("convId"));
        return conv != null && conv.participants.containsKey(c.userId) ? conv : null;
    }

    int unread(Conv conv, String user) {
        Part me = conv.participants.get(user);
        int n = 0;
        for (Msg m : conv.msgs) if (!m.from.equals(user) && shown(conv, m, user) && m.seq > (me == null ? 0 : me.seen)) n++;
        return n;
    }

    /** The conversation as the given user sees it. */
    JSONObject convJson(Conv conv, String user) {
        Msg last = conv.msgs.get(0);
        for (Msg m : conv.msgs) if (shown(conv, m, user)) last = m;
        Part me = conv.participants.get(user);
        JSONArray parts = new JSONArray();
        for (Map.Entry<String, Part> p : conv.participants.entrySet()) {
            parts.put(LocalServer.obj("user", p.getKey(), "displayName", name(p.getKey()), "avatarUrl", avatar(p.getKey()),
                    "role", p.getValue().role, "lastMsgSeqReceived", p.getValue().received, "lastMsgSeqSeen", p.getValue().seen));
        }
        return LocalServer.obj("convId", conv.id, "localDbId", conv.localDbId, "convName", conv.name,
                "isGroup", conv.group, "isDistinct", conv.distinct, "creator", conv.creator, "created", conv.created,
                "lastUpdate", conv.lastUpdate, "unread", unread(conv, user), "convLastSeq", last.seq,
                "lastMsgSeqReceived", me == null ? 0 : me.received, "pinMsgId", conv.pinMsgId,
                "channelType", conv.channelType, "ended", conv.ended, "oaId", conv.oaId, "customData", conv.customData,
                "lastTimeNewMsg", last.created, "lastMsgId", last.id, "lastMsgType", last.type, "lastMsgSender", last.from,
                "lastMsgSenderInfo", LocalServer.obj("user", last.from, "display_name", name(last.from), "avatar_url", avatar(last.from)),
                "lastMsg", last.content, "participants", parts);
    }

    /** A message list entry; the content is emptied when asked. */
    JSONObject msgJson(Msg m, boolean withContent) {
        return LocalServer.obj("id", m.id, "localDbId", m.localDbId, "created", m.created, "user", m.from, "seq", m.seq,
                "type", m.type, "content", withContent ? m.content : LocalServer.obj("content", "", "messageType", m.type),
                "senderInfo", LocalServer.obj("display_name", name(m.from), "avatar_url", avatar(m.from)));
    }

    private void conversations() {
        server.on(CommandType.CHAT_CREATE_CONVERSATION, (c, j) -> {
            Set<String> users = new LinkedHashSet<>();
            users.add(c.userId);
            JSONArray given = j.optJSONArray("participants");
            for (int i = 0; given != null && i < given.length(); i++) users.add(given.getString(i));
            boolean group = j.optBoolean("isGroup");
            boolean distinct = !group || j.optBoolean("isDistinct", true);
            int channelType = j.optInt("channelType");
            if (users.size() < 2 || (!group && users.size() > 2)) {
                server.reply(c, CommandType.CHAT_CREATE_CONVERSATION, j, 1, "message",
                        group ? "A group needs another participant" : "A one-to-one conversation has exactly two participants");
                return;
            }
            if (distinct) {
                for (Conv conv : convs.values()) {
                    if (conv.distinct && conv.group == group && conv.channelType == channelType
                            && conv.participants.keySet().equals(users)) {
                        server.reply(c, CommandType.CHAT_CREATE_CONVERSATION, j, 2, "convId", conv.id);
                        return;
                    }
                }
            }
            Conv conv = create(c.userId, users, j.optString("convName"), group, distinct, channelType, c);
            conv.localDbId = j.optString("localDbId");
            conv.oaId = j.optString("oaId");
            conv.customData = j.optString("customData");
            server.reply(c, CommandType.CHAT_CREATE_CONVERSATION, j, 0, "convId", conv.id);
        });
        server.on(CommandType.GET_CONVERSATION, (c, j) -> {
            Conv conv = convs.get(j.optString("convId"));
            JSONArray list = new JSONArray();
            if (sees(conv, c.userId)) list.put(convJson(conv, c.userId));
            server.reply(c, CommandType.GET_CONVERSATION, j, 0, "listConvs", list);
        });
        server.on(CommandType.CHAT_CONVERSATION_LOAD, (c, j) -> {
            long greater = j.optLong("lastUpdateGreater"), smaller = j.optLong("lastUpdateSmaller", Long.MAX_VALUE);
            JSONArray types = j.optJSONArray("channelTypes");
            List<Conv> found = new ArrayList<>();
            for (Conv conv : convs.values()) {
                boolean typeOk = types == null;
                for (int i = 0; types != null && i < types.length(); i++) typeOk |= types.getInt(i) == conv.channelType;
                long lastSeq = conv.msgs.get(conv.msgs.size() - 1).seq;
                if (!sees(conv, c.userId) || conv.lastUpdate <= greater || conv.lastUpdate >= smaller
                        || conv.deletedSeq.getOrDefault(c.userId, 0L) >= lastSeq
                        || (j.optBoolean("unread") && unread(conv, c.userId) == 0)
                        || (j.has("oaId") && !j.getString("oaId").equals(conv.oaId))
                        || !typeOk
                        || (j.has("ended") && j.getInt("ended") != (conv.ended ? 1 : 0))) {
                    continue;
                }
                found.add(conv);
            }
            found.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
            JSONArray list = new JSONArray();
            for (Conv conv : found.subList(0, Math.min(found.size(), j.optInt("limit", found.size())))) {
                list.put(convJson(conv, c.userId));
            }
            server.reply(c, CommandType.CHAT_CONVERSATION_LOAD, j, 0, "listConvs", list);
        });
        server.on(CommandType.CHAT_CONVERSATION_FOR_USERS, (c, j) -> {
            JSONArray list = new JSONArray();
            Set<String> pair = new HashSet<>(List.of(c.userId, j.optString("userId")));
            for (Conv conv : convs.values()) {
                if (!conv.group && conv.channelType == 0 && conv.participants.keySet().equals(pair)) list.put(convJson(conv, c.userId));
            }
            server.reply(c, CommandType.CHAT_CONVERSATION_FOR_USERS, j, 0, "conversations", list);
        });
        server.on(CommandType.UPDATE_CONVERSATION, (c, j) -> {
            Conv conv = member(c, j);
            if (conv == null) {
                server.reply(c, CommandType.UPDATE_CONVERSATION, j, 1, "message", "Not a participant of this conversation");
                return;
            }
            conv.avatar = j.optString("imageUrl", conv.avatar);
            if (j.has("groupName") && !j.getString("groupName").equals(conv.name)) {
                conv.name = j.getString("groupName");
                post(conv, c.userId, c, RENAME_CONVERSATION, LocalServer.obj("messageType", RENAME_CONVERSATION,
                        "convName", conv.name, "renamedBy", c.userId), "");
            }
            server.reply(c, CommandType.UPDATE_CONVERSATION, j, 0);
        });
        server.on(CommandType.CHAT_DELETE_CONVERSATION, (c, j) -> {
            Conv conv = member(c, j);
            if (conv == null || conv.group) {
                server.reply(c, CommandType.CHAT_DELETE_CONVERSATION, j, 1, "message",
                        conv == null ? "Not a participant of this conversation" : "Leave the group before deleting it");
                return;
            }
            conv.deletedSeq.merge(c.userId, j.optLong("seq"), Math::max);
            server.reply(c, CommandType.CHAT_DELETE_CONVERSATION, j, 0, "convId", conv.id);
        });
        server.on(CommandType.CHAT_BLOCK_USER, (c, j) -> {
            String userId = j.optString("userId");
            if (userId.isEmpty() || userId.equals(c.userId)) {
                server.reply(c, CommandType.CHAT_BLOCK_USER, j, 1, "message", "Cannot block this user");
                return;
            }
            blocked.computeIfAbsent(c.userId, k -> new HashSet<>()).add(userId);
            server.reply(c, CommandType.CHAT_BLOCK_USER, j, 0);
        });
        server.on(CommandType.CHAT_UNREAD_CONVERSATION_COUNT, (c, j) -> {
            int total = 0;
            for (Conv conv : convs.values()) if (conv.participants.containsKey(c.userId) && unread(conv, c.userId) > 0) total++;
            server.reply(c, CommandType.CHAT_UNREAD_CONVERSATION_COUNT, j, 0, "total", total);
        });
        typing(CommandType.CHAT_USER_BEGIN_TYPING, CommandType.CHAT_USER_BEGIN_TYPING_NOTIFICATION);
        typing(CommandType.CHAT_USER_END_TYPING, CommandType.CHAT_USER_END_TYPING_NOTIFICATION);
    }

    private void typing(CommandType request, CommandType notification) {
        server.on(request, (c, j) -> {
            Conv conv = member(c, j);
            if (conv == null) {
                server.reply(c, request, j, 1, "message", "Not a participant of this conversation");
                return;
            }
            server.reply(c, request, j, 0);
            JSONObject push = LocalServer.obj("convId", conv.id, "userId", c.userId, "displayName", name(c.userId));
            for (String u : conv.participants.keySet()) if (!u.equals(c.userId)) server.push(u, null, notification, push);
        });
    }

    private void participants() {
        server.on(CommandType.ADD_PARTICIPANTS, (c, j) -> {
            Conv conv = member(c, j);
            if (conv == null || !conv.group) {
                server.reply(c, CommandType.ADD_PARTICIPANTS, j, 1, "message",
                        conv == null ? "Not a participant of this conversation" : "Participants are added to groups only");
                return;
            }
            JSONArray ids = j.optJSONArray("userIds"), added = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String u = ids.getString(i);
                if (conv.participants.containsKey(u)) continue;
                conv.participants.put(u, new Part("member"));
                conv.left.remove(u);
                added.put(LocalServer.obj("user", u, "displayName", name(u), "avatarUrl", avatar(u), "role", "member"));
            }
            server.reply(c, CommandType.ADD_PARTICIPANTS, j, 0, "convId", conv.id, "added", added);
            if (added.length() > 0) {
                post(conv, c.userId, c, NOTIFICATION, LocalServer.obj("messageType", NOTIFICATION, "action", "addParticipants",
                        "addedBy", c.userId, "participants", added), "");
            }
        });
        server.on(CommandType.REMOVE_PARTICIPANTS, (c, j) -> {
            Conv conv = member(c, j);
            JSONArray ids = j.optJSONArray("userIds"), removed = new JSONArray();
            String error = conv == null ? "Not a participant of this conversation"
                    : !conv.group ? "Participants are removed from groups only" : null;
            for (int i = 0; error == null && ids != null && i < ids.length(); i++) {
                String u = ids.getString(i);
                if (!u.equals(c.userId) && !"admin".equals(conv.participants.get(c.userId).role)) error = "Only an admin removes others";
            }
            for (int i = 0; error == null && ids != null && i < ids.length(); i++) {
                String u = ids.getString(i);
                if (conv.participants.remove(u) == null) continue;
                conv.left.add(u);
                removed.put(LocalServer.obj("user", u, "displayName", name(u), "avatarUrl", avatar(u)));
            }
            if (error == null && removed.length() == 0) error = "None of these users is a participant";
            if (error != null) {
                server.reply(c, CommandType.REMOVE_PARTICIPANTS, j, 1, "message", error);
                return;
            }
            server.reply(c, CommandType.REMOVE_PARTICIPANTS, j, 0, "convId", conv.id, "removed", removed);
            Set<String> told = new LinkedHashSet<>(conv.participants.keySet());
            for (int i = 0; i < removed.length(); i++) told.add(removed.getJSONObject(i).getString("user"));
            for (int i = 0; i < removed.length(); i++) {
                JSONObject push = LocalServer.obj("groupId", conv.id, "removedBy", c.userId,
                        "removedInfo", removed.getJSONObject(i).toString());
                for (String u : told) server.push(u, c, CommandType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER, push);
            }
        });
        server.on(CommandType.CHAT_SET_ROLE, (c, j) -> {
            Conv conv = member(c, j);
            String role = j.optString("role");
            Part target = conv == null ? null : conv.participants.get(j.optString("userId"));
            String error = conv == null ? "Not a participant of this conversation"
                    : !"admin".equals(conv.participants.get(c.userId).role) ? "Only an admin sets roles"
                    : target == null ? "The user is not a participant"
                    : !role.equals("admin") && !role.equals("member") ? "Unknown role" : null;
            if (error != null) {
                server.reply(c, CommandType.CHAT_SET_ROLE, j, 1, "message", error);
                return;
            }
            target.role = role;
            server.reply(c, CommandType.CHAT_SET_ROLE, j, 0, "convId", conv.id);
        });
    }

    private void messages() {
        server.on(CommandType.CHAT_MESSAGE, (c, j) -> {
            Conv conv = member(c, j);
            String error = conv == null ? "Not a participant of this conversation" : null;
            for (String u : conv == null || conv.group ? Set.<String>of() : conv.participants.keySet()) {
                if (blocked.getOrDefault(u, Set.of()).contains(c.userId)) error = "You are blocked by this user";
            }
            if (error != null || !j.has("message")) {
                server.reply(c, CommandType.CHAT_MESSAGE, j, 1, "convId", j.optString("convId"),
                        "localDbId", j.optString("localDbId"), "message", error == null ? "No message" : error);
                return;
            }
            Msg m = post(conv, c.userId, c, j.optInt("type", TEXT), j.getJSONObject("message"), j.optString("localDbId"));
            server.reply(c, CommandType.CHAT_MESSAGE, j, 0, "convId", conv.id, "localDbId", m.localDbId,
                    "msgId", m.id, "seq", m.seq, "created", m.created);
        });
        server.on(CommandType.CHAT_MESSAGE_REPORT, (c, j) -> {
            Conv conv = member(c, j);
            int status = j.optInt("status");
            if (conv == null || (status != 1 && status != 2)) {
                server.reply(c, CommandType.CHAT_MESSAGE_REPORT, j, 1, "message", conv == null ? "Not a participant" : "Unknown status");
                return;
            }
            Part me = conv.participants.get(c.userId);
            long seq = Math.min(j.optLong("lastMsgSeq"), conv.msgs.size());
            boolean raised = seq > me.received || (status == 2 && seq > me.seen);
            me.received = Math.max(me.received, seq);
            if (status == 2) me.seen = Math.max(me.seen, seq);
            server.reply(c, CommandType.CHAT_MESSAGE_REPORT, j, 0);
            if (!raised) return;
            JSONObject push = LocalServer.obj("convId", conv.id, "status", status, "lastMsgSeq", seq, "from", c.userId);
            for (String u : conv.participants.keySet()) {
                if (!u.equals(c.userId)) server.push(u, null, CommandType.CHAT_MESSAGE_REPORT_FROM_SERVER, push);
            }
        });
        server.on(CommandType.CHAT_MESSAGE_LOAD, (c, j) -> {
            Conv conv = convs.get(j.optString("convId"));
            if (!sees(conv, c.userId)) {
                server.reply(c, CommandType.CHAT_MESSAGE_LOAD, j, 1, "message", "Not a participant of this conversation");
                return;
            }
            long greater = j.optLong("seqGreater"), smaller = j.optLong("seqSmaller", Long.MAX_VALUE);
            boolean withDeleted = j.optInt("loadDeletedMessage") == 1, deletedContent = j.optInt("loadDeletedMessageContent") == 1;
            List<Msg> found = new ArrayList<>();
            for (Msg m : conv.msgs) {
                boolean gone = m.revoked || m.hiddenFor.contains(c.userId);
                if (m.seq > greater && m.seq < smaller && m.seq > conv.deletedSeq.getOrDefault(c.userId, 0L) && (!gone || withDeleted)) {
                    found.add(m);
                }
            }
            if ("DESC".equals(j.optString("sort"))) java.util.Collections.reverse(found);
            JSONArray msgs = new JSONArray();
            for (Msg m : found.subList(0, Math.min(found.size(), j.optInt("limit", found.size())))) {
                boolean gone = m.revoked || m.hiddenFor.contains(c.userId);
                msgs.put(msgJson(m, deletedContent || !gone).put("deletedStatus", gone ? 1 : 0));
            }
            server.reply(c, CommandType.CHAT_MESSAGE_LOAD, j, 0, "convId", conv.id, "msgs", msgs, "deletedStatus", 0);
        });
        server.on(CommandType.CHAT_CONVERSATION_ATTACHMENT, (c, j) -> {
            Conv conv = convs.get(j.optString("convId"));
            if (!sees(conv, c.userId)) {
                server.reply(c, CommandType.CHAT_CONVERSATION_ATTACHMENT, j, 1, "message", "Not a participant of this conversation");
                return;
            }
            JSONArray msgs = new JSONArray();
            for (int i = conv.msgs.size() - 1; i >= 0 && msgs.length() < j.optInt("limit", Integer.MAX_VALUE); i--) {
                Msg m = conv.msgs.get(i);
                if (m.type == j.optInt("msgType") && m.created < j.optLong("createdSmaller", Long.MAX_VALUE) && shown(conv, m, c.userId)) {
                    msgs.put(msgJson(m, true));
                }
            }
            server.reply(c, CommandType.CHAT_CONVERSATION_ATTACHMENT, j, 0, "convId", conv.id, "msgs", msgs, "deletedStatus", 0);
        });
        server.on(CommandType.GET_MESSAGES_INFO, (c, j) -> {
            Conv conv = convs.get(j.optString("convId"));
            if (!sees(conv, c.userId)) {
                server.reply(c, CommandType.GET_MESSAGES_INFO, j, 1, "message", "Not a participant of this conversation");
                return;
            }
            List<String> wanted = List.of(j.optString("msgIds").split(","));
            JSONArray msgs = new JSONArray();
            for (Msg m : conv.msgs) if (wanted.contains(m.id) && shown(conv, m, c.userId)) msgs.put(msgJson(m, true));
            server.reply(c, CommandType.GET_MESSAGES_INFO, j, 0, "convId", conv.id, "msgs", msgs, "deletedStatus", 0);
        });
    }

    /** The shown messages of the given ids, or null when there is none or one is not the user's own (sentByUser). */
    private List<Msg> own(Conv conv, JSONArray ids, String user, boolean sentByUser) throws Exception {
        List<Msg> found = new ArrayList<>();
        for (int i = 0; conv != null && ids != null && i < ids.length(); i++) {
            for (Msg m : conv.msgs) {
                if (m.id.equals(ids.getString(i)) && shown(conv, m, user)) {
                    if (sentByUser && !m.from.equals(user)) return null;
                    found.add(m);
                }
            }
        }
        return found.isEmpty() ? null : found;
    }

    private void edits() {
        server.on(CommandType.DELETE_MESSAGES, (c, j) -> {
            Conv conv = member(c, j);
            List<Msg> found = own(conv, j.optJSONArray("messageIds"), c.userId, false);
            if (found == null) {
                server.reply(c, CommandType.DELETE_MESSAGES, j, 1, "message", "No message to delete");
                return;
            }
            JSONArray ids = new JSONArray();
            for (Msg m : found) {
                m.hiddenFor.add(c.userId);
                ids.put(m.id);
            }
            server.reply(c, CommandType.DELETE_MESSAGES, j, 0, "convId", conv.id, "messageIds", ids);
        });
        server.on(CommandType.CHAT_REVOKE_MESSAGE, (c, j) -> {
            Conv conv = member(c, j);
            List<Msg> found = own(conv, j.optJSONArray("msgIds"), c.userId, true);
            if (found == null) {
                server.reply(c, CommandType.CHAT_REVOKE_MESSAGE, j, 1, "message", "No message of yours to revoke");
                return;
            }
            JSONArray ids = new JSONArray();
            for (Msg m : found) {
                m.revoked = true;
                ids.put(m.id);
            }
            server.reply(c, CommandType.CHAT_REVOKE_MESSAGE, j, 0, "convId", conv.id, "msgIds", ids);
            JSONObject push = LocalServer.obj("convId", conv.id, "msgIds", ids);
            for (String u : conv.participants.keySet()) server.push(u, c, CommandType.CHAT_REVOKE_MESSAGE_FROM_SERVER, push);
        });
        server.on(CommandType.CHAT_EDIT_MESSAGE, (c, j) -> {
            Conv conv = member(c, j);
            List<Msg> found = own(conv, new JSONArray().put(j.optString("msgId")), c.userId, true);
            JSONObject newContent = j.optJSONObject("newContent");
            if (found == null || newContent == null || !newContent.has("content")) {
                server.reply(c, CommandType.CHAT_EDIT_MESSAGE, j, 1, "message", "No message of yours to edit");
                return;
            }
            Msg m = found.get(0);
            m.content.put("content", newContent.getString("content")).put("text", newContent.getString("content"));
            server.reply(c, CommandType.CHAT_EDIT_MESSAGE, j, 0);
            JSONObject push = LocalServer.obj("convId", conv.id, "msgId", m.id, "newContent", newContent.toString());
            for (String u : conv.participants.keySet()) server.push(u, c, CommandType.CHAT_EDIT_MESSAGE_FROM_SERVER, push);
        });
        server.on(CommandType.CHAT_PIN_MESSAGE, (c, j) -> {
            Conv conv = member(c, j);
            boolean pin = j.optBoolean("isPin");
            List<Msg> found = own(conv, new JSONArray().put(j.optString("msgId")), c.userId, false);
            if (found == null) {
                server.reply(c, CommandType.CHAT_PIN_MESSAGE, j, 1, "isPin", pin, "message", "No such message");
                return;
            }
            conv.pinMsgId = pin ? found.get(0).id : "";
            server.reply(c, CommandType.CHAT_PIN_MESSAGE, j, 0, "isPin", pin);
            JSONObject push = LocalServer.obj("convId", conv.id, "msgId", found.get(0).id, "isPin", pin);
            for (String u : conv.participants.keySet()) server.push(u, c, CommandType.CHAT_PIN_MESSAGE_FROM_SERVER, push);
        });
    }
}

/*
 * Part of the server stand-in (see LocalServer): video rooms, their participants and tracks, and room calls.
 *
 * Room token: JWT-shaped like the access token, "header.payload.signature" in base64url; the payload
 * names the room, {"roomId":"..."}. The signature is not checked. The same roomId is the same room: it
 * is made at the first join and deleted when the last participant leaves. An undecodable token is
 * answered r=2, a payload without roomId r=7. VIDEO_ROOM_MAKE_CALL issues such a token for the call's room,
 * whose payload also names the callId: once the call has ended, a join with it is answered r=3.
 *
 * The server is the other end of every track's peer connection (an SFU): it answers each offer with SDP
 * built from that offer, one m-section per offered one with the same mid. A publisher's sections are
 * answered recvonly and the media they send is kept; a subscriber's receiving sections are answered
 * sendonly with the publisher's msid, so that the subscriber receives the publisher's tracks as one stream.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import localserver.LocalServer.Conn;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CommandType;

public class Rooms {
    final LocalServer server;
    final Map<String, Room> rooms = new HashMap<>();
    /** Server peer connections by serverPcId. */
    final Map<String, Pc> pcs = new HashMap<>();
    /** Room calls by callId, until they end. */
    final Map<String, Call> calls = new HashMap<>();
    private final Random random = new Random();
    private int next;

    static final class Room {
        final String id;
        final List<Conn> members = new ArrayList<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    static final class Track {
        String serverId;
        Conn conn;
        boolean audio, video, screen;
        /** Announced to the others: once the publisher's offer is answered. */
        boolean live;
        /** What the publisher's offer sends: {kind, streamId, trackId} per m-section. */
        final List<String[]> media = new ArrayList<>();
    }

    static final class Pc {
        String id, roomId, trackId;
        Conn conn;
        boolean publish;
        String ufrag, pwd;
        int remoteCandidates;
    }

    static final class Call {
        String id, to, roomId;
        Conn caller;
        /** The callee's connection that answered, null before the answer. */
        Conn answered;
    }

    Rooms(LocalServer server) {
        this.server = server;
        server.on(CommandType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        server.on(CommandType.VIDEO_PUBLISH_TRACK, this::publish);
        server.on(CommandType.VIDEO_ENDPOINT_SDP, this::sdp);
        server.on(CommandType.VIDEO_ENDPOINT_CANDIDATE, (c, j) -> {
            Pc pc = pcs.get(j.optString("serverPcId"));
            if (pc != null && pc.conn == c) pc.remoteCandidates++;
        });
        server.on(CommandType.VIDEO_SUBSCRIBE_TRACK, this::subscribe);
        server.on(CommandType.VIDEO_UNPUBLISH_TRACK, this::unpublish);
        server.on(CommandType.VIDEO_UNSUBSCRIBE_TRACK, this::unsubscribe);
        server.on(CommandType.VIDEO_LEFT_ROOM, this::leave);
        server.on(CommandType.VIDEO_ROOM_SEND_MSG, this::message);
        server.on(CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, this::mediaState);
        server.on(CommandType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        server.on(CommandType.VIDEO_ROOM_CALL_STATE, this::callState);
        server.on(CommandType.VIDEO_ROOM_END_CALL, (c, j) -> endCall(c, j, CommandType.VIDEO_ROOM_END_CALL));
        // Shared with one-to-one calls (Calls): it answers CHECK_EXIST_CALL and asks here about room
        // calls; CALL_INFO for a room call is answered here, any other id by its handler.
        server.calls.otherCallExists = this::hasCall;
        LocalServer.Request infoOthers = server.requests.get(CommandType.CALL_INFO);
        server.on(CommandType.CALL_INFO, (c, j) -> {
            Call call = calls.get(j.optString("callId"));
            if (call == null && infoOthers != null) {
                infoOthers.handle(c, j);
                return;
            }
            if (!result(c, CommandType.CALL_INFO, j, call != null, "The call does not exist")) return;
            JSONObject body = LocalServer.obj("callId", call.id, "info", j.optJSONObject("info"));
            if (c != call.caller) server.send(call.caller, CommandType.CALL_INFO_FROM_SERVER, body);
            else if (call.answered != null) server.send(call.answered, CommandType.CALL_INFO_FROM_SERVER, body);
            else server.push(call.to, null, CommandType.CALL_INFO_FROM_SERVER, body);
        });
        LocalServer.Request dtmfOthers = server.requests.get(CommandType.CALL_DTMF2);
        server.on(CommandType.CALL_DTMF2, (c, j) -> {
            if (!hasCall(j.optString("callId")) && dtmfOthers != null) dtmfOthers.handle(c, j);
            else result(c, CommandType.CALL_DTMF2, j, hasCall(j.optString("callId")), "The call does not exist");
        });
    }

    /** Replies r=0, or r=1 with the message; gives ok. */
    private boolean result(Conn c, CommandType code, JSONObject j, boolean ok, String message) {
        if (ok) server.reply(c, code, j, 0);
        else server.reply(c, code, j, 1, "message", message);
        return ok;
    }

    /** Whether a room call of this id is going on (for the other concerns sharing call codes). */
    boolean hasCall(String callId) {
        return calls.containsKey(callId);
    }

    // ---------------------------------------------------------------- rooms

    private void join(Conn c, JSONObject j) throws Exception {
        String roomId;
        String callId;
        try {
            String[] parts = j.optString("roomToken").split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            roomId = claims.optString("roomId");
            callId = claims.optString("callId");
        } catch (Exception e) {
            server.reply(c, CommandType.VIDEO_ENDPOINT_JOIN_ROOM, j, 2, "message", "Can not decode the room token");
            return;
        }
        if (roomId.isEmpty()) {
            server.reply(c, CommandType.VIDEO_ENDPOINT_JOIN_ROOM, j, 7, "message", "The room token names no room");
            return;
        }
        if (!callId.isEmpty() && !hasCall(callId)) {
            server.reply(c, CommandType.VIDEO_ENDPOINT_JOIN_ROOM, j, 3, "message", "The call of this room has ended");
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        JSONArray users = new JSONArray();
        Set<String> listed = new LinkedHashSet<>();
        for (Conn m : room.members) if (m != c && listed.add(m.userId)) users.put(LocalServer.obj("userId", m.userId));
        JSONArray tracks = new JSONArray();
        for (Track t : room.tracks.values()) if (t.live && t.conn != c) tracks.put(json(t));
        boolean joined = !room.members.contains(c);
        if (joined) room.members.add(c);
        server.reply(c, CommandType.VIDEO_ENDPOINT_JOIN_ROOM, j, 0, "roomId", room.id, "permissionControlRoom", true,
                "permissionPublish", true, "permissionSubscribe", true, "record", false, "users", users, "tracks", tracks);
        if (joined) toOthers(room, c, CommandType.VIDEO_ROOM_JOINED_FROM_SERVER,
                LocalServer.obj("roomId", room.id, "user", LocalServer.obj("userId", c.userId)));
    }

    /** The room of the request's roomId if the connection is in it, else null. */
    private Room member(Conn c, JSONObject j) {
        Room room = rooms.get(j.optString("roomId"));
        return room != null && room.members.contains(c) ? room : null;
    }

    private void publish(Conn c, JSONObject j) {
        Room room = member(c, j);
        if (room == null) {
            server.reply(c, CommandType.VIDEO_PUBLISH_TRACK, j, 1, "message", "You are not in the room");
            return;
        }
        Track t = new Track();
        t.serverId = "T" + ++next;
        t.conn = c;
        t.audio = j.optBoolean("audio");
        t.video = j.optBoolean("video");
        t.screen = j.optBoolean("screen");
        room.tracks.put(t.serverId, t);
        Pc pc = newPc(c, room, t, true);
        server.reply(c, CommandType.VIDEO_PUBLISH_TRACK, j, 0, "serverTrackId", t.serverId, "roomId", room.id,
                "serverPcId", pc.id);
    }

    private void subscribe(Conn c, JSONObject j) {
        Room room = member(c, j);
        Track t = room == null ? null : room.tracks.get(j.optString("subscribeTrackId"));
        if (t == null) {
            server.reply(c, CommandType.VIDEO_SUBSCRIBE_TRACK, j, 1, "message",
                    room == null ? "You are not in the room" : "The track does not exist");
            return;
        }
        Pc pc = newPc(c, room, t, false);
        server.reply(c, CommandType.VIDEO_SUBSCRIBE_TRACK, j, 0, "roomId", room.id, "serverTrackId", t.serverId,
                "serverPcId", pc.id);
    }

    private Pc newPc(Conn c, Room room, Track t, boolean publish) {
        Pc pc = new Pc();
        pc.id = "P" + ++next;
        pc.conn = c;
        pc.roomId = room.id;
        pc.trackId = t.serverId;
        pc.publish = publish;
        pc.ufrag = text(4);
        pc.pwd = text(24);
        pcs.put(pc.id, pc);
        return pc;
    }

    private void unpublish(Conn c, JSONObject j) {
        Room room = member(c, j);
        Track t = room == null ? null : room.tracks.get(j.optString("serverTrackId"));
        if (t == null || !c.userId.equals(t.conn.userId)) {
            server.reply(c, CommandType.VIDEO_UNPUBLISH_TRACK, j, 1, "message", "No such track of yours in the room");
            return;
        }
        removeTrack(room, t, true);
        server.reply(c, CommandType.VIDEO_UNPUBLISH_TRACK, j, 0);
    }

    /** Drops the track and every peer connection of it; the others hear of it if it was announced. */
    private void removeTrack(Room room, Track t, boolean announce) {
        room.tracks.remove(t.serverId);
        pcs.values().removeIf(pc -> pc.trackId.equals(t.serverId));
        if (announce && t.live) toOthers(room, t.conn, CommandType.VIDEO_TRACK_REMOVED_FROM_SERVER,
                LocalServer.obj("roomId", room.id, "track", json(t)));
    }

    private void unsubscribe(Conn c, JSONObject j) {
        Room room = member(c, j);
        String pcId = j.optString("serverPcId");
        String trackId = j.optString("serverTrackId");
        boolean removed = room != null && pcs.values().removeIf(pc -> pc.conn == c && !pc.publish
                && (pc.id.equals(pcId) || (pcId.isEmpty() && pc.trackId.equals(trackId))));
        result(c, CommandType.VIDEO_UNSUBSCRIBE_TRACK, j, removed, "The track is not subscribed");
    }

    private void leave(Conn c, JSONObject j) {
        Room room = member(c, j);
        if (room == null) {
            server.reply(c, CommandType.VIDEO_LEFT_ROOM, j, 1, "message", "You are not in the room");
            return;
        }
        List<Conn> leavers = new ArrayList<>();
        for (Conn m : room.members) if (m == c || (j.optBoolean("allMilatroClient") && m.userId.equals(c.userId))) leavers.add(m);
        server.reply(c, CommandType.VIDEO_LEFT_ROOM, j, 0, "roomId", room.id);
        leave(room, leavers, true);
    }

    /** Unless silent, the others hear of each leaver's tracks and then of the leaver. */
    private void leave(Room room, List<Conn> leavers, boolean announce) {
        room.members.removeAll(leavers);
        for (Conn leaver : leavers) {
            for (Track t : new ArrayList<>(room.tracks.values())) if (t.conn == leaver) removeTrack(room, t, announce);
            pcs.values().removeIf(pc -> pc.conn == leaver && pc.roomId.equals(room.id));
            if (announce) toOthers(room, null, CommandType.VIDEO_ROOM_LEFT_FROM_SERVER, LocalServer.obj("roomId", room.id,
                    "user", LocalServer.obj("userId", leaver.userId), "reason", "LEAVE"));
        }
        if (room.members.isEmpty()) rooms.remove(room.id);
    }

    /** Deletes the room; whoever is still in it hears ROOM_DELETED, naming the user who caused it. */
    private void delete(Room room, String byUserId) {
        rooms.remove(room.id);
        pcs.values().removeIf(pc -> pc.roomId.equals(room.id));
        toOthers(room, null, CommandType.VIDEO_ROOM_LEFT_FROM_SERVER, LocalServer.obj("roomId", room.id,
                "user", LocalServer.obj("userId", byUserId), "reason", "ROOM_DELETED"));
    }

    private void message(Conn c, JSONObject j) {
        Room room = member(c, j);
        if (!result(c, CommandType.VIDEO_ROOM_SEND_MSG, j, room != null, "You are not in the room")) return;
        toOthers(room, c, CommandType.VIDEO_ROOM_MSG_FROM_SERVER, LocalServer.obj("roomId", room.id,
                "user", LocalServer.obj("userId", c.userId), "msg", j.optJSONObject("msg")));
    }

    private void mediaState(Conn c, JSONObject j) {
        Room room = member(c, j);
        Track t = room == null ? null : room.tracks.get(j.optString("serverTrackId"));
        int type = j.optInt("mediaType");
        if (t == null || !c.userId.equals(t.conn.userId) || (type != 1 && type != 2)) {
            server.reply(c, CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, j, 1, "msg", "No such track or media type");
            return;
        }
        if (type == 1) t.audio = j.optBoolean("enable");
        else t.video = j.optBoolean("enable");
        server.reply(c, CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, j, 0, "roomId", room.id);
        toOthers(room, c, CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION, LocalServer.obj("roomId", room.id,
                "actorUserId", c.userId, "mediaType", type, "track", json(t)));
    }

    private void toOthers(Room room, Conn except, CommandType code, JSONObject body) {
        for (Conn m : room.members) if (m != except) server.send(m, code, body);
    }

    private static JSONObject json(Track t) {
        return LocalServer.obj("serverId", t.serverId, "audio", t.audio, "video", t.video, "screen", t.screen,
                "userPublish", t.conn.userId, "isPlayer", false);
    }

    // ---------------------------------------------------------------- SDP

    /**
     * Answers the offer of one of the sender's peer connections, then gives the server's one host
     * candidate. A publisher's track is announced to the others once its offer is answered.
     */
    private void sdp(Conn c, JSONObject j) throws Exception {
        Pc pc = pcs.get(j.optString("serverPcId"));
        Object raw = j.opt("data");
        JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject(String.valueOf(raw));
        if (pc == null || pc.conn != c || !"offer".equals(data.optString("type"))) return;
        Room room = rooms.get(pc.roomId);
        Track t = room.tracks.get(pc.trackId);
        List<String[]> offer = sections(data.getString("sdp"));
        List<String[]> media = new ArrayList<>();
        if (pc.publish) {
            t.media.clear();
            for (String[] s : offer) if (sends(s[2]) && s[3] != null) t.media.add(new String[]{s[0], s[3], s[4]});
        } else if (!t.media.isEmpty()) {
            media.addAll(t.media);
        } else {
            if (t.audio) media.add(new String[]{"audio", t.serverId, t.serverId + "-audio"});
            if (t.video || t.screen) media.add(new String[]{"video", t.serverId, t.serverId + "-video"});
        }
        List<String> lines = new ArrayList<>();
        StringBuilder mids = new StringBuilder();
        Set<String> streams = new LinkedHashSet<>();
        List<String> blocks = new ArrayList<>();
        for (String[] s : offer) {
            String direction = "inactive";
            String[] sent = null;
            if (pc.publish) {
                direction = sends(s[2]) ? "recvonly" : "inactive";
            } else if (s[2].equals("sendrecv") || s[2].equals("recvonly")) {
                for (String[] m : media) if (m[0].equals(s[0])) { sent = m; break; }
                if (sent != null) {
                    media.remove(sent);
                    streams.add(sent[1]);
                    direction = "sendonly";
                }
            }
            mids.append(' ').append(s[1]);
            blocks.add(s[5]);
            blocks.add("c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + pc.ufrag + "\r\na=ice-pwd:" + pc.pwd + "\r\na=setup:active\r\na=mid:"
                    + s[1] + "\r\na=" + direction + (sent == null ? "" : "\r\na=msid:" + sent[1] + " " + sent[2])
                    + "\r\na=rtcp-mux" + s[6]);
        }
        lines.add("v=0");
        lines.add("o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1");
        lines.add("s=-");
        lines.add("t=0 0");
        if (!offer.isEmpty()) lines.add("a=group:BUNDLE" + mids);
        lines.add("a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
        lines.addAll(blocks);
        String localTrackId = j.optString("localTrackId");
        server.send(c, CommandType.VIDEO_ENDPOINT_SDP_FROM_SERVER, LocalServer.obj("roomId", room.id,
                "localTrackId", localTrackId, "data", LocalServer.obj("type", "answer", "sdp", String.join("\r\n", lines) + "\r\n")));
        if (!offer.isEmpty()) server.send(c, CommandType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, LocalServer.obj("roomId", room.id,
                "localTrackId", localTrackId, "data", LocalServer.obj("sdpMid", offer.get(0)[1], "sdpMLineIndex", 0,
                        "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + server.port + " typ host generation 0 ufrag " + pc.ufrag)));
        if (pc.publish && !t.live) {
            t.live = true;
            toOthers(room, c, CommandType.VIDEO_TRACK_ADDED_FROM_SERVER, LocalServer.obj("roomId", room.id, "track", json(t)));
        }
    }

    /** Per m-section: kind, mid, direction, msid stream, msid track, the m= line, its rtpmap lines. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] s = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                s = new String[]{line.substring(2).split(" ")[0], null, "sendrecv", null, null, line, ""};
                sections.add(s);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s[1] = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s[2] = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                s[3] = ids[0];
                s[4] = ids.length > 1 ? ids[1] : ids[0];
            } else if (line.startsWith("a=rtpmap:")) {
                s[6] += "\r\n" + line;
            }
        }
        return sections;
    }

    private static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    private String text(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append((char) ('a' + random.nextInt(26)));
        return text.toString();
    }

    // ---------------------------------------------------------------- room calls

    private void makeCall(Conn c, JSONObject j) throws Exception {
        String to = j.optString("toNumber");
        if (server.connsOf(to).isEmpty()) {
            server.reply(c, CommandType.VIDEO_ROOM_MAKE_CALL, j, 1, "message", "The callee is not online");
            return;
        }
        Call call = new Call();
        call.id = "C" + ++next;
        call.to = to;
        call.caller = c;
        call.roomId = "call-" + call.id;
        calls.put(call.id, call);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(LocalServer.obj("roomId", call.roomId, "callId", call.id).toString()
                .getBytes(StandardCharsets.UTF_8)) + ".";
        server.reply(c, CommandType.VIDEO_ROOM_MAKE_CALL, j, 0, "callId", call.id, "roomId", call.roomId, "roomToken", token);
        JSONObject invite = LocalServer.obj("callId", call.id, "fromNumber", j.optString("fromNumber"), "toNumber", to,
                "video", j.optBoolean("video"), "fromAlias", alias(c.userId), "toAlias", alias(to),
                "roomId", call.roomId, "roomToken", token);
        if (j.has("custom")) invite.put("customDataFromYourServer", j.optString("custom"));
        if (j.has("encryptPhone")) invite.put("encryptPhone", j.optJSONObject("encryptPhone"));
        server.push(to, null, CommandType.VIDEO_ROOM_CALL_INVITE, invite);
    }

    private String alias(String userId) {
        JSONObject user = server.users.get(userId);
        return user == null ? userId : user.optString("displayName", userId);
    }

    /** From the callee: 180 ringing, 200 answer, 486 reject, told to the caller. 486 from the caller ends the call. */
    private void callState(Conn c, JSONObject j) {
        Call call = calls.get(j.optString("callId"));
        int code = j.optInt("code");
        if (call != null && c == call.caller && code == 486) {
            endCall(c, j, CommandType.VIDEO_ROOM_CALL_STATE);
            return;
        }
        if (call == null || c == call.caller || !c.userId.equals(call.to)) {
            server.reply(c, CommandType.VIDEO_ROOM_CALL_STATE, j, 1, "message", "The call does not exist");
            return;
        }
        if (call.answered != null && call.answered != c) {
            server.reply(c, CommandType.VIDEO_ROOM_CALL_STATE, j, 2, "message", "The call is answered on another device");
            return;
        }
        server.reply(c, CommandType.VIDEO_ROOM_CALL_STATE, j, 0);
        if (code == 200) call.answered = c;
        server.send(call.caller, CommandType.VIDEO_ROOM_CALL_STATE_FROM_SERVER,
                LocalServer.obj("callId", call.id, "code", code, "reason", j.optString("reason")));
        server.push(call.to, c, CommandType.MSG_FROM_OTHER_DEVICE, LocalServer.obj("type", "CALL2_STATE",
                "data", LocalServer.obj("callId", call.id, "code", code)));
        if (code == 486) {
            server.send(call.caller, CommandType.VIDEO_ROOM_END_CALL_FROM_SERVER,
                    LocalServer.obj("callId", call.id, "endCallCause", "486 Busy Here"));
            calls.remove(call.id);
            Room room = rooms.get(call.roomId);
            if (room != null) delete(room, c.userId);
        }
    }

    /**
     * Answered: the other party hears END_CALL_FROM_SERVER; not answered: every callee connection hears
     * the invite cancel. The ender leaves the room without a word to anyone.
     */
    private void endCall(Conn c, JSONObject j, CommandType code) {
        Call call = calls.get(j.optString("callId"));
        if (call == null || (c != call.caller && !c.userId.equals(call.to))) {
            server.reply(c, code, j, 1, "message", "The call does not exist");
            return;
        }
        if (c != call.caller && call.answered != null && call.answered != c) {
            server.reply(c, code, j, 2, "message", "The call is answered on another device");
            return;
        }
        server.reply(c, code, j, 0);
        calls.remove(call.id);
        JSONObject end = LocalServer.obj("callId", call.id, "endCallCause", "NORMAL");
        if (c != call.caller) server.send(call.caller, CommandType.VIDEO_ROOM_END_CALL_FROM_SERVER, end);
        else if (call.answered != null) server.send(call.answered, CommandType.VIDEO_ROOM_END_CALL_FROM_SERVER, end);
        else server.push(call.to, null, CommandType.VIDEO_ROOM_CALL_INVITE_CANCEL, LocalServer.obj("roomId", call.roomId, "callId", call.id));
        Room room = rooms.get(call.roomId);
        if (room != null && room.members.contains(c)) leave(room, List.of(c), false);
    }
}

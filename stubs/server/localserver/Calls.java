/*
 * Part of the server stand-in (see LocalServer): one-to-one calls: ids, signalling relay, states and ends.
 */
package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Conn;
import unnamed.CommandType;

public class Calls {
    final LocalServer server;

    /** One call between a caller connection and every connection of the callee user. */
    public static final class Call {
        public final String id;
        public final Conn caller;
        public final String callee;
        public final boolean video;
        /** The callee connection that answered, null until then. */
        public Conn answered;
        /** Callee connections told that another of their devices answered. */
        final List<Conn> answeredElsewhere = new ArrayList<>();
        public boolean onHold;
        /** Every DTMF digit sent in the call, in order. */
        public final StringBuilder digits = new StringBuilder();
        /** The last transfer target ("internal:<user>" or "external:<number>"). */
        public String transferredTo;

        Call(String id, Conn caller, String callee, boolean video) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.video = video;
        }
    }

    /** The live calls by id; a call leaves when it is stopped or rejected. */
    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Tells whether a call id that is not a one-to-one call is live elsewhere (the room calls share CHECK_EXIST_CALL). */
    public volatile Predicate<String> otherCallExists = id -> false;

    Calls(LocalServer server) {
        this.server = server;
        server.on(CommandType.CALL_START, this::start);
        server.on(CommandType.CALL_SDP_CANDIDATE, this::relaySignal);
        server.on(CommandType.CALL_STATE, this::state);
        server.on(CommandType.CALL_STOP, this::stop);
        server.on(CommandType.CALL_INFO, this::info);
        server.on(CommandType.CALL_DTMF, this::dtmf);
        server.on(CommandType.TRANSFER_CALL, this::transfer);
        server.on(CommandType.HOLD, this::hold);
        server.on(CommandType.CHECK_EXIST_CALL, (c, j) -> {
            String id = j.optString("callId");
            server.reply(c, CommandType.CHECK_EXIST_CALL, j, 0, "exist", calls.containsKey(id) || otherCallExists.test(id));
        });
    }

    /** The ICE servers given to a user's calls and login: a TURN entry with the user's credentials and a STUN entry with none. */
    static JSONArray iceServers(String userId) {
        return new JSONArray().put(LocalServer.obj("urls", "turn:127.0.0.1:3478", "username", userId,
                "credential", Integer.toHexString(userId.hashCode()))).put(LocalServer.obj("urls", "stun:127.0.0.1:3478"));
    }

    /** The callee's connections that still take part: all of them before the answer, the answering one after. */
    private List<Conn> calleeSide(Call call) {
        List<Conn> list = new ArrayList<>();
        if (call.answered != null) {
            list.add(call.answered);
            return list;
        }
        for (Conn t : server.connsOf(call.callee)) if (t != call.caller) list.add(t);
        return list;
    }

    /** The other party of a connection in the call, or null when the connection is no party (or a device left out by the answer). */
    private List<Conn> peersOf(Call call, Conn c) {
        if (c == call.caller) return calleeSide(call);
        if (calleeSide(call).contains(c)) return List.of(call.caller);
        return null;
    }

    private void start(Conn c, JSONObject j) throws Exception {
        String from = j.optString("fromNumber");
        String to = j.optString("toNumber");
        if (from.isEmpty()) {
            server.reply(c, CommandType.CALL_START, j, 4, "message", "From number not found.");
            return;
        }
        JSONObject callee = server.users.get(to);
        if (callee == null) {
            // Only the users of this server can be called: no phone network is behind the stand-in.
            server.reply(c, CommandType.CALL_START, j, 3, "message", "To type is not internal or external.");
            return;
        }
        // Unique beyond this server's life: clients keep call ids (saved stats) across servers.
        Call call = new Call(UUID.randomUUID().toString(), c, to, j.optBoolean("video"));
        calls.put(call.id, call);
        String custom = j.optString("custom");
        // App to app: no media server stands between the two, so the call is peer to peer.
        server.reply(c, CommandType.CALL_START, j, 0, "callId", call.id, "toType", "internal", "peerToPeerCall", true,
                "iceServers", iceServers(c.userId), "customDataFromYourServer", custom);
        JSONObject caller = server.users.get(c.userId);
        JSONObject push = LocalServer.obj("callId", call.id, "fromNumber", from, "toNumber", to, "fromInternal", true,
                "video", call.video, "fromAlias", caller == null ? from : caller.optString("displayName", from),
                "toAlias", callee.optString("displayName", to), "customDataFromYourServer", custom,
                "peerToPeerCall", true, "iceServers", iceServers(to));
        JSONObject encryptPhone = j.optJSONObject("encryptPhone");
        if (encryptPhone != null) push.put("encryptPhone", encryptPhone);
        for (Conn t : calleeSide(call)) server.send(t, CommandType.CALL_START_FROM_SERVER, push);
    }

    private void relaySignal(Conn c, JSONObject j) throws Exception {
        Call call = calls.get(j.optString("callId"));
        List<Conn> peers = call == null ? null : peersOf(call, c);
        if (peers == null) {
            server.reply(c, CommandType.CALL_SDP_CANDIDATE, j, 1, "message", "The call is not existence");
            return;
        }
        server.reply(c, CommandType.CALL_SDP_CANDIDATE, j, 0);
        JSONObject push = LocalServer.obj("callId", call.id, "type", j.optString("type"), "data", j.opt("data"),
                "deviceId", c.deviceId);
        for (Conn t : peers) server.send(t, CommandType.CALL_SDP_CANDIDATE_FROM_SERVER, push);
    }

    private void state(Conn c, JSONObject j) throws Exception {
        Call call = calls.get(j.optString("callId"));
        if (call == null || c == call.caller || !c.userId.equals(call.callee)) {
            server.reply(c, CommandType.CALL_STATE, j, 1, "message", "The call is not existence");
            return;
        }
        if (call.answered != null && call.answered != c) {
            server.reply(c, CommandType.CALL_STATE, j, 2, "message", "The call answered on another device");
            return;
        }
        int code = j.optInt("code");
        server.reply(c, CommandType.CALL_STATE, j, 0);
        server.send(call.caller, CommandType.CALL_STATE_FROM_SERVER, LocalServer.obj("callId", call.id, "code", code,
                "reason", j.optString("reason"), "deviceId", c.deviceId));
        JSONObject elsewhere = LocalServer.obj("type", "CALL_STATE", "data", LocalServer.obj("callId", call.id, "code", code));
        for (Conn t : calleeSide(call)) {
            if (t == c) continue;
            server.send(t, CommandType.MSG_FROM_OTHER_DEVICE, elsewhere);
            if (code == 200) call.answeredElsewhere.add(t);
        }
        if (code == 200) call.answered = c;
        if (code == 486 || code == 603) {
            // A decline ends the call: the caller, already told BUSY, releases it.
            calls.remove(call.id);
            server.send(call.caller, CommandType.CALL_STOP_FROM_SERVER, LocalServer.obj("callId", call.id,
                    "endCallCause", j.optString("reason")));
            JSONObject end = LocalServer.obj("type", "CALL_END", "data", LocalServer.obj("callId", call.id));
            for (Conn t : call.answeredElsewhere) server.send(t, CommandType.MSG_FROM_OTHER_DEVICE, end);
        }
    }

    private void stop(Conn c, JSONObject j) throws Exception {
        Call call = calls.get(j.optString("callId"));
        List<Conn> peers = call == null ? null : peersOf(call, c);
        if (peers == null) {
            int r = call != null && call.answered != null && c.userId.equals(call.callee) ? 2 : 1;
            server.reply(c, CommandType.CALL_STOP, j, r, "message",
                    r == 2 ? "The call answered on another device" : "The call is not existence");
            return;
        }
        calls.remove(call.id);
        server.reply(c, CommandType.CALL_STOP, j, 0);
        JSONObject stop = LocalServer.obj("callId", call.id, "endCallCause", j.optString("reason"));
        for (Conn t : peers) server.send(t, CommandType.CALL_STOP_FROM_SERVER, stop);
        JSONObject end = LocalServer.obj("type", "CALL_END", "data", LocalServer.obj("callId", call.id));
        for (Conn t : call.answeredElsewhere) server.send(t, CommandType.MSG_FROM_OTHER_DEVICE, end);
    }

    /** The call the request names, when the connection is a party of it and it has been answered; else replies r=1/2. */
    private Call answeredCall(Conn c, CommandType code, JSONObject j) {
        Call call = calls.get(j.optString("callId"));
        if (call == null || peersOf(call, c) == null) {
            server.reply(c, code, j, 1, "message", "The call is not existence");
            return null;
        }
        if (call.answered == null) {
            server.reply(c, code, j, 2, "message", "The call is not answered");
            return null;
        }
        return call;
    }

    private void info(Conn c, JSONObject j) throws Exception {
        Call call = calls.get(j.optString("callId"));
        List<Conn> peers = call == null ? null : peersOf(call, c);
        JSONObject info = j.optJSONObject("info");
        if (peers == null || info == null) {
            server.reply(c, CommandType.CALL_INFO, j, 1, "message",
                    peers == null ? "The call is not existence" : "The info must be an object");
            return;
        }
        server.reply(c, CommandType.CALL_INFO, j, 0);
        for (Conn t : peers) server.send(t, CommandType.CALL_INFO_FROM_SERVER, LocalServer.obj("callId", call.id, "info", info));
    }

    private void dtmf(Conn c, JSONObject j) {
        Call call = answeredCall(c, CommandType.CALL_DTMF, j);
        if (call == null) return;
        String digits = j.optString("digits");
        if (!digits.matches("[0-9*#A-Da-d]+")) {
            server.reply(c, CommandType.CALL_DTMF, j, 3, "message", "DTMF digits are 0-9, *, # and A-D");
            return;
        }
        call.digits.append(digits);
        server.reply(c, CommandType.CALL_DTMF, j, 0);
    }

    private void transfer(Conn c, JSONObject j) {
        Call call = answeredCall(c, CommandType.TRANSFER_CALL, j);
        if (call == null) return;
        JSONObject to = j.optJSONObject("to");
        String type = to == null ? "" : to.optString("type");
        String number = to == null ? "" : to.optString("number");
        boolean found = "internal".equals(type) ? server.users.containsKey(number)
                : "external".equals(type) && number.matches("\\+?[0-9]{3,15}");
        if (!found) {
            server.reply(c, CommandType.TRANSFER_CALL, j, 3, "message", "The transfer target " + number + " is not found");
            return;
        }
        call.transferredTo = type + ":" + number;
        server.reply(c, CommandType.TRANSFER_CALL, j, 0);
    }

    private void hold(Conn c, JSONObject j) {
        Call call = answeredCall(c, CommandType.HOLD, j);
        if (call == null) return;
        call.onHold = j.optBoolean("hold");
        server.reply(c, CommandType.HOLD, j, 0);
    }
}

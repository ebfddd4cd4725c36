/* Stand-in for Google's WebRTC Android library class PeerConnection, no media. */
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Negotiates as a Unified Plan connection would, but opens no socket and carries no media. The
 * SDP it writes holds one m-section per transceiver, with the kind as mid ("audio", "video",
 * "video1", ...). It reports one host candidate on 127.0.0.1 per ICE credential, and is CONNECTED
 * once both descriptions are set and one remote candidate came. Every observer call is made
 * later on the signalling thread, never inside the caller's call, and none after dispose.
 */
public class PeerConnection {
    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum BundlePolicy {
        BALANCED, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /**
     * Kept in the configuration only: the stand-in contacts no server.
     */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * One m-section. direction is what this side wants (it sends only with a sender track);
     * remoteDirection is the one the remote side last described. The mid stays null until an
     * offer or a remote offer gives it one.
     */
    static final class Transceiver {
        final String kind;
        String mid;
        String direction;
        MediaStreamTrack senderTrack;
        String senderStreamId;
        String remoteDirection;
        MediaStreamTrack remoteTrack;

        Transceiver(String kind, String direction) {
            this.kind = kind;
            this.direction = direction;
        }
    }

    /**
     * What the stand-in reads from an SDP text: per m-section the kind, mid, direction, msid,
     * ice-ufrag and the number of candidate lines.
     */
    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;
        String ufrag;
        int candidates;
    }

    private static final Random random = new Random();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Observer observer;
    /**
     * The transceivers with a mid come first, in m-section order; those still without one follow.
     */
    private final List<Transceiver> transceivers = new ArrayList<>();
    /**
     * The transceivers of the last remote offer, in its m-section order; an answer follows it.
     */
    private List<Transceiver> remoteOfferSections = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String fingerprint;
    private int sdpVersion;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private String localUfrag;
    private String localPwd;
    private String gatheredUfrag;
    private String remoteUfrag;
    private boolean remoteIceRestart;
    private int remoteCandidates;
    private long connectedAt;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        // The fingerprint is 32 random bytes in colon-separated hex, since no certificate exists;
        // the library hashes its DTLS certificate with sha-256.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        this.fingerprint = hex.toString();
    }

    /**
     * Reuses the first transceiver of the track's kind that has no sender track, else adds one.
     * Null after dispose.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (disposed) {
            return null;
        }
        // Nothing checks for a track that is already sent, so adding it again gives it a second
        // transceiver here, whereas the library refuses a track that already has a sender.
        Transceiver transceiver = null;
        for (Transceiver each : transceivers) {
            if (each.kind.equals(track.kind()) && each.senderTrack == null) {
                transceiver = each;
                break;
            }
        }
        if (transceiver == null) {
            transceiver = new Transceiver(track.kind(), "sendrecv");
            transceivers.add(transceiver);
        } else {
            transceiver.direction = direction(true, receives(transceiver.direction));
        }
        transceiver.senderTrack = track;
        transceiver.senderStreamId = streamIds == null || streamIds.isEmpty() ? null : streamIds.get(0);
        return new RtpSender(transceiver);
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        if (disposed || sender == null) {
            return false;
        }
        Transceiver transceiver = sender.transceiver;
        transceiver.senderTrack = null;
        transceiver.direction = direction(false, receives(transceiver.direction));
        return true;
    }

    /**
     * OfferToReceiveAudio/Video "true" adds a recvonly transceiver when none of that kind
     * receives; "false" stops that kind from receiving. IceRestart "true" (the last value of a
     * key counts) or the first offer makes new ICE credentials.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            return;
        }
        offerToReceive("audio", constraint(constraints, "OfferToReceiveAudio"));
        offerToReceive("video", constraint(constraints, "OfferToReceiveVideo"));
        if (localUfrag == null || "true".equalsIgnoreCase(constraint(constraints, "IceRestart"))) {
            newCredentials();
        }
        List<String> directions = new ArrayList<>();
        for (Transceiver transceiver : new ArrayList<>(transceivers)) {
            if (transceiver.mid == null) {
                assignMid(transceiver, freeMid(transceiver.kind));
            }
        }
        for (Transceiver transceiver : transceivers) {
            directions.add(transceiver.direction);
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER,
                describe(new ArrayList<>(transceivers), directions, "actpass"));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /**
     * Follows the remote offer's m-sections, in its order and with its mids; each section sends
     * only when the offer lets it receive and a track is attached, and receives only when the
     * offer sends. Constraints are ignored, as in Unified Plan.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            return;
        }
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
            String error = "CreateAnswer called in wrong state: " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        if (localUfrag == null || remoteIceRestart) {
            newCredentials();
            remoteIceRestart = false;
        }
        List<String> directions = new ArrayList<>();
        for (Transceiver transceiver : remoteOfferSections) {
            directions.add(direction(receives(transceiver.remoteDirection) && sends(transceiver.direction),
                    sends(transceiver.remoteDirection) && receives(transceiver.direction)));
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                describe(remoteOfferSections, directions, "active"));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    /**
     * The signalling state after setting a description of this type on this side (whose offer and
     * provisional answer states are given), or null when it can't be set now.
     */
    private SignalingState nextState(SessionDescription.Type type, SignalingState ownOffer, SignalingState ownPranswer,
            SignalingState otherOffer) {
        boolean answering = signalingState == otherOffer || signalingState == ownPranswer;
        switch (type) {
            case OFFER:
                return signalingState == SignalingState.STABLE || signalingState == ownOffer ? ownOffer : null;
            case PRANSWER:
                return answering ? ownPranswer : null;
            default:
                return answering ? SignalingState.STABLE : null;
        }
    }

    /**
     * A description with new ICE credentials (the first one, or after an ICE restart) starts
     * gathering: one host candidate on 127.0.0.1 for the first m-section. Gathering never
     * completes, as with continual gathering.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_LOCAL_PRANSWER,
                SignalingState.HAVE_REMOTE_OFFER);
        List<Section> sections;
        try {
            if (next == null) {
                throw new IllegalArgumentException("Called in wrong state: " + signalingState);
            }
            sections = parse(sdp.description);
        } catch (IllegalArgumentException e) {
            String error = "Failed to set local " + sdp.type + " sdp: " + e.getMessage();
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        localDescription = sdp;
        changeState(next);
        post(sdpObserver::onSetSuccess);
        if (!sections.isEmpty() && sections.get(0).ufrag != null && !sections.get(0).ufrag.equals(gatheredUfrag)) {
            gatheredUfrag = sections.get(0).ufrag;
            // The port is drawn from 49152 to 65535 and nothing listens on it; the library's
            // candidates come from sockets it has bound.
            IceCandidate candidate = new IceCandidate(sections.get(0).mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + (49152 + random.nextInt(16384)) + " typ host generation 0 ufrag " + gatheredUfrag);
            post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            post(() -> observer.onIceCandidate(candidate));
        }
        checkConnected();
    }

    /**
     * Each m-section goes to the transceiver with its mid; a section of an offer otherwise takes
     * the first transceiver of its kind that has no mid yet, else a new recvonly one. For each
     * section that now sends a track for the first time, a remote track is made and put into the
     * stream its msid names. The observer then hears onAddTrack per new track and onAddStream
     * per new stream, before the set succeeds.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_REMOTE_PRANSWER,
                SignalingState.HAVE_LOCAL_OFFER);
        List<Section> sections;
        try {
            if (next == null) {
                throw new IllegalArgumentException("Called in wrong state: " + signalingState);
            }
            sections = parse(sdp.description);
            if (sdp.type != SessionDescription.Type.OFFER) {
                for (Section section : sections) {
                    if (findByMid(section.mid) == null) {
                        throw new IllegalArgumentException("The answer has an m-section that was not offered: " + section.mid);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            String error = "Failed to set remote " + sdp.type + " sdp: " + e.getMessage();
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        List<Transceiver> matched = new ArrayList<>();
        List<Runnable> trackEvents = new ArrayList<>();
        List<MediaStream> newStreams = new ArrayList<>();
        for (Section section : sections) {
            Transceiver transceiver = match(section);
            matched.add(transceiver);
            transceiver.remoteDirection = section.direction;
            remoteCandidates += section.candidates;
            if (sends(section.direction) && transceiver.remoteTrack == null) {
                String trackId = section.trackId != null ? section.trackId : section.kind + "-" + section.mid;
                transceiver.remoteTrack = section.kind.equals("audio") ? new AudioTrack(trackId) : new VideoTrack(trackId, null);
                MediaStream[] streams = new MediaStream[0];
                if (section.streamId != null && !section.streamId.equals("-")) {
                    MediaStream stream = remoteStreams.get(section.streamId);
                    if (stream == null) {
                        stream = new MediaStream();
                        remoteStreams.put(section.streamId, stream);
                        newStreams.add(stream);
                    }
                    if (transceiver.remoteTrack instanceof AudioTrack) {
                        stream.addTrack((AudioTrack) transceiver.remoteTrack);
                    } else {
                        stream.addTrack((VideoTrack) transceiver.remoteTrack);
                    }
                    streams = new MediaStream[]{stream};
                }
                RtpReceiver receiver = new RtpReceiver();
                MediaStream[] receiverStreams = streams;
                trackEvents.add(() -> observer.onAddTrack(receiver, receiverStreams));
            }
        }
        if (!sections.isEmpty()) {
            String ufrag = sections.get(0).ufrag;
            if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null && ufrag != null && !ufrag.equals(remoteUfrag)) {
                remoteIceRestart = true;
            }
            remoteUfrag = ufrag;
        }
        if (sdp.type == SessionDescription.Type.OFFER) {
            remoteOfferSections = matched;
        }
        remoteDescription = sdp;
        changeState(next);
        for (Runnable event : trackEvents) {
            post(event);
        }
        for (MediaStream stream : newStreams) {
            post(() -> observer.onAddStream(stream));
        }
        post(sdpObserver::onSetSuccess);
        checkConnected();
    }

    /**
     * False after dispose or before a remote description is set; otherwise the candidate counts
     * towards connecting.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || remoteDescription == null) {
            return false;
        }
        // Any candidate counts, even one with malformed text or an unknown mid, where the library
        // parses it and rejects such input.
        remoteCandidates++;
        checkConnected();
        return true;
    }

    /**
     * One "inbound-rtp" entry per m-section on which the remote side sends a track. Its counters
     * grow from the moment ICE connected: audio 50 packets of 100 bytes a second, video 30 of 1000.
     */
    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        if (disposed) {
            return;
        }
        // The counters come from elapsed time, not received media: 2000 ms after connecting, audio
        // shows 100 packets and 10000 bytes, and video 60 packets and 60000 bytes.
        long millis = iceState == IceConnectionState.NEW ? 0 : System.currentTimeMillis() - connectedAt;
        // Only inbound-rtp entries are made; the library's report also holds transport,
        // candidate-pair, codec and outbound entries, among others.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (Transceiver transceiver : transceivers) {
            if (transceiver.remoteTrack == null || !sends(transceiver.remoteDirection)) {
                continue;
            }
            boolean audio = transceiver.kind.equals("audio");
            long packets = millis * (audio ? 50 : 30) / 1000;
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("kind", transceiver.kind);
            members.put("trackIdentifier", transceiver.remoteTrack.id());
            members.put("mid", transceiver.mid);
            members.put("packetsReceived", packets);
            members.put("bytesReceived", BigInteger.valueOf(packets * (audio ? 100 : 1000)));
            members.put("packetsLost", 0);
            stats.put("IT" + transceiver.mid, new RTCStats("inbound-rtp", members));
        }
        RTCStatsReport report = new RTCStatsReport(stats);
        post(() -> callback.onStatsDelivered(report));
    }

    /**
     * After this no observer or callback is called, and later calls are ignored.
     */
    public synchronized void dispose() {
        disposed = true;
    }

    private void post(Runnable callback) {
        ThreadUtils.post(() -> {
            if (!disposed) {
                callback.run();
            }
        });
    }

    private void changeState(SignalingState next) {
        if (next != signalingState) {
            signalingState = next;
            post(() -> observer.onSignalingChange(next));
        }
    }

    /**
     * An ICE restart later keeps CONNECTED, as ICE keeps the pair it already uses.
     */
    private void checkConnected() {
        if (localDescription == null || remoteDescription == null || remoteCandidates == 0
                || iceState != IceConnectionState.NEW) {
            return;
        }
        iceState = IceConnectionState.CONNECTED;
        connectedAt = System.currentTimeMillis();
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        post(() -> observer.onIceConnectionReceivingChange(true));
    }

    private void offerToReceive(String kind, String value) {
        if ("false".equalsIgnoreCase(value)) {
            for (Transceiver transceiver : transceivers) {
                if (transceiver.kind.equals(kind)) {
                    transceiver.direction = direction(sends(transceiver.direction), false);
                }
            }
        } else if ("true".equalsIgnoreCase(value)) {
            for (Transceiver transceiver : transceivers) {
                if (transceiver.kind.equals(kind) && receives(transceiver.direction)) {
                    return;
                }
            }
            transceivers.add(new Transceiver(kind, "recvonly"));
        }
    }

    private Transceiver match(Section section) {
        Transceiver transceiver = findByMid(section.mid);
        if (transceiver != null) {
            return transceiver;
        }
        for (Transceiver each : transceivers) {
            if (each.mid == null && each.kind.equals(section.kind)) {
                assignMid(each, section.mid);
                return each;
            }
        }
        transceiver = new Transceiver(section.kind, "recvonly");
        transceivers.add(transceiver);
        assignMid(transceiver, section.mid);
        return transceiver;
    }

    private Transceiver findByMid(String mid) {
        for (Transceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    /**
     * The kind, or the kind with the first free number after it ("video1").
     */
    private String freeMid(String kind) {
        String mid = kind;
        for (int n = 1; findByMid(mid) != null; n++) {
            mid = kind + n;
        }
        return mid;
    }

    /**
     * Moves the transceiver behind the last one that has a mid, so m-section order is kept.
     */
    private void assignMid(Transceiver transceiver, String mid) {
        transceiver.mid = mid;
        transceivers.remove(transceiver);
        int index = 0;
        while (index < transceivers.size() && transceivers.get(index).mid != null) {
            index++;
        }
        transceivers.add(index, transceiver);
    }

    private void newCredentials() {
        localUfrag = randomText(4);
        localPwd = randomText(24);
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    private static String constraint(MediaConstraints constraints, String key) {
        String value = null;
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    value = pair.getValue();
                }
            }
        }
        return value;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static boolean sends(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    private static boolean receives(String direction) {
        return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }

    /**
     * The SDP text for the given m-sections, each with the direction at the same index.
     */
    private String describe(List<Transceiver> sections, List<String> directions, String setup) {
        StringBuilder mids = new StringBuilder();
        Set<String> streamIds = new LinkedHashSet<>();
        for (int i = 0; i < sections.size(); i++) {
            mids.append(' ').append(sections.get(i).mid);
            if (sends(directions.get(i)) && sections.get(i).senderStreamId != null) {
                streamIds.add(sections.get(i).senderStreamId);
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add("v=0");
        lines.add("o=- " + sessionId + " " + (++sdpVersion) + " IN IP4 127.0.0.1");
        lines.add("s=-");
        lines.add("t=0 0");
        if (!sections.isEmpty()) {
            lines.add("a=group:BUNDLE" + mids);
        }
        lines.add("a=msid-semantic: WMS" + (streamIds.isEmpty() ? "" : " " + String.join(" ", streamIds)));
        for (int i = 0; i < sections.size(); i++) {
            Transceiver transceiver = sections.get(i);
            boolean audio = transceiver.kind.equals("audio");
            // One codec per section (opus on 111, VP8 on 96), where the library lists every codec
            // its factories support.
            lines.add("m=" + transceiver.kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "96"));
            lines.add("c=IN IP4 0.0.0.0");
            lines.add("a=ice-ufrag:" + localUfrag);
            lines.add("a=ice-pwd:" + localPwd);
            lines.add("a=fingerprint:sha-256 " + fingerprint);
            lines.add("a=setup:" + setup);
            lines.add("a=mid:" + transceiver.mid);
            lines.add("a=" + directions.get(i));
            if (sends(directions.get(i))) {
                String streamId = transceiver.senderStreamId != null ? transceiver.senderStreamId : "-";
                lines.add("a=msid:" + streamId + " " + transceiver.senderTrack.id());
            }
            lines.add("a=rtcp-mux");
            lines.add(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000");
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    /**
     * Accepts "\r\n" and "\n" line ends; ignores every line it does not need. Fails on text that
     * does not start with "v=0", on a kind other than audio or video, and on a section without a
     * mid.
     */
    private static List<Section> parse(String description) {
        if (description == null || !description.startsWith("v=0")) {
            throw new IllegalArgumentException("Invalid SDP line: no v=0 at the start");
        }
        List<Section> sections = new ArrayList<>();
        Section session = new Section();
        Section current = session;
        for (String raw : description.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section();
                current.kind = line.substring(2).split(" ")[0];
                if (!current.kind.equals("audio") && !current.kind.equals("video")) {
                    throw new IllegalArgumentException("Unsupported media type: " + line);
                }
                current.ufrag = session.ufrag;
                sections.add(current);
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                current.streamId = ids[0];
                current.trackId = ids.length > 1 ? ids[1] : null;
            } else if (line.startsWith("a=ice-ufrag:")) {
                current.ufrag = line.substring(12).trim();
            } else if (line.startsWith("a=candidate:")) {
                current.candidates++;
            }
        }
        for (Section section : sections) {
            if (section.mid == null) {
                throw new IllegalArgumentException("An m=" + section.kind + " section has no a=mid");
            }
        }
        return sections;
    }
}

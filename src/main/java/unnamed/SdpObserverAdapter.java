/*
 * Drives one side of a room track's SDP exchange through WebRTC callbacks. On the local side,
 * onCreateSuccess sets the created offer as the local description, and onSetSuccess marks it set
 * and sends it to the server. On the remote side, onSetSuccess only marks it set. Each callback
 * moves onto the client executor before touching the track. Whichever set finishes second releases
 * the candidates queued in pendingCandidates. Failures are only logged.
 */
package unnamed;

import com.milatro.video.MilatroVideoTrack;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SDP observer of a room track's peer connection. With local = true it applies the offer the
 * connection created and, once it is set, sends it to the server as VIDEO_ENDPOINT_SDP. With
 * local = false it observes the server's answer being set. Work is posted to the client executor.
 */
public final class SdpObserverAdapter implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;
    /**
     * The description passed to setLocalDescription, kept so sendDescription can send it once the
     * set succeeds. It stays null unless onCreateSuccess ran.
     */
    public SessionDescription description;

    public SdpObserverAdapter(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        track.client.executor.execute(() -> applyLocalDescription(sessionDescription));
    }

    @Override
    public void onSetSuccess() {
        track.client.executor.execute(this::descriptionSet);
    }

    @Override
    public void onCreateFailure(String error) {
        Logger.getLogger(SdpObserverAdapter.class.getName()).log(Level.SEVERE, "Failed to create the SDP of track {0}: {1}", new Object[]{track.getLocalId(), error});
    }

    @Override
    public void onSetFailure(String error) {
        Logger.getLogger(SdpObserverAdapter.class.getName()).log(Level.SEVERE, "Failed to set the SDP of track {0}: {1}", new Object[]{track.getLocalId(), error});
    }

    /**
     * A track released in the meantime has no peer connection and the description is dropped.
     */
    public void applyLocalDescription(SessionDescription sessionDescription) {
        PeerConnection peerConnection = track.peerConnection;
        if (peerConnection != null) {
            description = sessionDescription;
            // This same adapter observes the set, so its onSetSuccess, with local true, leads to
            // descriptionSet and the send.
            peerConnection.setLocalDescription(this, sessionDescription);
        }
    }

    /**
     * Marks the description as set; the local one is then sent. Once both are set, the remote
     * candidates that waited in the track's queue are applied in arrival order.
     */
    public void descriptionSet() {
        // Only the local side is sent, because the remote description came from the server.
        if (local) {
            track.localDescriptionSet = true;
            sendDescription();
        } else {
            track.remoteDescriptionSet = true;
        }
        // The check and the draining run under the track's lock. Unless both flags are set and the
        // peer connection still exists, candidates stay queued for the call that sets the second
        // flag.
        synchronized (track) {
            if (track.localDescriptionSet && track.remoteDescriptionSet && track.peerConnection != null) {
                IceCandidateData candidate;
                while ((candidate = track.pendingCandidates.poll()) != null) {
                    track.addIceCandidate(candidate);
                }
            }
        }
    }

    public void sendDescription() {
        JSONObject data = new JSONObject();
        try {
            // The type goes on the wire in lower case, so OFFER becomes "offer". If the JSON
            // fails, the error is logged and the packet is still sent with whatever was put.
            data.put("type", description.type.name().toLowerCase(Locale.ROOT));
            data.put("sdp", description.description);
        } catch (JSONException e) {
            Logger.getLogger(SdpObserverAdapter.class.getName()).log(Level.SEVERE, null, e);
        }
        sendToEndpoint(track, CommandType.VIDEO_ENDPOINT_SDP, data);
    }

    /**
     * Sends the data of one of the track's endpoint requests, addressed by room, local track id
     * and server peer connection id.
     */
    public static void sendToEndpoint(MilatroVideoTrack track, CommandType type, JSONObject data) {
        // Request ids come from the counter shared under ListenerRegistry.counterLock, so each
        // packet gets a number one higher than the last one issued.
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        RequestData packet = new RequestData(type);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", track.roomId);
        packet.put("localTrackId", track.getLocalId());
        packet.put("serverPcId", track.serverPcId);
        packet.put("data", data);
        RequestDispatcher dispatcher = track.client.requestDispatcher;
        // Without a dispatcher the packet is dropped without notice.
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }
}

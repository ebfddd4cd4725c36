/*
 * Connects the WebRTC peer connection callbacks of one room track to the SDK. Each handled
 * callback is moved onto the client executor before it touches the track, its listener or the
 * server. Local ICE candidates are put into JSON and sent to the media endpoint. ICE connection
 * states are reduced to connected or disconnected for the track listener. The first remote stream
 * of a subscribed track is stored on it and announced. The remaining callbacks do nothing.
 */
package com.milatro.video;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.CommandType;
import unnamed.SdpObserverAdapter;

/**
 * Observes the peer connection of one room track. Events are posted to the client executor: local
 * candidates go to the server, ICE states and the arrival of remote media go to the track's
 * listener.
 */
public final class TrackPeerObserver implements PeerConnection.Observer {
    public final MilatroVideoTrack track;

    public TrackPeerObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        // WebRTC calls the observer on its own thread. Moving the work to the executor keeps track
        // state and listener calls off that thread.
        track.client.executor.execute(() -> relayIceState(newState));
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        track.client.executor.execute(() -> sendCandidate(iceCandidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        track.client.executor.execute(() -> relayStream(mediaStream));
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
        if (mediaStreams != null && mediaStreams.length > 0) {
            // Only the first stream is used. A track that arrives without a stream is ignored.
            track.client.executor.execute(() -> relayStream(mediaStreams[0]));
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    /**
     * CONNECTED and COMPLETED report the media as connected; DISCONNECTED, FAILED and CLOSED as
     * disconnected. Other states are not reported.
     */
    public void relayIceState(PeerConnection.IceConnectionState newState) {
        MilatroVideoTrack.MediaState state;
        switch (newState) {
            case CONNECTED:
            case COMPLETED:
                state = MilatroVideoTrack.MediaState.CONNECTED;
                break;
            case DISCONNECTED:
            case FAILED:
            case CLOSED:
                state = MilatroVideoTrack.MediaState.DISCONNECTED;
                break;
            // NEW, CHECKING and any other state give no callback. For example, a move from
            // DISCONNECTED to CHECKING leaves DISCONNECTED as the last state the listener heard.
            default:
                return;
        }
        if (track.listener != null) {
            track.listener.onMediaStateChange(state);
        }
    }

    /**
     * The first remote stream of a subscribed track becomes its media stream; later ones (the same
     * stream announced again by onAddStream) are ignored.
     */
    public void relayStream(MediaStream mediaStream) {
        // A local track publishes media and never takes a remote stream. The null check makes a
        // stream that is announced twice reach the listener only once.
        if (track.local || track.mediaStream != null) {
            return;
        }
        track.mediaStream = mediaStream;
        if (track.listener != null) {
            track.listener.onMediaAvailable();
        }
    }

    /**
     * Sends one local candidate as VIDEO_ENDPOINT_CANDIDATE, addressed by room, local track id and
     * server peer connection id.
     */
    public void sendCandidate(IceCandidate iceCandidate) {
        JSONObject data = new JSONObject();
        try {
            // The keys are the media id, the m-line index and the candidate line.
            data.put("sdpMid", iceCandidate.sdpMid);
            data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            data.put("candidate", iceCandidate.sdp);
        } catch (JSONException e) {
            // A failed put is only logged, and whatever had already been put is still sent below.
            Logger.getLogger(TrackPeerObserver.class.getName()).log(Level.SEVERE, null, e);
        }
        SdpObserverAdapter.sendToEndpoint(track, CommandType.VIDEO_ENDPOINT_CANDIDATE, data);
    }
}

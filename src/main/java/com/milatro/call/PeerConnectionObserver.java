/*
 * Bridges one call's WebRTC peer connection to its CallSession.Listener. Added streams, new ICE
 * candidates and ICE connection changes are each handed to the client's executor, which then looks
 * up call.mediaSession and its listener and passes the event on. ICE connection states become
 * integer codes for the listener, and reaching CONNECTED also marks the session connected and
 * empties the client's queue of pending candidates for this call. Track, data-channel,
 * candidate-removal, gathering, receiving, stream-removal, renegotiation and signalling callbacks
 * are left empty.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.IceCandidateData;

/**
 * Forwards WebRTC peer-connection events into the call. The work that touches call state is posted
 * to the client's executor rather than run on the WebRTC callback thread.
 */
public final class PeerConnectionObserver implements PeerConnection.Observer {
    /**
     * The call whose client executor, media session and pending-candidate key every forwarded
     * event uses.
     */
    public final MilatroCall call;

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
    }

    @Override
    public final void onAddStream(final MediaStream mediaStream) {
        // The stream is captured here, but the session and listener are only looked up when the
        // task runs, in relayStream.
        this.call.client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                PeerConnectionObserver.this.relayStream(mediaStream);
            }
        });
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        // Same hand-off as onAddStream: relayCandidate reads the session only when the task runs.
        this.call.client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                PeerConnectionObserver.this.relayCandidate(iceCandidate);
            }
        });
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        // The client is captured now; its pendingCandidates map is read later inside the task.
        final MilatroClient milatroClient = this.call.client;
        milatroClient.executor.execute(new Runnable() {
            @Override
            public final void run() {
                CallSession callSession = PeerConnectionObserver.this.call.mediaSession;
                // With no media session or listener, the state change is dropped, including the
                // connected flag and the queue clearing.
                if (callSession != null && callSession.listener != null) {
                    // Code 1 is the default for NEW and any other unlisted state; the rest run 2
                    // to 7 from CHECKING to CLOSED, so DISCONNECTED becomes 6.
                    int iceState = 1;
                    if (newState == PeerConnection.IceConnectionState.CHECKING) {
                        iceState = 2;
                    } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        iceState = 3;
                    } else if (newState == PeerConnection.IceConnectionState.COMPLETED) {
                        iceState = 4;
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        iceState = 5;
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        iceState = 6;
                    } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                        iceState = 7;
                    }
                    // Only CONNECTED sets connected and clears the queue. COMPLETED does not.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        callSession.connected = true;
                        // The key is the call id followed directly by keySuffix, e.g. "c1" +
                        // "d2" gives "c1d2". It has to match the key pendingCandidates entries were
                        // stored under, or nothing is cleared.
                        String key = PeerConnectionObserver.this.call.getCallId() + PeerConnectionObserver.this.call.keySuffix;
                        LinkedBlockingQueue candidateQueue = milatroClient.pendingCandidates.get(key);
                        if (candidateQueue != null) {
                            candidateQueue.clear();
                        }
                    }
                    // The listener is told after the connected flag and queue are updated, so it
                    // sees the session already marked connected.
                    CallSession.Listener listener = callSession.listener;
                    listener.onConnectionStateChanged(iceState);
                }
            }
        });
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public PeerConnectionObserver(MilatroCall milatroCall) {
        this.call = milatroCall;
    }

    /**
     * Runs on the client executor; with no media session or listener at that moment, the stream is
     * dropped.
     */
    public final void relayStream(MediaStream mediaStream) {
        CallSession callSession = this.call.mediaSession;
        CallSession.Listener eventListener;
        if (callSession != null && (eventListener = callSession.listener) != null) {
            eventListener.onAddStream(mediaStream);
        }
    }

    /**
     * Copies the candidate's mid, line index and sdp text into an IceCandidateData; with no
     * session or listener, the candidate is dropped.
     */
    public final void relayCandidate(IceCandidate iceCandidate) {
        CallSession callSession = this.call.mediaSession;
        CallSession.Listener eventListener;
        if (callSession != null && (eventListener = callSession.listener) != null) {
            eventListener.onIceCandidate(new IceCandidateData(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp));
        }
    }
}

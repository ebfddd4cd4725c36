/*
 * Reacts to a session description being set on the peer connection. On success it moves to the
 * client's executor; a local description is reported to the session listener with a numeric type
 * and marks candidates pending, while a remote one marks media ready. Whichever of the two comes
 * second, with call status 200 or 1000, drains ICE candidates queued on the client into the
 * session. After a remote description with sendOffer true it creates an answer; the create and
 * failure callbacks do nothing.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintUtils;
import unnamed.SessionDescriptionData;
import unnamed.StringPair;

public final class SdpSetObserver implements SdpObserver {
    public final boolean isLocalDescription;
    public final boolean sendOffer;
    public final MilatroCall call;

    /**
     * isLocalDescription picks the branch in onDescriptionSet; sendOffer is read only for remote
     * descriptions.
     */
    public SdpSetObserver(boolean isLocalDescription, boolean sendOffer, MilatroCall call) {
        this.isLocalDescription = isLocalDescription;
        this.sendOffer = sendOffer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        //sdp created
    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetSuccess() {
        // Work moves to the client's executor instead of running on the WebRTC callback thread.
        MilatroClient client = call.client;
        client.executor.execute(() -> onDescriptionSet(client));
    }

    @Override
    public void onSetFailure(String error) {

    }

    /**
     * A call with no media session does nothing, skipping both the candidate drain and the answer.
     */
    public void onDescriptionSet(MilatroClient client) {
        CallSession session = call.mediaSession;
        if (session == null) {
            return;
        }
        if (isLocalDescription) {
            SessionDescription localDesc = session.localDescription;
            if (session.listener != null) {
                // Maps OFFER to 1, PRANSWER to 2 and ANSWER to 3, unlike the 0 to 2 codes
                // setRemoteDescription accepts.
                int sdpType = 1;
                if (localDesc.type == SessionDescription.Type.PRANSWER) {
                    sdpType = 2;
                } else if (localDesc.type == SessionDescription.Type.ANSWER) {
                    sdpType = 3;
                }
                session.listener.onLocalDescription(new SessionDescriptionData(sdpType, localDesc.description));
            }
            call.hasPendingCandidates = true;
            if (call.mediaReady && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                // Queued candidates are keyed by call id plus keySuffix.
                String key = call.getCallId() + call.keySuffix;
                LinkedBlockingQueue<StringPair> candidateQueue = client.pendingCandidates.get(key);
                if (candidateQueue != null) {
                    // Polls until empty; an entry whose JSON fails to parse is logged and dropped,
                    // and the emptied queue stays in the map.
                    while (!candidateQueue.isEmpty()) {
                        StringPair stringPair = candidateQueue.poll();
                        if (stringPair != null) {
                            try {
                                session.addIceCandidate(new JSONObject(stringPair.value));
                            } catch (JSONException ex) {
                                Logger.getLogger(SdpSetObserver.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }
        } else {
            call.mediaReady = true;
            if (call.hasPendingCandidates && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                String key = call.getCallId() + call.keySuffix;
                LinkedBlockingQueue<StringPair> candidateQueue = client.pendingCandidates.get(key);
                if (candidateQueue != null) {
                    while (!candidateQueue.isEmpty()) {
                        StringPair stringPair = candidateQueue.poll();
                        if (stringPair != null) {
                            try {
                                session.addIceCandidate(new JSONObject(stringPair.value));
                            } catch (JSONException ex) {
                                Logger.getLogger(SdpSetObserver.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }
        }

        // Only a remote offer reaches here; the answer requests remote video only for video calls.
        if (!isLocalDescription && sendOffer) {
            MediaConstraints constraints = new MediaConstraints();
            MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
            if (call.isVideoCall()) {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
            } else {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
            }
            LocalSdpObserver localSdpObserver = new LocalSdpObserver(false, call);
            session.createAnswer(localSdpObserver, constraints);
        }
    }
}

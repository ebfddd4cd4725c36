/*
 * Watches a call for stalled incoming media and restarts ICE when the stall persists. Each timer
 * run asks the call for stats, and the callback compares received bytes with the last sample
 * stored on the call, counting consecutive stalls in call.stalledChecks. Past the limit it marks
 * the session's media as not ready and has the peer connection create a new offer with an
 * IceRestart constraint.
 */
package com.milatro.call;

import java.util.TimerTask;

import org.webrtc.MediaConstraints;

import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintUtils;

public final class IceRestartTask extends TimerTask {
    public final MilatroCall call;

    public IceRestartTask(MilatroCall milatroCall) {
        this.call = milatroCall;
    }

    /**
     * lastBytesReceived holds the byte count from the previous check. Going from 5000 to 5000
     * gives a delta of 0, which counts as a stall.
     */
    public final void checkIceRestart(MilatroCall.MilatroCallStats milatroCallStats) {
        long bytesReceived = milatroCallStats.callBytesReceived;
        long receivedDelta = bytesReceived - call.lastBytesReceived;
        call.lastBytesReceived = bytesReceived;
        // Received data, a disconnected client or a call on hold each reset the stall count, so
        // only unbroken stalls while connected and active add up.
        if (receivedDelta > 0 || !call.client.isConnected() || this.call.onHold) {
            this.call.stalledChecks = 0;
            return;
        }
        // No new data received: restart ICE after more than 8 consecutive stalled checks
        int retries = call.stalledChecks + 1;
        call.stalledChecks = retries;
        // From a count of 8 the next stall gives 9, which passes this check; the count is then
        // reset, so the following restart needs another nine stalls.
        if (retries > 8) {
            call.stalledChecks = 0;
            CallSession callSession = call.mediaSession;
            if (callSession != null) {
                // Offer constraints are built once per session, always receiving audio and
                // receiving video only for video calls.
                if (callSession.sdpConstraints == null) {
                    MediaConstraints mediaConstraints = new MediaConstraints();
                    callSession.sdpConstraints = mediaConstraints;
                    MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "true", mediaConstraints.mandatory);
                    if (callSession.call.isVideoCall()) {
                        MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "true", callSession.sdpConstraints.mandatory);
                    } else {
                        MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "false", callSession.sdpConstraints.mandatory);
                    }
                }
                MediaConstraintUtils.addConstraint("IceRestart", "true", callSession.sdpConstraints.mandatory);
                MilatroCall sessionCall = callSession.call;
                sessionCall.mediaReady = false;
                sessionCall.hasPendingCandidates = false;
                LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, sessionCall);
                callSession.peerConnection.createOffer(localSdpObserver, callSession.sdpConstraints);
            }
        }
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        this.call.getStats(this::checkIceRestart);
    }
}

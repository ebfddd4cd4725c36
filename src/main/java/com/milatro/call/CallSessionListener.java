/*
 * Turns media-session events for one call into signalling and call-state updates. Local session
 * descriptions and ICE candidates are each wrapped as a CALL_SDP_CANDIDATE request carrying the
 * call id, a fresh request id and a "type" of "sdp" or "candidate", then queued on the client's
 * request dispatcher. ICE state changes and an added remote stream are applied to the owning
 * MilatroCall and reported to its callListener when one is set. Every callback reaches the call
 * through owner.call.
 */
package com.milatro.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import unnamed.IceCandidateData;
import unnamed.MakeCallHandler;
import unnamed.RequestData;
import unnamed.CommandType;
import unnamed.SessionDescriptionData;
import unnamed.ListenerRegistry;

public final class CallSessionListener implements CallSession.Listener {

    /**
     * The StartCallListener whose call every event is applied to, set once in the constructor.
     */
    public final StartCallListener owner;

    @Override
    public final void onLocalDescription(SessionDescriptionData sdpData) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdp", sdpData.sdp);
            // A code outside 1, 2 and 3 adds no "type" key, so the payload then carries only the
            // sdp text.
            int sdpType = sdpData.type;
            if (sdpType == 1) {
                jsonObject.put("type", "offer");
            } else if (sdpType == 3) {
                jsonObject.put("type", "answer");
            } else if (sdpType == 2) {
                jsonObject.put("type", "pranswer");
            }
            RequestData requestData = new RequestData(CommandType.CALL_SDP_CANDIDATE);
            requestData.put("callId", this.owner.call.callId);
            requestData.put("data", jsonObject);
            // lastRequestId is shared by all senders. It is pre-incremented under counterLock so
            // concurrent requests get distinct ids: a counter at 41 yields id 42.
            synchronized (ListenerRegistry.counterLock) {
                requestData.put("requestId", Integer.valueOf(++ListenerRegistry.lastRequestId));
            }
            requestData.put("type", "sdp");
            this.owner.call.client.requestDispatcher.enqueue(requestData);
        } catch (JSONException e) {
            Logger.getLogger(MakeCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void onIceCandidate(IceCandidateData candidateData) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdpMid", candidateData.sdpMid);
            jsonObject.put("sdpMLineIndex", candidateData.sdpMLineIndex);
            jsonObject.put("candidate", candidateData.sdp);
            RequestData requestData = new RequestData(CommandType.CALL_SDP_CANDIDATE);
            requestData.put("callId", this.owner.call.callId);
            synchronized (ListenerRegistry.counterLock) {
                requestData.put("requestId", Integer.valueOf(++ListenerRegistry.lastRequestId));
            }
            requestData.put("type", "candidate");
            requestData.put("data", jsonObject);
            this.owner.call.client.requestDispatcher.enqueue(requestData);
        } catch (JSONException e) {
            Logger.getLogger(MakeCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void onConnectionStateChanged(int iceState) {
        MilatroCall.MilatroCallListener milatroCallListener;
        // 3 is the code PeerConnectionObserver sends for ICE CONNECTED and 6 the one for
        // DISCONNECTED; every other code changes nothing here.
        if (iceState == 3) {
            MilatroCall milatroCall = this.owner.call;
            // Only a status of 200 is moved to 1000 on connection; any other status is kept, so a
            // repeated CONNECTED does not change it again.
            if (milatroCall.callStatus == 200) {
                milatroCall.callStatus = 1000;
            }
            MilatroCall.MilatroCallListener callListener = milatroCall.callListener;
            if (callListener != null) {
                callListener.onMediaStateChange(milatroCall, MilatroCall.MediaState.CONNECTED);
            }
        }
        if (iceState == 6 && (milatroCallListener = this.owner.call.callListener) != null) {
            milatroCallListener.onMediaStateChange(this.owner.call, MilatroCall.MediaState.DISCONNECTED);
        }
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        MilatroCall milatroCall = this.owner.call;
        milatroCall.remoteStream = mediaStream;
        MilatroCall.MilatroCallListener milatroCallListener = milatroCall.callListener;
        if (milatroCallListener != null) {
            milatroCallListener.onRemoteStream(milatroCall);
        }
        // The call's mute flag is reapplied to the media session once remote media arrives, after
        // the listener has been told.
        milatroCall.mediaSession.setMicMuted(milatroCall.isMute());
    }

    public CallSessionListener(StartCallListener startCallListener) {
        this.owner = startCallListener;
    }
}

package unnamed;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Takes a newly created local SDP and applies it through call.mediaSession. Creation and set
 * failures are ignored.
 */
public final class LocalSdpObserver implements SdpObserver {
    public final boolean isOffer;
    public final MilatroCall call;

    public LocalSdpObserver(boolean isOffer, MilatroCall call) {
        this.isOffer = isOffer;
        this.call = call;
    }
    @Override
    public final void onCreateSuccess(SessionDescription description) {
      // The description is applied on call.client.executor, not on the WebRTC callback thread.
      call.client.executor.execute(
              () -> {
                  applyLocalDescription(description);
              });

    }

    @Override
    public final void onSetSuccess() {
        // No implementation needed
    }

    @Override
    public final void onCreateFailure(String error) {
        // Default empty implementation
    }

    @Override
    public final void onSetFailure(String error) {
        // Default empty implementation
    }

    public final void applyLocalDescription(SessionDescription description){
        com.milatro.call.CallSession session;
        // If call.mediaSession is null, the description is dropped without error.
        if ((session = call.mediaSession) != null) {
            session.localDescription = description;
            com.milatro.call.SdpSetObserver sdpObserver = new com.milatro.call.SdpSetObserver(true, isOffer, call);
            session.peerConnection.setLocalDescription(sdpObserver, description);

        }

    }

}

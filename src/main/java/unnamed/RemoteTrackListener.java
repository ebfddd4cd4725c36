/*
 * Relays a remote video track's media events to the call's MilatroCallListener. onMediaAvailable
 * reports the track, then either makes it the call's main remote track or reports it as an extra
 * video track. Which one depends on whether it is a screen track and whether call.remoteVideoTrack
 * is already set. onMediaStateChange maps the track state to the call's state.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public final class RemoteTrackListener implements MilatroVideoTrack.Listener {

    public final MilatroCall2.MilatroCallListener listener;
    public final MilatroCall2 call;
    public final MilatroVideoTrack track;

    public RemoteTrackListener(MilatroCall2.MilatroCallListener listener, MilatroCall2 call, MilatroVideoTrack track) {
        this.listener = listener;
        this.call = call;
        this.track = track;
    }

    @Override
    public void onMediaAvailable() {
        if (listener != null) {
            listener.onRemoteTrackAdded(call, track);
        }

        // onRemoteTrackAdded fires for every track. Only the first non-screen track becomes
        // call.remoteVideoTrack and triggers onRemoteStream. Screen tracks, and any track arriving
        // after call.remoteVideoTrack is set, go to onVideoTrackAdded.
        if (call.remoteVideoTrack == null) {
            // A screen track never fills call.remoteVideoTrack, so a later camera track can still
            // take that place.
            if(track.isScreenCapture()){
                if (listener != null) {
                    listener.onVideoTrackAdded(track);
                }
            }else{
                call.remoteVideoTrack = track;
                if (listener != null) {
                    listener.onRemoteStream(call);
                }
            }
        } else {
            if (listener != null) {
                listener.onVideoTrackAdded(track);
            }
        }
    }

    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        if (listener != null) {
            // Only CONNECTED maps to CONNECTED; every other track state is reported as
            // DISCONNECTED.
            MilatroCall2.MediaState mediaState = state == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED;
            listener.onMediaStateChange(call, mediaState);
        }
    }
}

/*
 * Turns a publish result into call events. On success it reports localVideoTrack as read when the
 * reply arrives. Any error becomes onError with code -1 and a fixed text, and the MilatroError
 * itself is not passed on.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Result of publishing the local track of a MilatroCall2 into its room.
 */
public final class LocalTrackPublishListener extends StatusListener {
    public final MilatroCall2 call;

    public LocalTrackPublishListener(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void onSuccess() {
        if (this.call.callListener != null) {
            this.call.callListener.onLocalTrackAdded(this.call, this.call.localVideoTrack);
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (this.call.callListener != null) {
            this.call.callListener.onError(this.call, -1, "Can not publish the local video track");
        }
    }
}

package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import unnamed.ListenerRegistry;

/**
 * screenVideoTrack is set only after the publish succeeds. The capture is stored in
 * ListenerRegistry.screenCaptures under the track's local id. Callbacks run in order:
 * onLocalTrackAdded, then onVideoTrackAdded, then the caller's listener. Errors are passed on as a
 * new MilatroError with the same code and message.
 */
public final class ScreenPublishListener extends StatusListener {
    public final MilatroVideoTrack track;
    public final ScreenPublishTask task;

    public void onSuccess() {
        this.task.call.screenVideoTrack = this.track;
        ListenerRegistry.screenCaptures.put(this.track.getLocalId(), this.task.capture);
        MilatroCall2 call = this.task.call;
        if (call.callListener != null) {
            call.callListener.onLocalTrackAdded(call, call.screenVideoTrack);
        }

        if (call.callListener != null) {
            call.callListener.onVideoTrackAdded(call.screenVideoTrack);
        }

        if (this.task.listener != null) {
            this.task.listener.onSuccess();
        }

    }

    public void onError(MilatroError error) {
        if (this.task.listener != null) {
            this.task.listener.onError(new MilatroError(error.getCode(), error.getMessage()));
        }

    }

    public ScreenPublishListener(ScreenPublishTask task, MilatroVideoTrack track) {
        this.task = task;
        this.track = track;
    }
}

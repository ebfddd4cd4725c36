/*
 * Runs on the client executor to publish a screen-capture track into the call's room. When the
 * capture has no track, the caller's listener gets an error. Otherwise the track is published with
 * a ScreenPublishListener, which stores it on the call only after the publish succeeds.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;

import unnamed.ErrorNotifier;

public final class ScreenPublishTask implements Runnable {
    public final MilatroScreenCapture capture;
    public final StatusListener listener;
    public final MilatroCall2 call;

    public void run() {
        MilatroVideoTrack track = this.capture.track;
        if (track == null) {
            if (this.listener != null) {
                ErrorNotifier.notifyError(-1, "Can not get the video track from the screen capture", this.listener);
            }
        } else {
            // call.room is read when this task runs, not when it was queued.
            this.call.room.publish(track, new ScreenPublishListener(this, track));
        }

    }

    public ScreenPublishTask(MilatroCall2 call, MilatroScreenCapture capture, StatusListener listener) {
        this.call = call;
        this.capture = capture;
        this.listener = listener;
    }
}

/*
 * Chains two asynchronous steps: getting the recreated screen track, then publishing it to the
 * room. The call and the screen capture registry are pointed at the new track and capture only
 * after the publish succeeds. A failed publish leaves both unchanged and reports error -1 to the
 * call listener, if one was given.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import unnamed.ListenerRegistry;

/**
 * Publishes a call's screen track again once its capture has been recreated after the room was
 * rejoined. On success the track becomes the call's screen track and the capture is kept under
 * its id again.
 */
public final class RemoteTrackPublishListener extends CallbackListener<MilatroVideoTrack> {
    public final MilatroCall2 call;
    public final MilatroRoom room;
    public final MilatroScreenCapture capture;
    public final String captureId;
    public final MilatroCall2.MilatroCallListener listener;

    public RemoteTrackPublishListener(MilatroCall2 call, MilatroRoom room, MilatroScreenCapture capture, String captureId, MilatroCall2.MilatroCallListener listener) {
        this.call = call;
        this.room = room;
        this.capture = capture;
        this.captureId = captureId;
        this.listener = listener;
    }

    /**
     * Only the success of creating the track is handled here. onError keeps the behaviour
     * inherited from CallbackListener.
     */
    @Override
    public void onSuccess(final MilatroVideoTrack track) {
        room.publish(track, new StatusListener() {
            @Override
            public void onSuccess() {
                // This line and the registry entry below run only after the server accepts the
                // track.
                call.screenVideoTrack = track;
                ListenerRegistry.screenCaptures.put(captureId, capture);
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(call, -1, "Can not publish the screen video track");
                }
            }
        });
    }
}

/*
 * Forwards the outcome of a WebRTC camera switch to a StatusListener: success on completion, or -1
 * with the error description via ErrorNotifier on failure; with a null listener both outcomes are
 * dropped.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.ErrorNotifier;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {

    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The isFrontCamera flag is not passed on, so the listener only learns that the switch
     * succeeded.
     */
    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        if (listener != null) {
            ErrorNotifier.notifyError(-1, errorDescription, listener);
        }
    }
}

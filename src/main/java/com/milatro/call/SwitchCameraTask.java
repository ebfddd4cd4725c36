/*
 * Switches the capturer to the rear camera name when useRearCamera is set, otherwise to the front
 * one, reporting through a SwitchCameraListener. It does nothing without a media session or
 * capturer, and it does not change useRearCamera.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.CameraSwitchCallback;

public final class SwitchCameraTask implements Runnable {

    public final StatusListener listener;
    public final MilatroCall call;

    public SwitchCameraTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        if(null != call.mediaSession) {
            SwitchCameraListener switchListener = new SwitchCameraListener(SwitchCameraTask.this);
            String cameraName = null;

            if(call.useRearCamera) {
                cameraName = call.rearCameraName;
            } else {
                cameraName = call.frontCameraName;
            }
            // The capturer is a static CallSession field, shared by every call.
            if(null != CallSession.videoCapturer) {
                CallSession.videoCapturer.switchCamera(new CameraSwitchCallback(switchListener), cameraName);
            }
        }
    }
}

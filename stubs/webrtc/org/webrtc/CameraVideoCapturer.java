/* Stand-in for Google's WebRTC Android library interface CameraVideoCapturer, no media. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Declares none of the library's camera event callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}

/* Stand-in for Google's WebRTC Android library class CameraCapturer, no media. */
package org.webrtc;

/**
 * The stand-in camera device list, shared by both enumerators: "0" faces back, "1" faces front.
 * No camera service is read.
 */
final class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    static final String FRONT = "1";
    static final String BACK = "0";

    private String cameraName;

    private CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    static String[] deviceNames() {
        return new String[]{BACK, FRONT};
    }

    static boolean isKnown(String deviceName) {
        return FRONT.equals(deviceName) || BACK.equals(deviceName);
    }

    /**
     * Null for a name that is not in the device list.
     */
    static CameraVideoCapturer create(String deviceName) {
        return isKnown(deviceName) ? new CameraCapturer(deviceName) : null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!isKnown(cameraName)) {
            ThreadUtils.post(() -> switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName));
            return;
        }
        if (!capturing) {
            ThreadUtils.post(() -> switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running."));
            return;
        }
        // Only the name changes and the same frame loop keeps running, whereas the library closes
        // and reopens the camera on a switch.
        this.cameraName = cameraName;
        boolean front = FRONT.equals(cameraName);
        ThreadUtils.post(() -> switchEventsHandler.onCameraSwitchDone(front));
    }
}

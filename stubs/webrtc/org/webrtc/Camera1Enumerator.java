/* Stand-in for Google's WebRTC Android library class Camera1Enumerator, no media. */
package org.webrtc;

/**
 * Lists the stand-in devices "0" (back) and "1" (front).
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return CameraCapturer.BACK.equals(deviceName);
    }

    /**
     * Null for an unknown name, and eventsHandler goes unused; the library returns a capturer for
     * any name.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.create(deviceName);
    }
}

/* Stand-in for Google's WebRTC Android library interface CameraEnumerator, no media. */
package org.webrtc;

/**
 * Lacks the library's getSupportedFormats.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

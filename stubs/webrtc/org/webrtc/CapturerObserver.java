/* Stand-in for Google's WebRTC Android library interface CapturerObserver, no media. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}

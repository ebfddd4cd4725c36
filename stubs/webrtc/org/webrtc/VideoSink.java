/* Stand-in for Google's WebRTC Android library interface VideoSink, no media. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}

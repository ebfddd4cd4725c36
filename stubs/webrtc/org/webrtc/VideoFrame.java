/* Stand-in for Google's WebRTC Android library class VideoFrame, no media. */
package org.webrtc;

/**
 * A frame with a size and no pixels, never rotated.
 */
public class VideoFrame {
    private final int width;
    private final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}

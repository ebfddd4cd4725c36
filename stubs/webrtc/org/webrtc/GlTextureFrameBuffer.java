/* Stand-in for Google's WebRTC Android library class GlTextureFrameBuffer, no media. */
package org.webrtc;

/**
 * Allocates nothing: both ids are 0, GL's default framebuffer and no texture.
 */
public class GlTextureFrameBuffer {
    public GlTextureFrameBuffer(int pixelFormat) {
    }

    public void setSize(int width, int height) {
    }

    public int getFrameBufferId() {
        return 0;
    }

    public int getTextureId() {
        return 0;
    }

    public void release() {
    }
}

/* Stand-in for Google's WebRTC Android library class GlRectDrawer, no media. */
package org.webrtc;

/**
 * Compiles no shader.
 */
public class GlRectDrawer {
    public GlRectDrawer() {
    }

    public void release() {
    }
}

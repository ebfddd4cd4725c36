/* Stand-in for Google's WebRTC Android library class SurfaceTextureHelper, no media. */
package org.webrtc;

/**
 * Holds no texture and starts no thread.
 */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}

/* Stand-in for Google's WebRTC Android library class GlUtil, no media. */
package org.webrtc;

/**
 * The library's checkNoGLES2Error throws when glGetError reports an error.
 */
public class GlUtil {
    private GlUtil() {
    }

    /**
     * Nothing is drawn through GL here, so there is never an error to report.
     */
    public static void checkNoGLES2Error(String msg) {
    }
}

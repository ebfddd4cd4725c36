/* Stand-in for Google's WebRTC Android library class AudioSource, no media. */
package org.webrtc;

/**
 * The library's dispose releases the native source; this one holds nothing to release.
 */
public class AudioSource {
    AudioSource() {
    }

    /**
     * Does nothing: sources are shared through static fields, and disposing one must not break
     * a track or connection that still uses it.
     */
    public void dispose() {
    }
}

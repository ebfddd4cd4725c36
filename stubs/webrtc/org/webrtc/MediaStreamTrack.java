/* Stand-in for Google's WebRTC Android library class MediaStreamTrack, no media. */
package org.webrtc;

/**
 * Lacks the library's enabled(), state() and dispose().
 */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    /**
     * "audio" or "video".
     */
    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        this.enabled = enable;
        return true;
    }
}

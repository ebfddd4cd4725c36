/* Stand-in for Google's WebRTC Android library class AudioTrack, no media. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}

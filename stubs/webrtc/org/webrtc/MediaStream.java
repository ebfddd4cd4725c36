/* Stand-in for Google's WebRTC Android library class MediaStream, no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no id() or removeTrack, both of which the library's stream offers.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream() {
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /**
     * Does nothing: the tracks may still be sent or shown elsewhere.
     */
    public void dispose() {
    }
}

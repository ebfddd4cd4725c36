/* Stand-in for Google's WebRTC Android library class VideoTrack, no media. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    /**
     * A local track registers with its source, which hands it the captured frames. A remote
     * track has no source and so gets no frames.
     */
    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        if (source != null) {
            source.tracks.add(this);
        }
    }

    /**
     * A null sink is accepted here, unlike the library, which throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    /**
     * A disabled track passes no frames on.
     */
    void deliver(VideoFrame frame) {
        if (!enabled) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}

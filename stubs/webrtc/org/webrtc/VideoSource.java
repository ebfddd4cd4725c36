/* Stand-in for Google's WebRTC Android library class VideoSource, no media. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    /**
     * Hands each captured frame to the tracks made from this source, and so to their sinks.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Does nothing: sources are shared through static fields, and disposing one must not break
     * a track that still uses it.
     */
    public void dispose() {
    }
}

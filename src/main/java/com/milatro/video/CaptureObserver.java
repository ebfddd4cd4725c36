/*
 * Sits between a local capturer and its video source. Every capturer event is forwarded to the
 * source so the WebRTC pipeline keeps running, and starts and stops are then reported to the
 * track's capture session listener. Frame callbacks also answer pending snapshot requests held in
 * the PeerConnectionHolder: the holder is locked to take a listener, and that frame is converted
 * to a Bitmap.
 */
package com.milatro.video;

import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

import unnamed.JsonUtils;

/**
 * Observes the capturer of a local track (camera or screen). Every event goes to the video source
 * first, then to the track's capture session listener; a waiting snapshot listener gets the next
 * frame as a Bitmap.
 */
public final class CaptureObserver implements CapturerObserver {
    public final PeerConnectionHolder holder;
    public final VideoSource source;
    public final MilatroVideoTrack track;

    public CaptureObserver(PeerConnectionHolder holder, VideoSource source, MilatroVideoTrack track) {
        this.holder = holder;
        this.source = source;
        this.track = track;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // The source is told first, so WebRTC has the event before any app listener runs.
        source.getCapturerObserver().onCapturerStarted(success);
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCapturerStarted(track.getTrackType());
        }
    }

    @Override
    public void onCapturerStopped() {
        source.getCapturerObserver().onCapturerStopped();
        // The flag is set on the track before the listener is called, so the listener already sees
        // the capture as stopped.
        track.captureStopped = true;
        if (track.captureSessionListener != null) {
            track.captureSessionListener.onCapturerStopped(track.getTrackType());
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        source.getCapturerObserver().onFrameCaptured(videoFrame);

        // A screen track serves the screen snapshot, any other local track the local one. The
        // listener is taken and cleared in one step, so each request gets one frame.
        CallbackListener<Bitmap> snapshotListener;
        // Locks the holder, the same object that PeerConnectionHolder.getInstance locks around
        // creating the factory.
        synchronized (holder) {
            if (track.isScreenCapture()) {
                snapshotListener = holder.screenSnapshotListener;
                holder.screenSnapshotListener = null;
            } else {
                snapshotListener = holder.localSnapshotListener;
                holder.localSnapshotListener = null;
            }
        }
        if (snapshotListener == null) {
            return;
        }

        // The conversion runs outside the lock. The snapshot listener is called on the thread that
        // delivers frames, not on the client executor.
        Bitmap snapshot = JsonUtils.videoFrameToBitmap(videoFrame);
        // As for calls, an all-transparent image counts as a failed snapshot.
        Bitmap emptyBmp = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getConfig());
        if (!snapshot.sameAs(emptyBmp)) {
            snapshotListener.onSuccess(snapshot);
        } else {
            // Error code 1 tells the requester that the frame was blank.
            snapshotListener.onError(new MilatroError(1, "Snapshot false"));
        }
    }
}

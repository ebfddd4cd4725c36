/* Part of the stand-in for Google's WebRTC Android library: the frame loop its capturers share, no media. */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While capturing, hands a blank frame of the asked size to the observer at the asked frame
 * rate, on the signalling thread.
 */
abstract class FrameCapturer implements VideoCapturer {
    private CapturerObserver observer;
    private ScheduledFuture<?> frames;
    boolean capturing;

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    /**
     * Ignored while already capturing, as the camera ignores a second open.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        capturing = true;
        CapturerObserver target = observer;
        ThreadUtils.post(() -> target.onCapturerStarted(true));
        long period = 1000L / Math.max(1, framerate);
        // Frames always have exactly the asked size, where a library camera picks the closest
        // format it supports.
        frames = ThreadUtils.signalingThread.scheduleAtFixedRate(
                () -> ThreadUtils.runLogged(() -> target.onFrameCaptured(new VideoFrame(width, height))),
                period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        frames.cancel(false);
        observer.onCapturerStopped();
    }

    /**
     * Ends the frame loop without telling the observer.
     */
    @Override
    public synchronized void dispose() {
        capturing = false;
        if (frames != null) {
            frames.cancel(false);
        }
    }
}

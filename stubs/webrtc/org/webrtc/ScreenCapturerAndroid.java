/* Stand-in for Google's WebRTC Android library class ScreenCapturerAndroid, no media. */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Captures no screen: the permission result is not used and no projection is started.
 */
public class ScreenCapturerAndroid extends FrameCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    /**
     * Stopping also ends the projection, so its callback hears onStop.
     */
    @Override
    public synchronized void stopCapture() {
        boolean wasCapturing = capturing;
        super.stopCapture();
        if (wasCapturing) {
            ThreadUtils.post(mediaProjectionCallback::onStop);
        }
    }
}

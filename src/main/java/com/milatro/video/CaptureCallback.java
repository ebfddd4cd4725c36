/*
 * Media projection callback with an empty onStop, so stopping the projection triggers nothing
 * here.
 */
package com.milatro.video;

import android.media.projection.MediaProjection;

/**
 * Callback of the screen capture's media projection. The track learns of the end of capture
 * through its CaptureObserver, so nothing is done here.
 */
public final class CaptureCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
    }
}

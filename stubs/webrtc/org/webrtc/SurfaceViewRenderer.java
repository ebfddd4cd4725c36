/* Stand-in for Google's WebRTC Android library class SurfaceViewRenderer, no media. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Draws nothing. Between init and release it reports the first frame and each new frame size to
 * the renderer events, as the real renderer does once it has drawn them.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        this.initialized = true;
        this.firstFrameRendered = false;
        this.frameWidth = 0;
        this.frameHeight = 0;
    }

    public synchronized void release() {
        this.initialized = false;
        this.rendererEvents = null;
    }

    /**
     * Scaling, mirroring and the hardware scaler flag are stored but never read here, while the
     * library applies them when drawing.
     */
    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        this.enableHardwareScaler = enabled;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                // Rotation is always 0 here, since the stub's frames are never rotated.
                events.onFrameResolutionChanged(frame.getRotatedWidth(), frame.getRotatedHeight(), 0);
            }
        }
    }
}

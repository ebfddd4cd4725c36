/*
 * WebRTC video sink backed by a TextureView. It records the rotated size of incoming frames and
 * uses that size when measuring itself. init and release open and close the window in which frames
 * are counted. onFrame updates its state under the object's lock and posts layout requests to the
 * UI thread, and onMeasure reads the size back under the same lock. The renderer events are called
 * outside the lock.
 */
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track can render into. It keeps the frame size it receives, reports
 * frames to the renderer events and lays itself out by the chosen scaling type; mirroring flips
 * the view horizontally.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private boolean initialized;
    private boolean firstFrameRendered;
    /**
     * Size of the last frame after rotation. A value of 0 means no frame has arrived since init,
     * and then onMeasure measures as a plain view.
     */
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        // Zeroing the size makes the first frame after init count as a change. For example, a
        // 1280x720 frame differs from 0x0, so it triggers a resolution event and a layout.
        this.rotatedFrameWidth = 0;
        this.rotatedFrameHeight = 0;
        this.firstFrameRendered = false;
        this.initialized = true;
    }

    /**
     * Stops rendering; frames that arrive afterwards are dropped until init is called again.
     */
    public synchronized void release() {
        this.initialized = false;
        this.sharedContext = null;
        this.rendererEvents = null;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        // The layout request is posted so that it runs on the view's UI thread, whichever thread
        // set the scaling type.
        post(this::requestLayout);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        // A negative X scale flips the whole view around its pivot, which is the centre by
        // default; the frames themselves are not changed.
        setScaleX(mirror ? -1f : 1f);
    }

    public void setEnableHardwareScaler(boolean enableHardwareScaler) {
        this.enableHardwareScaler = enableHardwareScaler;
    }

    /**
     * The renderer events hear of the first frame after init and of every change of frame size.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean changed = false;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        // State is checked and updated under the lock, so a frame that arrives after release stops
        // here.
        synchronized (this) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            if (width != rotatedFrameWidth || height != rotatedFrameHeight) {
                rotatedFrameWidth = width;
                rotatedFrameHeight = height;
                changed = true;
            }
        }
        if (events != null && first) {
            events.onFirstFrameRendered();
        }
        // A new frame size changes the layout when the video is fitted into the view.
        if (changed) {
            if (events != null) {
                // The rotation is passed as 0 because the width and height have already been
                // rotated.
                events.onFrameResolutionChanged(width, height, 0);
            }
            post(this::requestLayout);
        }
    }

    /**
     * With SCALE_ASPECT_FIT and a size that is not fixed on both sides, the view shrinks to the
     * aspect ratio of the frames; otherwise it measures as a plain view.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int frameWidth;
        int frameHeight;
        synchronized (this) {
            frameWidth = rotatedFrameWidth;
            frameHeight = rotatedFrameHeight;
        }
        boolean fixed = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY;
        boolean unbounded = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED;
        // When both sides are EXACTLY there is nothing to adjust, and an UNSPECIFIED side gives no
        // bound to fit into.
        if (frameWidth == 0 || frameHeight == 0 || scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT || fixed || unbounded) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        float aspectRatio = frameWidth / (float) frameHeight;
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Fits the frame's ratio inside the bounds. A 640x480 frame (ratio 1.333) in 1080x1920
        // measures 1080x810. A 480x640 frame (ratio 0.75) in 1920x1080 measures 810x1080.
        if (width / aspectRatio <= height) {
            height = Math.round(width / aspectRatio);
        } else {
            width = Math.round(height * aspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}

/*
 * Prepares GL state for drawing a video frame. drawFrame rebuilds renderMatrix from the optional
 * extra matrix plus an optional mirror flip, then sets the viewport to the requested size.
 */
package unnamed;

import android.graphics.Matrix;
import android.opengl.GLES20;

import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;

/**
 * Sets up the drawing of a video frame into the framebuffer bound at the time of the call (see
 * JsonUtils.videoFrameToBitmap): the viewport and the texture matrix. The org.webrtc members the
 * SDK builds against give no access to the frame's buffer, so no pixels are drawn here and the
 * snapshot reads back the cleared framebuffer.
 */
public final class VideoFrameRenderer {
    /**
     * Reused for every call and reset first, so no transform carries over from the previous frame.
     */
    public final Matrix renderMatrix = new Matrix();

    /**
     * The viewport starts at the origin of the framebuffer. With mirror set the frame is also
     * flipped horizontally around the centre of the texture.
     */
    public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix additionalRenderMatrix, int viewportWidth, int viewportHeight, boolean mirror) {
        renderMatrix.reset();
        if (additionalRenderMatrix != null) {
            renderMatrix.set(additionalRenderMatrix);
        }
        if (mirror) {
            // The three pre-operations apply to a point in reverse order and together map x to 1 -
            // x. For x = 0.2: shifted to -0.3, flipped to 0.3, shifted back to 0.8. y is
            // unchanged, and the flip applies before the additional matrix.
            renderMatrix.preTranslate(0.5f, 0.5f);
            renderMatrix.preScale(-1f, 1f);
            renderMatrix.preTranslate(-0.5f, -0.5f);
        }
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    }
}

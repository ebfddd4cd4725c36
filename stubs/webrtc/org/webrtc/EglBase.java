/* Stand-in for Google's WebRTC Android library class EglBase, no media. */
package org.webrtc;

/**
 * Opens no EGL display: the context is a plain token that renderers and factories accept.
 */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    /**
     * Makes no EGL context, whereas the library's create opens one and its release destroys it.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Does nothing: the context is shared through static fields by renderers still in use.
     */
    public void release() {
    }
}

/* Stand-in for Google's WebRTC Android library class Camera2Enumerator, no media. */
package org.webrtc;

import android.content.Context;

/**
 * Lists the same stand-in devices as Camera1Enumerator: "0" (back) and "1" (front).
 */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * Always true; the library checks the cameras' hardware support level.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}

/*
 * Turns camera switch results into StatusListener calls: a finished switch calls onSuccess, while
 * a failed one goes through ErrorNotifier with code -1 and the error text. A null listener ignores
 * both.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        if (listener != null) {
            ErrorNotifier.notifyError(-1, errorDescription, listener);
        }
    }
}

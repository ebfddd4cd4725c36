/*
 * Exactly one of task and call2 is set, chosen by the constructor, and onSuccess tests task !=
 * null to pick whose flag to flip. An error leaves the flag as it was.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Result of a camera switch, for a MilatroCall (through SwitchCameraTask) or a MilatroCall2. A
 * successful switch flips the call's target flag, so the next switch goes to the other camera;
 * then the caller's listener, if any, is told.
 */
public final class SwitchCameraListener extends StatusListener {
    public final SwitchCameraTask task;
    public final MilatroCall2 call2;
    public final StatusListener listener;

    public SwitchCameraListener(SwitchCameraTask task) {
        this.task = task;
        this.call2 = null;
        // The listener is copied from the task here, so a later change to task.listener is not
        // seen.
        this.listener = task.listener;
    }

    public SwitchCameraListener(MilatroCall2 call, StatusListener listener) {
        this.task = null;
        this.call2 = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (this.task != null) {
            // Example: useRearCamera false before a successful switch becomes true after it.
            this.task.call.useRearCamera = !this.task.call.useRearCamera;
        } else {
            this.call2.useBackCamera = !this.call2.useBackCamera;
        }
        if (this.listener != null) {
            this.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }
}

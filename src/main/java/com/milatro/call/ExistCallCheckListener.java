/*
 * Raw CallbackListener, so the reply arrives as an Object.
 */
package com.milatro.call;

import com.milatro.messaging.listeners.CallbackListener;

/**
 * Reply to the periodic existence check of a MilatroCall. When the server no longer knows the
 * call, it is ended and released here. Runs on the client's executor.
 */
public final class ExistCallCheckListener extends CallbackListener {
    public final ExistCallCheckTask task;

    public ExistCallCheckListener(ExistCallCheckTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object exist) {
        // Boolean.FALSE.equals treats true, null or any non-Boolean value as "the call still
        // exists" and does nothing.
        if (Boolean.FALSE.equals(exist)) {
            MilatroCall call = this.task.call;
            call.callStatus = 487;
            call.signalingState = MilatroCall.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            }
            // release(true) runs after the listener is told, so the listener sees the ENDED call
            // before it is released.
            call.release(true);
        }
    }
}

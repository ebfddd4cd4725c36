/*
 * Handles the server's yes/no answer to a MilatroCall2 existence check, reaching the call through
 * the task it was made for.
 */
package com.milatro.call;

import com.milatro.messaging.listeners.CallbackListener;

import unnamed.EmptyStatusListener;

/**
 * Reply to the periodic existence check of a MilatroCall2. When the server no longer knows the
 * call, it is ended, its room is left and its resources are released. Runs on the client's
 * executor.
 */
public final class CallCheckListener extends CallbackListener<Boolean> {
    public final CallCheckTask task;

    public CallCheckListener(CallCheckTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean exist) {
        MilatroCall2 call = this.task.call;
        // The ENDED check makes the teardown run once: a later false reply finds the call already
        // ended, and a true reply changes nothing. The listener gets status 487's cause value with
        // -1 and an empty text.
        if (!exist && call.signalingState != MilatroCall2.SignalingState.ENDED) {
            call.signalingState = MilatroCall2.SignalingState.ENDED;
            call.callStatus = 487;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
            }
            if (call.room != null) {
                call.room.leave(true, new EmptyStatusListener());
            }
            call.releaseResourcesAsync();
        }
    }
}

/*
 * A TimerTask whose run asks the call for stats. Through the addSample callback it appends one
 * JSON sample per delivery.
 */
package com.milatro.call;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes one stats sample of the call every run and appends it to call.statsList as
 * {"<timeStamp>": {counters}}. The key must be the time stamp: the upload reads the first key of the
 * first and the last sample as the start and end time.
 */
public final class StatsTask extends TimerTask {
    public final MilatroCall call;

    public StatsTask(MilatroCall call) {
        this.call = call;
    }

    public final void addSample(MilatroCall.MilatroCallStats stats) {
        // While statsList is null, a delivered sample is dropped without notice.
        if (call.statsList == null) {
            return;
        }
        try {
            JSONObject counters = new JSONObject();
            counters.put("callBytesReceived", stats.callBytesReceived);
            counters.put("callPacketsReceived", stats.callPacketsReceived);
            counters.put("callPacketsLost", stats.callPacketsLost);
            counters.put("videoBytesReceived", stats.videoBytesReceived);
            counters.put("videoPacketsReceived", stats.videoPacketsReceived);
            counters.put("videoPacketsLost", stats.videoPacketsLost);
            JSONObject sample = new JSONObject();
            // Example: a sample with timeStamp 5000 is stored as {"5000": {"callBytesReceived":
            // ..., ...}}.
            sample.put(String.valueOf(stats.timeStamp), counters);
            call.statsList.put(sample);
        } catch (JSONException ex) {
            // A JSONException skips only this sample; the samples already in the list stay.
            Logger.getLogger(StatsTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void run() {
        // The sample is stored when getStats delivers it, not inline in the timer tick.
        this.call.getStats(this::addSample);
    }
}

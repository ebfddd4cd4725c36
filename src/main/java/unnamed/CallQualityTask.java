package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milatro.call.MilatroCall2;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Timer task that decides whether to set call.hangupPending, and calls call.endRoom() while it is
 * set and call.client is connected.
 */
public final class CallQualityTask extends TimerTask {

    public final MilatroCall2 call;

    public CallQualityTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void run() {
        // With call.remoteVideoTrack set, the checks happen in onStatsReport once stats arrive.
        // Without it, they run here right away.
        if (call.remoteVideoTrack != null) {
            if (call.remoteVideoTrack.peerConnection != null) {
                call.remoteVideoTrack.peerConnection.getStats(this::onStatsReport);
            }
        } else {
            if (call.client.isConnected()) {
                ConnectivityManager cm = (ConnectivityManager) call.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    String clientIp = call.client.clientIp;
                    // A change of call.client.clientIp from call.clientIp sets call.hangupPending,
                    // unless call.ending is set.
                    if (!call.clientIp.equals(clientIp)) {
                        call.clientIp = clientIp;
                        if (!call.ending) {
                            call.hangupPending = true;
                        }
                    }
                }
            } else {
                if (!call.ending) {
                    call.hangupPending = true;
                }
            }
            if (call.hangupPending && call.client.isConnected()) {
                call.endRoom();
            }
        }
    }

    public void onStatsReport(RTCStatsReport report) {
        if (report.getStatsMap() == null) {
            return;
        }

        // Only the last inbound-rtp audio entry counts. Bytes from several audio streams are not
        // summed.
        int currentBytes = 0;
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            Map<String, Object> members = entry.getValue().getMembers();
            if (entry.getValue().getType().equals("inbound-rtp")) {
                if (members.containsKey("kind")) {
                    String kind = (String) members.get("kind");
                    if (kind != null && kind.equals("audio")) {
                        BigInteger bytesReceived = ((BigInteger) members.get("bytesReceived"));
                        if (bytesReceived != null) {
                            // intValue keeps only the low 32 bits, so counts above
                            // Integer.MAX_VALUE wrap around.
                            currentBytes = bytesReceived.intValue();
                        } else {
                            currentBytes = 0;
                        }
                    }
                }
            }
        }

        double currentTime = System.currentTimeMillis() / 1000.0;
        // received audio bitrate in bits per second since the previous report
        if (call.lastStatsTime != 0) {
            call.audioBitrate = (long) (((currentBytes - call.lastBytesReceived) * 8L) / (currentTime - call.lastStatsTime));
        }

        call.lastStatsTime = currentTime;
        call.lastBytesReceived = currentBytes;

        // A zero rate counts up call.zeroBitrateCount only while call.client is disconnected. More
        // than 10 such reports set call.hangupPending unless call.ending is set. Any nonzero rate
        // resets both.
        if (call.audioBitrate == 0L) {
            if (!call.client.isConnected()) {
                call.zeroBitrateCount++;
            }
            if(call.zeroBitrateCount > 10 && !call.ending){
                call.hangupPending = true;
            }
        } else {
            call.zeroBitrateCount = 0;
            call.hangupPending = false;
        }

        ConnectivityManager cm = (ConnectivityManager) call.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            String clientIp = call.client.clientIp;
            if (!call.clientIp.equals(clientIp)) {
                call.clientIp = clientIp;
                if (!call.ending) {
                    call.hangupPending = true;
                }
            }
        }
        // While call.client is disconnected, call.hangupPending stays set for a later run.
        if (call.hangupPending && call.client.isConnected()) {
            call.endRoom();
        }
    }
}

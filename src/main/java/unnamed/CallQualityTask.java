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
 * Timer task that decides whether to set call.K, and calls call.e() while call.K is set and call.u
 * is connected.
 */
public final class CallQualityTask extends TimerTask {

    public final MilatroCall2 call;

    public CallQualityTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void run() {
        // With call.y set, the checks happen in onStatsReport once stats arrive. Without it, they
        // run here right away.
        if (call.y != null) {
            if (call.y.p != null) {
                call.y.p.getStats(this::onStatsReport);
            }
        } else {
            if (call.u.isConnected()) {
                ConnectivityManager cm = (ConnectivityManager) call.t.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    String clientSessionId = call.u.v;
                    // A change in call.u.v against call.M sets call.K, unless call.L is set.
                    if (!call.M.equals(clientSessionId)) {
                        call.M = clientSessionId;
                        if (!call.L) {
                            call.K = true;
                        }
                    }
                }
            } else {
                if (!call.L) {
                    call.K = true;
                }
            }
            if (call.K && call.u.isConnected()) {
                call.e();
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
        if (call.H != 0) {
            call.J = (long) (((currentBytes - call.I) * 8L) / (currentTime - call.H));
        }

        call.H = currentTime;
        call.I = currentBytes;

        // A zero rate counts up call.G only while call.u is disconnected. More than 10 such
        // reports set call.K unless call.L is set. Any nonzero rate resets both.
        if (call.J == 0L) {
            if (!call.u.isConnected()) {
                call.G++;
            }
            if(call.G > 10 && !call.L){
                call.K = true;
            }
        } else {
            call.G = 0;
            call.K = false;
        }

        ConnectivityManager cm = (ConnectivityManager) call.t.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            String clientSessionId = call.u.v;
            if (!call.M.equals(clientSessionId)) {
                call.M = clientSessionId;
                if (!call.L) {
                    call.K = true;
                }
            }
        }
        // While call.u is disconnected, call.K stays set and is acted on in a later run.
        if (call.K && call.u.isConnected()) {
            call.e();
        }
    }
}

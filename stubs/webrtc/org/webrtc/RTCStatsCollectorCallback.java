/* Stand-in for Google's WebRTC Android library interface RTCStatsCollectorCallback, no media. */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}

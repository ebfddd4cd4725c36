/* Stand-in for Google's WebRTC Android library class RTCStats, no media. */
package org.webrtc;

import java.util.Map;

/**
 * No id or timestamp, unlike the library.
 */
public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}

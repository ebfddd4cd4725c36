/*
 * Immutable holder for one ICE candidate, kept in a track's pendingCandidates until both
 * descriptions are set.
 */
package unnamed;

/**
 * Wire form of one ICE candidate: its media id, m-line index and candidate line.
 */
public final class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}

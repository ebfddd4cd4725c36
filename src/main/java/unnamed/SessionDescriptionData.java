/*
 * Immutable pair of a numeric type code and SDP text. The code is stored as given, with no range
 * check.
 */
package unnamed;

/**
 * Wire form of a local session description. Type codes: 1 offer, 2 pranswer, 3 answer.
 */
public final class SessionDescriptionData {
    public final int type;
    public final String sdp;

    public SessionDescriptionData(int type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}

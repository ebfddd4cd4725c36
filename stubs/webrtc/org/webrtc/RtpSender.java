/* Stand-in for Google's WebRTC Android library class RtpSender, no media. */
package org.webrtc;

public class RtpSender {
    final PeerConnection.Transceiver transceiver;

    RtpSender(PeerConnection.Transceiver transceiver) {
        this.transceiver = transceiver;
    }
}

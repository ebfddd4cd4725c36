/* Stand-in for Google's WebRTC Android library class RtpReceiver, no media. */
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}

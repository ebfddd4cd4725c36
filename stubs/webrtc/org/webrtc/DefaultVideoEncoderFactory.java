/* Stand-in for Google's WebRTC Android library class DefaultVideoEncoderFactory, no media. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    /**
     * All arguments are ignored; the library uses them to choose hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}

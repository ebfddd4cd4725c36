/* Stand-in for Google's WebRTC Android library class DefaultVideoDecoderFactory, no media. */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    /**
     * eglContext is ignored; the library hands it to hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}

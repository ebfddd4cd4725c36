/* Stand-in for Google's WebRTC Android library class DataChannel, no media. */
package org.webrtc;

/**
 * The stand-in opens no data channel, so none is ever handed to an observer.
 */
public class DataChannel {
    private DataChannel() {
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** A data channel that the remote peer opened. */
public class DataChannel {
    final dev.onvoid.webrtc.RTCDataChannel channel;

    DataChannel(dev.onvoid.webrtc.RTCDataChannel channel) {
        this.channel = channel;
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        super(track);
    }
}

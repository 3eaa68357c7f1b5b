// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

/** The source of a local audio track. */
public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    /** webrtc-java gives an audio source no release of its own. */
    public void dispose() {
    }
}

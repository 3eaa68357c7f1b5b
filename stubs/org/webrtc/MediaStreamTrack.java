// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** A local or remote track of webrtc-java. */
public class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack track;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        this.track = track;
    }

    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        // Always true here; Android's returns what the native track reports.
        return true;
    }

    /**
     * webrtc-java deletes a track on dispose and refuses while a connection's sender still holds
     * it, which a closed connection keeps doing; the track is left to the connection.
     */
    public void dispose() {
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** Receives one remote track. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(dev.onvoid.webrtc.RTCRtpReceiver receiver) {
        dev.onvoid.webrtc.media.MediaStreamTrack t = receiver.getTrack();
        track = t instanceof dev.onvoid.webrtc.media.video.VideoTrack
            ? new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) t)
            : new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) t);
    }

    public MediaStreamTrack track() {
        return track;
    }
}

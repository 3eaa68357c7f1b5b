// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.video.VideoTrackSink;

/** Frames of this track reach every sink added, on webrtc-java's threads. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
        super(track);
    }

    /**
     * This takes webrtc-java's VideoTrackSink, where Android's takes a VideoSink.
     */
    public void addSink(VideoTrackSink sink) {
        ((dev.onvoid.webrtc.media.video.VideoTrack) track).addSink(sink);
    }

    public void removeSink(VideoTrackSink sink) {
        ((dev.onvoid.webrtc.media.video.VideoTrack) track).removeSink(sink);
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

/** Frames that a capturer pushes into the capturer observer go out on the tracks of this source. */
public class VideoSource {
    final CustomVideoSource source;

    VideoSource(CustomVideoSource source) {
        this.source = source;
    }

    public CustomVideoSource getCapturerObserver() {
        return source;
    }

    public void dispose() {
        source.dispose();
    }
}

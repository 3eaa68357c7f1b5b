// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** A remote stream, known by its id. */
public class MediaStream {
    public final String id;

    MediaStream(String id) {
        this.id = id;
    }
}

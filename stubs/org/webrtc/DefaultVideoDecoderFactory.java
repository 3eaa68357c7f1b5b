// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** webrtc-java's factory brings its own software decoders: this only holds the shared context. */
public class DefaultVideoDecoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/** webrtc-java's factory brings its own software encoders: this only holds the shared context. */
public class DefaultVideoEncoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        // Both flags are ignored here; Android's factory hands them to its hardware encoder
        // factory.
        this.sharedContext = sharedContext;
    }
}

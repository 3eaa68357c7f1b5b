// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    /** Loading webrtc-java's native library is its own business; this only marks the process ready. */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /** webrtc-java's factory brings its own software codecs. */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            // A builder that was never given an audio device module fails here with a
            // NullPointerException; Android's builds a default JavaAudioDeviceModule instead.
            return new PeerConnectionFactory(
                new dev.onvoid.webrtc.PeerConnectionFactory(audioDeviceModule.module), audioDeviceModule);
        }
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;
    private final JavaAudioDeviceModule audioDeviceModule;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory, JavaAudioDeviceModule audioDeviceModule) {
        this.factory = factory;
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(factory, config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(factory.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        dev.onvoid.webrtc.media.audio.AudioTrack track = factory.createAudioTrack(id, source.source);
        // Each new audio track replaces the previous one as the track that mute acts on. Android
        // mutes the recording itself.
        audioDeviceModule.feed(track);
        return new AudioTrack(track);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        // isScreencast is ignored: every source takes pushed frames. Android's passes the flag on
        // to its native source.
        return new VideoSource(new CustomVideoSource());
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.source));
    }
}

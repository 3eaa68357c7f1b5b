// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc.audio;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * The audio device: webrtc-java's headless module, since this machine has no sound card. The
 * microphone feeds the call's local audio track; muted, that track carries silence.
 */
public class JavaAudioDeviceModule {
    public final HeadlessAudioDeviceModule module = new HeadlessAudioDeviceModule();
    private volatile boolean microphoneMute;
    private AudioTrack microphoneTrack;

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    /** The headless module has no microphone to mute, so the track that it would feed is muted. */
    public synchronized void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
        if (microphoneTrack != null) microphoneTrack.setEnabled(!mute);
    }

    /** Makes [track] the one that the microphone feeds from now on. */
    public synchronized void feed(AudioTrack track) {
        // An earlier track keeps the state it had when replaced, and later mutes miss it.
        // Android's mute covers all recording.
        microphoneTrack = track;
        if (microphoneMute) track.setEnabled(false);
    }
}

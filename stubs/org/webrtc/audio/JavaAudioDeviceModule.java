// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc.audio;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/** The audio device: webrtc-java's headless module, since this machine has no sound card. */
public class JavaAudioDeviceModule {
    public final HeadlessAudioDeviceModule module = new HeadlessAudioDeviceModule();

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    public void setMicrophoneMute(boolean mute) {
        module.setMicrophoneMute(mute);
    }
}

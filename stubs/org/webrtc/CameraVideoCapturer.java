// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * capturerObserver is webrtc-java's CustomVideoSource here, where Android's capturer is given
     * a CapturerObserver.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CustomVideoSource capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void switchCamera(CameraSwitchHandler switchHandler);
}

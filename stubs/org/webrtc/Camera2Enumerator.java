// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The cameras of Android's CameraManager. A camera is a device: its capturer sends plain grey
 * generated frames at the size and rate asked for.
 */
public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new GeneratedFrameCapturer(deviceName, eventsHandler);
    }

    private final class GeneratedFrameCapturer implements CameraVideoCapturer {
        private static final byte GREY = (byte) 128;

        private final CameraEventsHandler events;
        private String cameraName;
        private SurfaceTextureHelper helper;
        private CustomVideoSource observer;
        private ScheduledFuture<?> pump;

        GeneratedFrameCapturer(String cameraName, CameraEventsHandler events) {
            this.cameraName = cameraName;
            this.events = events;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                               CustomVideoSource capturerObserver) {
            helper = surfaceTextureHelper;
            observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            events.onCameraOpening(cameraName);
            boolean[] first = {true};
            // Frames come on the helper's thread until stopCapture, every 1000 / framerate whole
            // milliseconds, so 30 fps gives a 33 ms period, about 30.3 frames a second. Android's
            // capturer opens the camera and sends what it produces.
            pump = helper.thread.scheduleAtFixedRate(() -> {
                NativeI420Buffer buffer = NativeI420Buffer.allocate(width, height);
                for (java.nio.ByteBuffer plane : new java.nio.ByteBuffer[] {
                        buffer.getDataY(), buffer.getDataU(), buffer.getDataV()}) {
                    while (plane.hasRemaining()) plane.put(GREY);
                }
                VideoFrame frame = new VideoFrame(buffer, System.nanoTime());
                observer.pushFrame(frame);
                frame.release();
                if (first[0]) {
                    first[0] = false;
                    events.onFirstFrameAvailable();
                }
            }, 0, 1000 / framerate, TimeUnit.MILLISECONDS);
        }

        /** Returns once no frame is being sent any more. */
        @Override
        public void stopCapture() throws InterruptedException {
            if (pump == null) return;
            pump.cancel(false);
            pump = null;
            try {
                helper.thread.submit(() -> { }).get();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e);
            }
            events.onCameraClosed();
        }

        @Override
        public void dispose() {
            try {
                stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchHandler) {
            String[] names = getDeviceNames();
            if (names.length < 2) {
                switchHandler.onCameraSwitchError("No other camera");
                return;
            }
            // Only the name changes: frames keep coming unchanged and no open or close event
            // fires, where Android's reopens capture on the next camera. With names 0, 1 and 2 and
            // current 2, the index becomes (2 + 1) % 3 = 0. A name not in the list gives -1 + 1 =
            // 0, so the first camera.
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            switchHandler.onCameraSwitchDone(isFrontFacing(cameraName));
        }
    }
}

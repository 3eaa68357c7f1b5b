// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import android.content.Context;
import android.view.View;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrackSink;

/**
 * A renderer is a device: this plain View takes the frames that it is given between init and
 * release and redraws, mirrored when asked; it draws no pixels.
 */
public class SurfaceViewRenderer extends View implements VideoTrackSink {
    /** Renderer callbacks; the caller passes none. */
    public interface RendererEvents {
    }

    private volatile boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setMirror(boolean mirror) {
        // This mirrors the whole View, not only the drawn video as Android's renderer does.
        setScaleX(mirror ? -1f : 1f);
    }

    @Override
    public void onVideoFrame(VideoFrame frame) {
        if (initialized) postInvalidate();
    }

    public void release() {
        initialized = false;
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** No textures here: the helper is the named thread on which a capturer produces its frames. */
public class SurfaceTextureHelper {
    final ScheduledExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, threadName));
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        thread.shutdownNow();
    }
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

/**
 * Constraints of an offer, answer or audio source. The caller gives none, so there is nothing to
 * hold: webrtc-java's defaults apply.
 */
public class MediaConstraints {
}

// Stand-in for Android's org.webrtc (its native engine cannot load on this JVM): hands the work on to webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.PortAllocatorConfig;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A peer connection of webrtc-java between peers on this machine: it gathers host candidates on
 * any address and hands them on as 127.0.0.1 (IPv4 UDP only), so no traffic leaves loopback and
 * the ICE servers that the configuration names are not contacted.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(List.of(url));
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        /** webrtc-java gathers once per description; continual gathering is not handed on. */
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onConnectionChange(PeerConnectionState newState);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String LOOPBACK = "127.0.0.1";

    private final RTCPeerConnection pc;
    /** Remote candidates that came before the remote description, which WebRTC needs first. */
    private final List<RTCIceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * Set by the first successful remote description and never cleared, so a later renegotiation
     * does not queue candidates again.
     */
    private boolean remoteDescriptionSet;

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        dev.onvoid.webrtc.RTCConfiguration rtcConfig = new dev.onvoid.webrtc.RTCConfiguration();
        rtcConfig.portAllocatorConfig = new PortAllocatorConfig(0, 0,
            PortAllocatorConfig.PORTALLOCATOR_DISABLE_ADAPTER_ENUMERATION
                | PortAllocatorConfig.PORTALLOCATOR_ENABLE_ANY_ADDRESS_PORTS
                | PortAllocatorConfig.PORTALLOCATOR_DISABLE_TCP);
        pc = factory.createPeerConnection(rtcConfig, new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                IceCandidate local = toLoopback(candidate);
                if (local != null) observer.onIceCandidate(local);
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                // Candidates that toLoopback rejects are dropped, so this array can be shorter
                // than webrtc-java's, or empty; Android passes on every removed candidate.
                observer.onIceCandidatesRemoved(Arrays.stream(candidates).map(PeerConnection::toLoopback)
                    .filter(c -> c != null).toArray(IceCandidate[]::new));
            }

            @Override
            public void onConnectionChange(dev.onvoid.webrtc.RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
            }

            @Override
            public void onSignalingChange(dev.onvoid.webrtc.RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(dev.onvoid.webrtc.RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(dev.onvoid.webrtc.RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }

            @Override
            public void onAddTrack(dev.onvoid.webrtc.RTCRtpReceiver receiver,
                                   dev.onvoid.webrtc.media.MediaStream[] streams) {
                observer.onAddTrack(new RtpReceiver(receiver), Arrays.stream(streams)
                    .map(s -> new MediaStream(s.id())).toArray(MediaStream[]::new));
            }
        });
    }

    /** The candidate with its address (the fifth field) set to 127.0.0.1; null unless IPv4 UDP. */
    private static IceCandidate toLoopback(RTCIceCandidate candidate) {
        String[] fields = candidate.sdp.split(" ");
        if (fields.length < 8 || !fields[2].equalsIgnoreCase("udp") || fields[4].contains(":")) return null;
        fields[4] = LOOPBACK;
        return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, String.join(" ", fields));
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        pc.addTrack(track.track, streamIds);
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        pc.createOffer(new RTCOfferOptions(), createObserver(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        pc.createAnswer(new RTCAnswerOptions(), createObserver(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        setDescription(observer, sdp, false);
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        setDescription(observer, sdp, true);
    }

    /** webrtc-java throws an Error for SDP that it cannot parse; Android reports it to the observer. */
    private void setDescription(SdpObserver observer, SessionDescription sdp, boolean remote) {
        try {
            if (remote) pc.setRemoteDescription(toNative(sdp), setObserver(observer, true));
            else pc.setLocalDescription(toNative(sdp), setObserver(observer, false));
        } catch (Error e) {
            observer.onSetFailure(e.getMessage());
        }
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        RTCIceCandidate c = new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        if (remoteDescriptionSet) pc.addIceCandidate(c);
        else pendingCandidates.add(c);
        // Always true, even for a candidate that is only queued. Android's returns whether the
        // native connection took it.
        return true;
    }

    private synchronized void onRemoteDescriptionSet() {
        remoteDescriptionSet = true;
        // This runs under the same lock as addIceCandidate, so a candidate cannot join the list
        // after the flush and stay unsent.
        pendingCandidates.forEach(pc::addIceCandidate);
        pendingCandidates.clear();
    }

    public void close() {
        pc.close();
    }

    /** webrtc-java frees the connection on close. */
    public void dispose() {
        if (pc.getConnectionState() != dev.onvoid.webrtc.RTCPeerConnectionState.CLOSED) pc.close();
    }

    private static RTCSessionDescription toNative(SessionDescription sdp) {
        return new RTCSessionDescription(RTCSdpType.valueOf(sdp.type.name()), sdp.description);
    }

    private static CreateSessionDescriptionObserver createObserver(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(
                    SessionDescription.Type.valueOf(description.sdpType.name()), description.sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private SetSessionDescriptionObserver setObserver(SdpObserver observer, boolean remote) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                // The queued candidates are added before the caller's observer hears of success.
                if (remote) onRemoteDescriptionSet();
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }
}

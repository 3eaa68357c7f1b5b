package com.example.app

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 1:1 WebRTC call engine, audio with optional video.
 *
 * Call `startCall()` (as caller) or `answerCall(offer)` (as callee) to kick
 * things off. Local ICE candidates and connection-state changes are delivered
 * on the main thread through the `onLocalIceCandidate` /
 * `onConnectionStateChange` callbacks.
 *
 * `startCall`/`answerCall` take a `withVideo` flag; when true, a camera
 * (front by default, flippable via `switchCamera()`) is opened, a
 * `VideoTrack` is added next to the mic `AudioTrack`, and
 * `attachVideoRenderers()` wires the local + remote tracks to
 * `SurfaceViewRenderer` sinks the caller provides. Audio-only calls
 * (`withVideo=false`) never create a camera or video track, and hold a
 * proximity wake lock so the screen turns off at the ear.
 */
class CallManager(private val context: Context) {

    companion object {
        private const val TAG = "CallManager"

        // PeerConnectionFactory.initialize() runs once per process.
        private var factoryInitialized = false

        private val ICE_SERVERS = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        )
    }

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // WebRTC callbacks arrive on assorted internal threads; onMain()
    // re-dispatches them to the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun onMain(block: () -> Unit) {
        // Runs the block inline when already on the main thread, so main-thread callers see it
        // happen before onMain returns; from any other thread it is posted and runs later.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }


    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var peerConnection: PeerConnection? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var focusRequested = false
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL

    var onLocalIceCandidate: ((IceCandidate) -> Unit)? = null
    var onConnectionStateChange: ((PeerConnection.PeerConnectionState) -> Unit)? = null

    // --- Video -------------------------------------------------------------
    // All of these stay null/empty for an audio-only call — nothing below is
    // allocated until a call is actually started with withVideo=true.
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var cameraEnumerator: Camera2Enumerator? = null
    private var currentCameraIsFront: Boolean = true
    private var currentCameraName: String? = null

    // Renderer references registered via attachVideoRenderers() — kept here
    // so local and remote tracks can be wired to them no matter whether the
    // tracks or the renderers arrive first.
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    var isVideoCall: Boolean = false
        private set

    // Created on first use.
    private val eglBaseLazy: EglBase by lazy { EglBase.create() }

    /**
     * Initialize WebRTC (once per process) and build this manager's factory
     * with a Java audio device module and, where possible, video codecs.
     */
    private fun ensureFactory(): PeerConnectionFactory {
        // endCall never clears the factory, so later calls on this manager reuse it along with its
        // audio device module and EglBase.
        factory?.let { return it }

        // The flag lives in the companion object, so every instance shares it and initialize()
        // runs only for the first factory built in the process.
        if (!factoryInitialized) {
            val initOptions = PeerConnectionFactory.InitializationOptions
                .builder(context.applicationContext)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(initOptions)
            factoryInitialized = true
        }

        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .createAudioDeviceModule()
        audioDeviceModule = adm

        val factoryBuilder = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)

        // If the video codec wiring throws, carry on with an audio-only
        // factory rather than failing call setup.
        try {
            // Reading eglBaseLazy here creates the EglBase even for audio-only calls. If that or
            // either codec factory throws, the builder keeps only the audio device module and the
            // factory has no video codecs.
            factoryBuilder
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(eglBaseLazy.eglBaseContext, true, true)
                )
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseLazy.eglBaseContext))
        } catch (e: Exception) {
            Log.w(TAG, "video codec setup failed, continuing audio-only: ${e.message}")
        }

        val newFactory = factoryBuilder.createPeerConnectionFactory()

        factory = newFactory
        return newFactory
    }

    private fun claimAudioFocus() {
        // Repeat claims return early, so previousAudioMode keeps the mode from before the first
        // claim instead of being overwritten with MODE_IN_COMMUNICATION.
        if (focusRequested) return
        focusRequested = true
        // Saved before switching modes so releaseAudioFocus can restore it.
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.requestAudioFocus(
            null,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    private fun releaseAudioFocus() {
        if (!focusRequested) return
        focusRequested = false
        audioManager.abandonAudioFocus(null)
        // Speakerphone is switched off here, so a setSpeakerOn(true) does not carry over past
        // endCall.
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = previousAudioMode
    }

    // --- Proximity wake lock -----------------------------------------------
    // Holding the handset to your ear on an audio-only call turns the screen
    // off, so a cheek can't tap the mute/end-call buttons. Not acquired for
    // video calls, where the user is looking at the screen.
    private val powerManager: PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var proximityWakeLock: PowerManager.WakeLock? = null

    private fun claimProximityWakeLock() {
        if (isVideoCall) return
        if (proximityWakeLock != null) return
        // On devices without a proximity sensor, no lock is taken and the screen stays on.
        if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        val lock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "99ism:CallProximity"
        )
        // Acquired with no timeout; it stays held until endCall releases it.
        lock.acquire()
        proximityWakeLock = lock
    }

    private fun releaseProximityWakeLock() {
        val lock = proximityWakeLock
        // Releasing a lock that is not held throws, so the isHeld check guards the release.
        if (lock != null && lock.isHeld) {
            lock.release()
        }
        proximityWakeLock = null
    }

    private fun createPeerConnection(withVideo: Boolean) {
        // Must be set before claimProximityWakeLock below, which reads it to skip the lock for
        // video calls.
        isVideoCall = withVideo
        val pcFactory = ensureFactory()

        val config = PeerConnection.RTCConfiguration(ICE_SERVERS).apply {
            // Candidates are gathered once per call; none are added later when the network
            // changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                onMain { onLocalIceCandidate?.invoke(candidate) }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                onMain { onConnectionStateChange?.invoke(newState) }
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}

            // Remote video arrives via onAddTrack. Audio-only calls never
            // receive a VideoTrack here, so this is a no-op unless the remote
            // peer actually sends video.
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val track = receiver.track()
                // Remote audio tracks are not stored here; the audio device module plays them out.
                if (track is VideoTrack) {
                    onMain {
                        // The track and the renderers are both assigned on the main thread, so the
                        // ready check always sees a consistent pair.
                        remoteVideoTrack = track
                        attachRemoteSinkIfReady()
                    }
                }
            }
        }

        // This exception is caught in startCall/answerCall and reported through onFailure.
        peerConnection = pcFactory.createPeerConnection(config, observer)
            ?: throw IllegalStateException("createPeerConnection returned null")

        claimAudioFocus()
        // Screen-off at the ear for audio-only calls.
        claimProximityWakeLock()

        val audioSource = pcFactory.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        val track = pcFactory.createAudioTrack("audio0", audioSource)
        track.setEnabled(true)
        localAudioTrack = track
        // Audio and video tracks share the stream id "stream0", so the remote side sees them as
        // one stream.
        peerConnection!!.addTrack(track, listOf("stream0"))

        if (withVideo) {
            // peerConnection was assigned a non-null value just above.
            startLocalVideo(pcFactory, peerConnection!!)
        }
    }

    /**
     * Open the front camera (falling back to whatever device enumerates first
     * if no front camera exists), create a VideoSource + VideoTrack, and add
     * the track to this PeerConnection.
     *
     * Any failure here is logged and swallowed: the call carries on without a
     * local video track instead of failing the whole call setup.
     */
    private fun startLocalVideo(pcFactory: PeerConnectionFactory, pc: PeerConnection) {
        try {
            val enumerator = Camera2Enumerator(context.applicationContext)
            cameraEnumerator = enumerator
            val deviceNames = enumerator.deviceNames
            val frontCamera = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            // Falls back to the first enumerated device when no camera is front-facing; an empty
            // device list leaves the call audio-only.
            val cameraName = frontCamera ?: deviceNames.firstOrNull()
            if (cameraName == null) {
                Log.w(TAG, "startLocalVideo: no camera available")
                return
            }
            currentCameraName = cameraName
            // True only when the chosen camera is the front-facing one; this drives preview
            // mirroring.
            currentCameraIsFront = cameraName == frontCamera

            val capturer = enumerator.createCapturer(cameraName, object : CameraVideoCapturer.CameraEventsHandler {
                override fun onCameraError(errorDescription: String?) {
                    Log.w(TAG, "camera error: $errorDescription")
                }
                override fun onCameraDisconnected() { Log.w(TAG, "camera disconnected") }
                override fun onCameraFreezed(errorDescription: String?) {
                    Log.w(TAG, "camera freezed: $errorDescription")
                }
                override fun onCameraOpening(cameraName: String?) {}
                override fun onFirstFrameAvailable() {}
                override fun onCameraClosed() {}
            }) ?: run {
                Log.w(TAG, "startLocalVideo: createCapturer returned null")
                return
            }
            videoCapturer = capturer

            val helper = SurfaceTextureHelper.create("CaptureThread", eglBaseLazy.eglBaseContext)
            surfaceTextureHelper = helper

            val source = pcFactory.createVideoSource(/* isScreencast = */ false)
            videoSource = source

            // The capturer must be initialized with the texture helper and source observer before
            // startCapture.
            capturer.initialize(helper, context.applicationContext, source.capturerObserver)
            // Requests 1280x720 frames at 30 fps.
            capturer.startCapture(1280, 720, 30)

            val track = pcFactory.createVideoTrack("video0", source)
            track.setEnabled(true)
            localVideoTrack = track
            pc.addTrack(track, listOf("stream0"))
            // Renderers may already be registered through attachVideoRenderers, in which case the
            // preview starts now.
            attachLocalSinkIfReady()
        } catch (e: Exception) {
            Log.w(TAG, "startLocalVideo failed: ${e.message}")
            // Tear down anything partially created so no camera stays held.
            stopLocalVideo()
        }
    }

    private fun stopLocalVideo() {
        // The sink is removed while the track reference still exists; once it is nulled, the
        // renderer could no longer be detached from it.
        localVideoTrack?.let { track ->
            localRenderer?.let { track.removeSink(it) }
        }
        localVideoTrack?.dispose()
        localVideoTrack = null
        try {
            videoCapturer?.stopCapture()
        } catch (_: Exception) {
            // Capture may never have started; nothing worth surfacing here.
        }
        videoCapturer?.dispose()
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        cameraEnumerator = null
    }

    private fun attachLocalSinkIfReady() {
        val track = localVideoTrack ?: return
        val renderer = localRenderer ?: return
        // Only the front camera preview is mirrored, so it looks like a mirror to the user.
        renderer.setMirror(currentCameraIsFront)
        track.addSink(renderer)
    }

    private fun attachRemoteSinkIfReady() {
        val track = remoteVideoTrack ?: return
        val renderer = remoteRenderer ?: return
        track.addSink(renderer)
    }

    /**
     * Initialize both SurfaceViewRenderers against this manager's shared
     * EglBase and attach any local/remote tracks already available.
     *
     * Safe to call before or after startCall/answerCall — sink attachment
     * re-runs whenever a track/renderer pair becomes available, in whatever
     * order that happens.
     */
    fun attachVideoRenderers(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) {
        local.init(eglBaseLazy.eglBaseContext, null)
        remote.init(eglBaseLazy.eglBaseContext, null)
        localRenderer = local
        remoteRenderer = remote
        attachLocalSinkIfReady()
        attachRemoteSinkIfReady()
    }

    /**
     * Tear down the renderer wiring — safe to call before attachVideoRenderers()
     * was ever called (audio-only calls) or more than once; no-ops when
     * nothing was attached.
     */
    fun detachVideoRenderers() {
        // Sinks are removed before the renderers are released, so tracks stop sending frames to
        // released renderers.
        localVideoTrack?.let { track -> localRenderer?.let { track.removeSink(it) } }
        remoteVideoTrack?.let { track -> remoteRenderer?.let { track.removeSink(it) } }
        localRenderer?.release()
        remoteRenderer?.release()
        localRenderer = null
        remoteRenderer = null
    }

    /**
     * Flip between the device's front and rear camera mid-call. No-op for
     * audio-only calls (videoCapturer stays null).
     */
    fun switchCamera() {
        val capturer = videoCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // Runs on the camera thread; only the renderer update is posted to the main
                // thread.
                currentCameraIsFront = isFrontCamera
                onMain { localRenderer?.setMirror(isFrontCamera) }
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                Log.w(TAG, "switchCamera failed: $errorDescription")
            }
        })
    }

    /**
     * Toggle the local camera track's outbound media without tearing down
     * the capturer itself.
     */
    fun setVideoEnabled(enabled: Boolean) {
        // Only the track's enabled flag changes; the capturer keeps running and the camera stays
        // open.
        localVideoTrack?.setEnabled(enabled)
    }

    /** Caller flow: create an offer, set it as local description, then deliver it. */
    fun startCall(
        withVideo: Boolean,
        onOfferReady: (SessionDescription) -> Unit,
        onFailure: (String) -> Unit
    ) {
        try {
            createPeerConnection(withVideo)

            peerConnection?.createOffer(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // Run on the main thread, where endCall disposes the connection, so an ended call's
                    // connection is never used.
                    onMain { peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(s: SessionDescription?) {}
                        override fun onSetFailure(error: String?) {
                            onMain { onFailure(error ?: "setLocalDescription failed") }
                        }
                        override fun onSetSuccess() {
                            onMain { onOfferReady(desc) }
                        }
                        override fun onCreateFailure(error: String?) {}
                    }, desc) }
                }
                override fun onCreateFailure(error: String?) {
                    onMain { onFailure(error ?: "createOffer failed") }
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, MediaConstraints())
        } catch (e: Exception) {
            // Synchronous failures from setup are reported on the calling thread. Failures from
            // the async SDP steps are posted to the main thread.
            onFailure(e.message ?: "startCall failed")
        }
    }

    /** Callee flow: apply remote offer, create an answer, set it locally, then deliver it. */
    fun answerCall(
        remoteOfferSdp: String,
        withVideo: Boolean,
        onAnswerReady: (SessionDescription) -> Unit,
        onFailure: (String) -> Unit
    ) {
        try {
            createPeerConnection(withVideo)

            // The SDP text is not checked here; a malformed offer shows up through onSetFailure.
            val offer = SessionDescription(SessionDescription.Type.OFFER, remoteOfferSdp)
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription?) {}
                override fun onSetFailure(error: String?) {
                    onMain { onFailure(error ?: "setRemoteDescription (offer) failed") }
                }
                override fun onSetSuccess() {
                    // The answer is created only after the remote offer has been applied.
                    // On the main thread, as in startCall.
                    onMain { peerConnection?.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(desc: SessionDescription) {
                            // On the main thread, as in startCall.
                            onMain { peerConnection?.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(s: SessionDescription?) {}
                                override fun onSetFailure(error: String?) {
                                    onMain { onFailure(error ?: "setLocalDescription failed") }
                                }
                                override fun onSetSuccess() {
                                    onMain { onAnswerReady(desc) }
                                }
                                override fun onCreateFailure(error: String?) {}
                            }, desc) }
                        }
                        override fun onCreateFailure(error: String?) {
                            onMain { onFailure(error ?: "createAnswer failed") }
                        }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) {}
                    }, MediaConstraints()) }
                }
                override fun onCreateFailure(error: String?) {}
            }, offer)
        } catch (e: Exception) {
            onFailure(e.message ?: "answerCall failed")
        }
    }

    /** Caller applies the callee's answer. */
    fun setRemoteAnswer(sdp: String, onFailure: (String) -> Unit) {
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        // Success is silent; only failure reaches the caller.
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(s: SessionDescription?) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {
                onMain { onFailure(error ?: "setRemoteDescription (answer) failed") }
            }
        }, answer)
    }

    /** Add a single remote ICE candidate. */
    fun addRemoteIceCandidate(sdpMid: String, sdpMLineIndex: Int, sdp: String) {
        // Does nothing when no call is active.
        peerConnection?.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, sdp))
    }

    fun setMuted(muted: Boolean) {
        // Mutes at the audio device module rather than disabling the track. It does nothing before
        // the first call, since the module is created in ensureFactory.
        audioDeviceModule?.setMicrophoneMute(muted)
    }

    fun setSpeakerOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    fun endCall() {
        // Renderers are detached before stopLocalVideo nulls the local track, so its sink can
        // still be removed.
        detachVideoRenderers()
        stopLocalVideo()
        remoteVideoTrack = null
        // The connection is closed before it is disposed. The factory, audio device module and
        // EglBase are kept for the next call.
        peerConnection?.close()
        try {
            peerConnection?.dispose()
        } catch (e: Exception) {
            Log.w(TAG, "peerConnection.dispose() failed: ${e.message}")
        }
        peerConnection = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
        releaseAudioFocus()
        releaseProximityWakeLock()
        // Reset so a later audio-only call can take the proximity lock again.
        isVideoCall = false
    }
}

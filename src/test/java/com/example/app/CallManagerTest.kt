package com.example.app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import dev.onvoid.webrtc.media.video.VideoFrame
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper, where CallManager hands its callbacks, until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    class CountingRenderer(context: Context) : SurfaceViewRenderer(context) {
        @Volatile var frames = 0

        override fun onVideoFrame(frame: VideoFrame) {
            super.onVideoFrame(frame)
            frames++
        }
    }

    /** Connects the two managers through what their own callbacks hand over, as signalling would. */
    private fun connect(caller: CallManager, callee: CallManager, withVideo: Boolean) {
        val states = mutableMapOf<CallManager, PeerConnectionState>()
        caller.onConnectionStateChange = { states[caller] = it }
        callee.onConnectionStateChange = { states[callee] = it }
        val callerCandidates = mutableListOf<org.webrtc.IceCandidate>()
        caller.onLocalIceCandidate = { callerCandidates += it }
        callee.onLocalIceCandidate = { caller.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }

        var offer: String? = null
        caller.startCall(withVideo, { offer = it.description }, { fail(it) })
        waitFor("offer") { offer != null }
        var answer: String? = null
        callee.answerCall(offer!!, withVideo, { answer = it.description }, { fail(it) })
        waitFor("answer") { answer != null }
        caller.setRemoteAnswer(answer!!) { fail(it) }
        waitFor("caller candidates") { callerCandidates.isNotEmpty() }
        callerCandidates.forEach { callee.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }
        caller.onLocalIceCandidate = { callee.addRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }
        waitFor("both connected") {
            states[caller] == PeerConnectionState.CONNECTED && states[callee] == PeerConnectionState.CONNECTED
        }
    }

    @Test
    fun videoCallConnectsDeliversFramesAndConnectsAgainAfterEndCall() {
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", front)
        val caller = CallManager(app)
        val callee = CallManager(app)
        val remote = CountingRenderer(app)
        callee.attachVideoRenderers(CountingRenderer(app), remote)

        connect(caller, callee, withVideo = true)
        waitFor("remote video frames") { remote.frames > 0 }
        caller.setMuted(true)
        caller.setSpeakerOn(true)
        caller.switchCamera()
        caller.setVideoEnabled(false)

        caller.endCall()
        callee.endCall()
        connect(caller, callee, withVideo = false)
        caller.endCall()
        callee.endCall()
    }

    @Test
    fun callEndedWhileTheOfferIsCreatedHandsNothingOn() {
        val manager = CallManager(app)
        var handedOn: Any? = null
        manager.startCall(false, { handedOn = it }, { handedOn = it })
        manager.endCall()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(handedOn)
    }

    @Test
    fun malformedOfferReachesAnswerCallsOnFailure() {
        var error: String? = null
        CallManager(app).answerCall("not an sdp", false, { fail("answered a malformed offer") }, { error = it })
        waitFor("onFailure") { error != null }
    }
}

/*
 * Builds and drives the WebRTC media side of one call. startCall initializes the library, creates
 * the static factory, audio source and optional camera capturer, assembles a local stream, opens a
 * peer connection with the call's ICE servers and, on the offering side, creates an offer.
 * Signalling JSON enters through setRemoteDescription and addIceCandidate, while created
 * descriptions and connection events leave through observers built around the call. renegotiate
 * swaps every sender for the tracks of a rebuilt local stream and may send a new offer. The static
 * fields are shared by all sessions, and startCall must run before any method that uses
 * peerConnection or the factory.
 */
package com.milatro.call;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.IceServer;
import unnamed.IceCandidateData;
import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintUtils;
import unnamed.SessionDescriptionData;
import unnamed.JsonUtils;

public final class CallSession {
    /**
     * Replaced with a new EGL instance on each startCall; its context is shared by the encoder and
     * decoder factories and the capture texture helper, and is handed to the call.
     */
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    /**
     * Static, so each startCall replaces the factory seen by every session; renegotiate builds its
     * new stream and tracks from whatever factory is current.
     */
    public static PeerConnectionFactory peerConnectionFactory;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public static CameraVideoCapturer videoCapturer;

    /**
     * Assigned in each constructor from the call client's executor; createAnswer, setMicMuted and
     * getStats post their work here.
     */
    public static ScheduledExecutorService executor;

    public final MilatroCall call;
    public final Listener listener;
    /**
     * Read once in startCall to build the peer connection configuration, so later edits to this
     * list do not reach an existing connection.
     */
    public final LinkedList<IceServer> iceServers;

    public final Context context;

    /**
     * Filled only when this side creates an offer, in startCall or renegotiate; answers use
     * constraints passed in by the caller.
     */
    public MediaConstraints sdpConstraints;
    public MediaStream mediaStream;
    public SurfaceTextureHelper surfaceTextureHelper;

    public PeerConnection peerConnection;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    /**
     * Never assigned in this class; SdpSetObserver reads its type and text after a local
     * description has been set.
     */
    public SessionDescription localDescription;

    /**
     * Holds one RtpSender per track added to the peer connection, so renegotiate can remove each
     * one before adding the rebuilt stream's tracks.
     */
    public final ArrayList<RtpSender> senders = new ArrayList<>();

    /**
     * Set true first thing in startCall, before any step that could throw.
     */
    public boolean started = false;
    public boolean connected = false;

    /**
     * Non-null only while onFrameCaptured is turning one frame into a snapshot; frames arriving in
     * that window are passed on to the video source but not used.
     */
    public VideoFrame lastFrame;
    /**
     * One-shot request: the next usable frame becomes a bitmap, the result is reported, and the
     * field is reset to null.
     */
    public CallbackListener<Bitmap> snapshotListener;
    /**
     * Notified after the video source whenever capture starts or stops, in both startCall and
     * renegotiate.
     */
    public MilatroCall.CaptureSessionListener captureListener;

    /**
     * Only stores references; no media objects exist until startCall. Writing the static executor
     * means the most recently built session decides where every session's posted work runs.
     */
    public CallSession(MilatroCall call, LinkedList<IceServer> iceServers, Listener listener) {
        this.call = call;
        this.context = call.getContext();
        this.listener = listener;
        this.iceServers = iceServers;
        executor = this.call.getClient().getExecutor();
    }

    /**
     * Outgoing events for the signalling layer; SdpSetObserver calls onLocalDescription once a
     * local description has been set.
     */
    public interface Listener {
        void onLocalDescription(SessionDescriptionData sdp);

        void onIceCandidate(IceCandidateData ice);

        void onConnectionStateChanged(int state);

        void onAddStream(MediaStream remoteStream);
    }

    /**
     * Uses the Camera2 enumerator when the device supports it, else Camera1 with capture to
     * texture enabled; returns null when no device yields a capturer.
     */
    public static CameraVideoCapturer createCameraCapturer(Context context) {
        if (Camera2Enumerator.isSupported(context.getApplicationContext()))
            return pickCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        return pickCameraCapturer(new Camera1Enumerator(true));
    }

    /**
     * Two passes over the device names make any front camera win over the first back one; a device
     * whose createCapturer returns null is skipped. An empty name list returns null.
     */
    public static CameraVideoCapturer pickCameraCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * isCreateOffer true makes this side the offerer; with false, setup stops after the tracks are
     * added and an answer is created only after a remote offer is set, through SdpSetObserver.
     */
    public void startCall(boolean isCreateOffer) {
        started = true;

        final boolean hasVideo = call.isVideoCall();
        // Library initialization runs on every startCall and must precede building the factory.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());

        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        // Encoder factory uses the shared EGL context with the Intel VP8 and H.264 High Profile
        // options turned off.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglContext);
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        // Every audio constraint goes in the mandatory list: echo cancellation, gain control,
        // high-pass filter and noise suppression on, audio mirroring off.
        MediaConstraints audioConstraints = new MediaConstraints();
        MediaConstraintUtils.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);

        // The millisecond timestamp suffix gives the stream and track ids built here different
        // values from those built by a renegotiate in a later millisecond.
        mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        // Audio always starts enabled here, whatever the call's mute state; renegotiate instead
        // restores it from call.isMute().
        audioTrack.setEnabled(true);
        mediaStream.addTrack(audioTrack);

        if (hasVideo) {
            videoCapturer = createCameraCapturer(context);
        }
        // Without a camera capturer the call goes on with no local video.
        if (hasVideo && videoCapturer != null) {
            // The texture helper runs its own capture thread on the shared EGL context, so
            // captured frames stay as textures usable by the encoder.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Defaults are 800x480 at 30 fps; QUALITY_720P, for example, gives 1280x720, while a
            // null quality or one not listed keeps 800x480. The frame rate is always 30.
            int width = 800;
            int height = 480;
            int frameRate = 30;
            if (call.getVideoQuality() != null) {
                switch (call.getVideoQuality()) {
                    case QUALITY_288P:
                        width = 352;
                        height = 288;
                        break;
                    case QUALITY_720P:
                        width = 1280;
                        height = 720;
                        break;
                    case QUALITY_1080P:
                        width = 1920;
                        height = 1080;
                        break;
                }
            }

            // Each callback first forwards to the video source so the track keeps receiving
            // frames, then serves the optional capture and snapshot listeners.
            videoCapturer.initialize(surfaceTextureHelper, context, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                    if (captureListener != null) {
                        captureListener.onCapturerStarted();
                    }
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                    if (captureListener != null) {
                        captureListener.onCapturerStopped();
                    }
                }

                @Override
                public void onFrameCaptured(VideoFrame videoFrame) {
                    videoSource.getCapturerObserver().onFrameCaptured(videoFrame);

                    // With no pending snapshot request, frames only flow to the video source.
                    if (snapshotListener == null) {
                        return;
                    }

                    if (lastFrame != null) {
                        return;
                    }

                    // lastFrame marks a conversion in progress until both fields are cleared
                    // below.
                    lastFrame = videoFrame;
                    Bitmap snapshot = JsonUtils.videoFrameToBitmap(videoFrame);
                    // A freshly created bitmap of the same size and config has every pixel zero,
                    // so sameAs is true only for an entirely zero snapshot, which is reported as
                    // error code 1.
                    Bitmap emptyBmp = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getConfig());
                    if (!snapshot.sameAs(emptyBmp)) {
                        snapshotListener.onSuccess(snapshot);
                    } else {
                        snapshotListener.onError(new MilatroError(1, "Snapshot false"));
                    }

                    // Cleared whether the snapshot succeeded or not, so each request is answered
                    // once and a new one needs a listener set again.
                    snapshotListener = null;
                    lastFrame = null;
                }
            });
            // Capture starts before the track is created; frames only reach the track after it is
            // made from the same video source.
            videoCapturer.startCapture(width, height, frameRate);

            videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);

            // Only reached when capture started, so an audio-only start leaves the call's EGL
            // context unchanged.
            call.eglContext = eglContext;
        }
        // Published before onLocalStream fires, so the listener can read the stream from the call.
        call.localStream = mediaStream;

        MilatroCall.MilatroCallListener callListener = call.callListener;
        if (callListener != null) {
            callListener.onLocalStream(call);
        }

        //create SDP observer
        LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, call);
        // The local SDP observer is used below only when this side creates an offer; the answer
        // path builds its own with false.
        PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver(call);

        // Each configured server becomes one WebRTC ICE server with its url, username and
        // password; an empty list gives a configuration with no STUN or TURN servers.
        List<PeerConnection.IceServer> iceServerList = new LinkedList<>();
        for (IceServer iceServer : iceServers) {
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer
                    .builder(iceServer.url);
            builder.setUsername(iceServer.username);
            builder.setPassword(iceServer.password);
            iceServerList.add(builder.createIceServer());
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServerList);
        // APP_TO_PHONE calls use the max-compat bundle policy; every other call type uses
        // balanced.
        if (call.getCallType() == CallType.APP_TO_PHONE) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // RTCP must share the RTP port, candidates are gathered continually as networks change,
        // unified plan lets tracks be added one by one with addTrack, and TCP candidates are not
        // gathered.
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, peerConnectionObserver);
        // Marked only after the peer connection exists.
        call.connectingMedia = true;

        // Every track goes under this single fixed stream id, not the timestamped id of the local
        // stream.
        final String streamId = "ARDAMS";
        List<String> streamIds = Collections.singletonList(streamId);

        // Audio tracks are added before video, so senders and the offer's media sections keep that
        // order.
        if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
            for (AudioTrack audioTrack : mediaStream.audioTracks) {
                RtpSender rtpSender = peerConnection.addTrack(audioTrack, streamIds);
                senders.add(rtpSender);
            }
        }
        if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                RtpSender rtpSender = peerConnection.addTrack(videoTrack, streamIds);
                senders.add(rtpSender);
            }
        }

        // Remote audio is always requested; remote video only for video calls. The created offer
        // goes to the local SDP observer.
        if (isCreateOffer) {
            sdpConstraints = new MediaConstraints();
            MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (hasVideo) {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }
            peerConnection.createOffer(localSdpObserver, sdpConstraints);
        }
    }

    /**
     * Runs on the shared executor; SdpSetObserver calls this after a remote offer is set,
     * supplying its own observer and constraints.
     */
    public void createAnswer(final LocalSdpObserver localSdpObserver, final MediaConstraints sdpConstraints) {
        CallSession.executor.execute(() -> peerConnection.createAnswer(localSdpObserver, sdpConstraints));
    }

    /**
     * A null track, as before startCall, makes this a no-op. Only the current track changes, and
     * renegotiate rebuilds it from call.isMute() rather than from this flag.
     */
    public void setMicMuted(boolean isMuted) {
        CallSession.executor.execute(() -> {
            if (audioTrack != null) {
                audioTrack.setEnabled(!isMuted);
            }
        });
    }

    /**
     * The type accepts codes 0, 1, 2 or the names offer, pranswer, answer, in any case; for
     * example "2" becomes ANSWER with isOffer false. Any other type stays unmapped, which leaves
     * the OFFER default and isOffer true.
     */
    public void setRemoteDescription(MilatroCall call, JSONObject data) {
        try {
            String type = data.getString("type");
            String sdp = data.getString("sdp");

            boolean isOffer = true;
            if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("offer")) {
                type = "offer";
                isOffer = true;
            } else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("pranswer")) {
                type = "pranswer";
                isOffer = false;
            } else if (type.equalsIgnoreCase("2") || type.equalsIgnoreCase("answer")) {
                type = "answer";
                isOffer = false;
            }

            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            switch (type) {
                case "offer":
                    sdpType = SessionDescription.Type.OFFER;
                    break;
                case "pranswer":
                    sdpType = SessionDescription.Type.PRANSWER;
                    break;
                case "answer":
                    sdpType = SessionDescription.Type.ANSWER;
                    break;
            }
            // false marks a remote description; isOffer true makes the observer create an answer
            // once the offer is set.
            SdpSetObserver sdpSetObserver = new SdpSetObserver(false, isOffer, call);
            SessionDescription sessionDescription = new SessionDescription(sdpType, sdp);
            peerConnection.setRemoteDescription(sdpSetObserver, sessionDescription);
        } catch (Exception ex) {
            Logger.getLogger(CallSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Needs the sdpMid, sdpMLineIndex and candidate keys; SdpSetObserver also feeds queued
     * candidates through here once both descriptions are ready.
     */
    public void addIceCandidate(JSONObject data) {
        try {
            String sdpMid = data.getString("sdpMid");
            int sdpMLineIndex = data.getInt("sdpMLineIndex");
            String candidate = data.getString("candidate");
            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception ex) {
            Logger.getLogger(CallSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Posts the stats request on the executor and reports from the library's callback. Only
     * inbound-rtp entries with a kind count, and for each kind the last matching entry wins;
     * fields with no entry keep their default.
     */
    public void getStats(final MilatroCall.CallStatsListener listener) {
        executor.execute(() -> peerConnection.getStats(rtcStatsReport -> {
            MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
            stats.timeStamp = System.currentTimeMillis();
            for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
                Map<String, Object> members = entry.getValue().getMembers();
                if (entry.getValue().getType().equals("inbound-rtp")) {
                    if (members.containsKey("kind")) {
                        String kind = (String) members.get("kind");
                        if (kind == null) {
                            continue;
                        }
                        // These casts match the Java types WebRTC uses for these members. intValue
                        // keeps only the low 32 bits, so 3,000,000,000 received bytes become
                        // -1,294,967,296.
                        BigInteger bytesReceivedObj = (BigInteger) members.get("bytesReceived");
                        Long packetsReceivedObj = (Long) members.get("packetsReceived");
                        Integer packetsLostObj = (Integer) members.get("packetsLost");
                        if (kind.equals("audio")) {
                            stats.callBytesReceived = bytesReceivedObj != null ? bytesReceivedObj.intValue() : 0;
                            stats.callPacketsReceived = packetsReceivedObj != null ? packetsReceivedObj.intValue() : 0;
                            stats.callPacketsLost = packetsLostObj != null ? packetsLostObj : 0;
                        }
                        if (kind.equals("video")) {
                            stats.videoBytesReceived = bytesReceivedObj != null ? bytesReceivedObj.intValue() : 0;
                            stats.videoPacketsReceived = packetsReceivedObj != null ? packetsReceivedObj.intValue() : 0;
                            stats.videoPacketsLost = packetsLostObj != null ? packetsLostObj : 0;
                        }
                    }
                }
            }
            listener.onCallStats(stats);
        }));
    }

    /**
     * Reuses the existing peer connection and audio source. startCapture false leaves no video
     * track in the rebuilt stream; for example, renegotiate(true, false) re-adds only the audio
     * sender and offers with OfferToReceiveVideo false.
     */
    public void renegotiate(boolean isVideoCall, boolean startCapture) {
        // The current EGL context is handed to the call even when no capture is restarted.
        call.eglContext = eglContext;
        for (RtpSender sender : senders) {
            peerConnection.removeTrack(sender);
        }
        // Cleared after the loop so the list can refill with the rebuilt stream's senders.
        senders.clear();
        mediaStream.dispose();
        mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        // Unlike startCall, the new audio track honours the call's current mute state.
        audioTrack.setEnabled(!call.isMute());
        mediaStream.addTrack(audioTrack);
        // Each capture start stops and disposes the capturer, texture helper and video source of
        // the previous one, then builds new ones, replacing the static ones.
        if (startCapture) {
            if (videoCapturer != null) {
                try {
                    // An interrupt is rethrown unchecked, ending renegotiate here with the old
                    // senders already removed and the old stream disposed.
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            // A null result skips all video setup below, leaving an audio-only stream.
            videoCapturer = createCameraCapturer(context);
        }
        if (startCapture && videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Same table as startCall: 800x480 default, 352x288, 1280x720 or 1920x1080 by quality,
            // always 30 fps.
            int width = 800;
            int height = 480;
            int frameRate = 30;
            if (call.getVideoQuality() != null) {
                switch (call.getVideoQuality()) {
                    case QUALITY_288P:
                        width = 352;
                        height = 288;
                        break;
                    case QUALITY_720P:
                        width = 1280;
                        height = 720;
                        break;
                    case QUALITY_1080P:
                        width = 1920;
                        height = 1080;
                        break;
                }
            }

            // Same forwarding and one-shot snapshot handling as the observer built in startCall.
            videoCapturer.initialize(surfaceTextureHelper, context, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                    if (captureListener != null) {
                        captureListener.onCapturerStarted();
                    }
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                    if (captureListener != null) {
                        captureListener.onCapturerStopped();
                    }
                }

                @Override
                public void onFrameCaptured(VideoFrame videoFrame) {
                    videoSource.getCapturerObserver().onFrameCaptured(videoFrame);

                    if (snapshotListener == null) {
                        return;
                    }

                    if (lastFrame != null) {
                        return;
                    }

                    lastFrame = videoFrame;
                    Bitmap snapshot = JsonUtils.videoFrameToBitmap(videoFrame);
                    Bitmap emptyBmp = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getConfig());
                    if (!snapshot.sameAs(emptyBmp)) {
                        snapshotListener.onSuccess(snapshot);
                    } else {
                        snapshotListener.onError(new MilatroError(1, "Snapshot false"));
                    }

                    snapshotListener = null;
                    lastFrame = null;
                }
            });

            videoCapturer.startCapture(width, height, frameRate);

            videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);

            // The call is marked a video call only when a capturer was actually started.
            call.setVideoCall(true);
        }
        // Replaces the call's stream reference before listeners are told.
        call.localStream = mediaStream;

        final String streamId = "ARDAMS";
        // Rebuilt tracks reuse the fixed stream id from startCall.
        List<String> streamIds = Collections.singletonList(streamId);

        if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
            for (AudioTrack audioTrack : mediaStream.audioTracks) {
                RtpSender rtpSender = peerConnection.addTrack(audioTrack, streamIds);
                senders.add(rtpSender);
            }
        }
        if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                RtpSender rtpSender = peerConnection.addTrack(videoTrack, streamIds);
                senders.add(rtpSender);
            }
        }

        // Fired after the new tracks are attached, so the listener sees the stream the peer
        // connection is sending.
        MilatroCall.MilatroCallListener callListener = call.callListener;
        if (callListener != null) {
            callListener.onLocalStream(call);
        }

        // The first flag decides whether a new offer is sent
        if (isVideoCall) {
            // Remote video is requested only when capture restarted; otherwise the offer requests
            // audio alone.
            sdpConstraints = new MediaConstraints();
            MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (startCapture) {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }
            LocalSdpObserver localSdpObserver = new LocalSdpObserver(true, call);
            peerConnection.createOffer(localSdpObserver, sdpConstraints);
        }

    }
}

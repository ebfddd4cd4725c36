package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.ListenerRegistry;
import unnamed.ErrorNotifier;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.MediaConstraintUtils;
import unnamed.RequestData;
import unnamed.RequestDispatcher;
import unnamed.RequestParams;
import unnamed.CommandType;
import unnamed.SdpObserverAdapter;
import unnamed.JsonUtils;

/**
 * Holds one published or subscribed media track of a room with its peer connection, WebRTC
 * sources, capturer and renderers. Fields are public and shared with other classes in the package.
 */
public class MilatroVideoTrack {

    private static final Logger logger = Logger.getLogger(MilatroVideoTrack.class.getName());

    public enum MediaType {
        AUDIO(1), VIDEO(2);

        private final short value;

        private MediaType(int value) {
            this.value = (short) value;
        }

        /**
         * Any value other than 2 maps to AUDIO, including 0 and unknown values.
         */
        public static MediaType getType(int mediaType) {
            switch (mediaType) {
                case 2:
                    return VIDEO;
                default:
                    return AUDIO;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        private final short value;

        private MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum TrackType {
        CAMERA(0), SCREEN(1), PLAYER(2);

        private final short value;

        private TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public String userId;
    public String roomId;
    public String trackId;
    public String localId;
    public String serverPcId;
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean screenCapture = false;
    public TrackType trackType = TrackType.CAMERA;
    public boolean local;
    public boolean player;
    public boolean captureStopped;

    public PeerConnection peerConnection;
    public PeerConnectionHolder webRtcManager;

    public MediaStream mediaStream;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public SurfaceViewRenderer surfaceView;
    public TextureViewRenderer textureView;
    public CaptureSessionListener captureSessionListener;

    public MilatroClient client;

    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;

    public boolean hasCameras = true;
    public boolean usingRearCamera = true;
    public String frontCameraId = "";
    public String rearCameraId = "";

    public Listener listener;

    /**
     * Remote candidates that arrive before both descriptions are set wait here and are flushed in
     * arrival order by queueIceCandidate.
     */
    public final LinkedBlockingQueue<IceCandidateData> pendingCandidates =
        new LinkedBlockingQueue<>();
    public boolean remoteDescriptionSet;
    public boolean localDescriptionSet;

    public boolean released = false;

    /**
     * Gets track id.
     *
     * @return an id of this track
     */
    public String getId() {
        return trackId;
    }

    /**
     * Audio enabled.
     *
     * @return true if audio is enabled
     */
    public boolean audioEnabled() {
        return audioEnabled;
    }

    /**
     * Video enabled.
     *
     * @return true if video is enabled
     */
    public boolean videoEnabled() {
        return videoEnabled;
    }

    /**
     * Is screen capture.
     *
     * @return true if this track is a screen capture.
     */
    public boolean isScreenCapture() {
        return screenCapture;
    }

    /**
     * Gets owner id of track.
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets room id of this track.
     *
     * @return Room id
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Gets local id, could be null if it was not set.
     *
     * @return local id
     */
    public String getLocalId() {
        return localId;
    }

    public final void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * Sets listener
     *
     * @param listener a listener for event notifications
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the track is local to this client.
     *
     * @return true if local
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Gets type of track
     *
     * @return Track Type, see {@link TrackType}
     */
    public TrackType getTrackType() {
        return trackType;
    }

    public final void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    /**
     * Sets a listener to receive events when capture on this track is started or stopped.
     *
     * @param captureSessionListener a listener for capture event notifications
     */
    public void setCaptureSessionListener(CaptureSessionListener captureSessionListener) {
        this.captureSessionListener = captureSessionListener;
    }

    /**
     * Creates the peer connection for this track and starts the offer.
     *
     * @param publish boolean values, true if publish and false if subscribe
     */
    public final void connect(Context context, boolean publish) {
        // Builds one ICE server entry per item in MilatroVideo.iceServers. An empty list gives a
        // configuration with no ICE servers.
        List<PeerConnection.IceServer> iceServerList = new LinkedList<>();
        for (IceServer iceServer : MilatroVideo.iceServers) {
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(iceServer.url);
            builder.setUsername(iceServer.username);
            builder.setPassword(iceServer.password);
            iceServerList.add(builder.createIceServer());
        }
        PeerConnection.RTCConfiguration configuration =
            new PeerConnection.RTCConfiguration(iceServerList);
        configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        // Requires RTCP to be multiplexed on the RTP port and disables TCP candidates, so only UDP
        // candidates are gathered.
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // Unified Plan is the semantics that addTrack below is used with.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        webRtcManager = PeerConnectionHolder.getInstance(context);
        TrackPeerObserver observer = new TrackPeerObserver(this);
        PeerConnection connection;
        // The factory is static and shared by every track, so peer connection creation is
        // serialized on the shared holder.
        synchronized (webRtcManager) {
            connection = PeerConnectionHolder.factory.createPeerConnection(configuration, observer);
        }
        peerConnection = connection;

        // Publishing requires mediaStream to be set before this call. All its tracks get the same
        // stream label, so the remote side groups them into one stream.
        if (publish) {
            List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                for (AudioTrack track : mediaStream.audioTracks) {
                    peerConnection.addTrack(track, mediaStreamLabels);
                }
            }
            if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                for (VideoTrack track : mediaStream.videoTracks) {
                    peerConnection.addTrack(track, mediaStreamLabels);
                }
            }
        }

        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        if (audioEnabled) {
            MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "true",
                sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintUtils.addConstraint("OfferToReceiveAudio", "false",
                sdpMediaConstraints.mandatory);
        }
        // A screen capture track still asks to receive video when videoEnabled is false.
        if (videoEnabled || screenCapture) {
            MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "true",
                sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintUtils.addConstraint("OfferToReceiveVideo", "false",
                sdpMediaConstraints.mandatory);
        }
        peerConnection.createOffer(new SdpObserverAdapter(this, true), sdpMediaConstraints);
    }

    /**
     * Releases this track: removes it from its room, disposes the peer connection and renderers
     * and, for a local track, the media sources and the capturer.
     */
    public void release() {
        // The track may be registered under its server id or its local id, so both keys are
        // removed.
        if (client != null && roomId != null) {
            MilatroRoom room = client.rooms.get(roomId);
            if (room != null) {
                if (trackId != null) room.localTracks.remove(trackId);
                if (localId != null) room.localTracks.remove(localId);
            }
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.release();
            textureView = null;
        }
        // Sources and the capturer are disposed only for a local track; a remote track's media
        // comes from its peer connection.
        if (local) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (videoCapturer != null) {
                // A failure in stopCapture is logged so that the capturer is still disposed and
                // the later sources are still released.
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, null, e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    /**
     * Gets a <code>SurfaceViewRenderer</code> for this track
     *
     * @param context a context
     * @return a <code>SurfaceViewRenderer</code> view.
     */
    public SurfaceViewRenderer getView(Context context) {
        // Creates the renderer once and then returns the same one. After release the next call
        // creates a new one.
        if (surfaceView == null) {
            surfaceView = new SurfaceViewRenderer(context);
        }
        return surfaceView;
    }

    /**
     * Gets a <code>TextureViewRenderer</code> for this track
     *
     * @param context a context
     * @return a <code>TextureViewRenderer</code> view.
     */
    public TextureViewRenderer getView2(Context context) {
        if (textureView == null) {
            textureView = new TextureViewRenderer(context);
        }
        return textureView;
    }

    /**
     * Renders the video of this track into the {@link SurfaceViewRenderer} returned by
     * {@link #getView(Context)}, scaled with <code>SCALE_ASPECT_FIT</code>.
     *
     * @param isMirror render the video in mirror mode.
     */
    public void renderView(boolean isMirror) {
        renderView(isMirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    /**
     * Renders the video of this track into the {@link SurfaceViewRenderer} returned by
     * {@link #getView(Context)}, scaled with <code>SCALE_ASPECT_FIT</code>.
     *
     * @param isMirror render the video in mirror mode.
     * @param events   a renderer's events.
     */
    public void renderView(boolean isMirror, RendererCommon.RendererEvents events) {
        renderView(isMirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    /**
     * Renders the video of this track into the {@link SurfaceViewRenderer} returned by
     * {@link #getView(Context)}.
     *
     * @param isMirror    render the video in mirror mode.
     * @param scalingType the type of scaling.
     */
    public void renderView(boolean isMirror, RendererCommon.ScalingType scalingType) {
        renderView(isMirror, scalingType, null);
    }

    /**
     * Renders the video of this track into the {@link SurfaceViewRenderer} returned by
     * {@link #getView(Context)}.
     *
     * @param isMirror    render the video in mirror mode.
     * @param scalingType the type of scaling.
     * @param events      a renderer's events.
     */
    public void renderView(boolean isMirror, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        // webRtcManager is set only by connect, and surfaceView only by getView, so both must have
        // run first. A remote track with no video tracks renders nothing.
        if (this.local) {
            webRtcManager.renderToSurface(videoTrack, surfaceView, isMirror, scalingType, events);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                webRtcManager.renderToSurface(mediaStream.videoTracks.get(0), surfaceView, isMirror, scalingType, events);
            }
        }
    }

    /**
     * Renders the video of this track into the {@link TextureViewRenderer} returned by
     * {@link #getView2(Context)}, scaled with <code>SCALE_ASPECT_FIT</code>.
     */
    public void renderView2() {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    /**
     * Renders the video of this track into the {@link TextureViewRenderer} returned by
     * {@link #getView2(Context)}, scaled with <code>SCALE_ASPECT_FIT</code>.
     *
     * @param events a renderer's events.
     */
    public void renderView2(RendererCommon.RendererEvents events) {
        renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    /**
     * Renders the video of this track into the {@link TextureViewRenderer} returned by
     * {@link #getView2(Context)}.
     *
     * @param scalingType the type of scaling.
     */
    public void renderView2(RendererCommon.ScalingType scalingType) {
        renderView2(scalingType, null);
    }

    /**
     * Renders the video of this track into the {@link TextureViewRenderer} returned by
     * {@link #getView2(Context)}.
     *
     * @param scalingType the type of scaling.
     * @param events      a renderer's events.
     */
    public void renderView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        // Same preconditions as renderView, using the renderer from getView2.
        if (this.local) {
            webRtcManager.renderToTexture(videoTrack, textureView, scalingType, events);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                webRtcManager.renderToTexture(mediaStream.videoTracks.get(0), textureView, scalingType, events);
            }
        }
    }

    /**
     * Mutes or unmutes the audio track of this track.
     *
     * @param mute boolean value
     */
    public void mute(boolean mute) {
        // Only toggles the local WebRTC track; neither audioEnabled nor the room is updated, see
        // sendAudioEnableNotification.
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    /**
     * Enables or disables the video track of this track.
     *
     * @param enable boolean value
     */
    public void enableVideo(boolean enable) {
        // Only toggles the local WebRTC track; the room is told through
        // sendVideoEnableNotification.
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Sends a request telling the room that audio of this track is enabled or disabled.
     */
    public void sendAudioEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        // Request ids come from a counter shared by all requests. It is incremented under the lock
        // so that concurrent callers never get the same id.
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (listener != null) {
            // The listener is keyed by the request id so the reply can be matched to it.
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        // 1 is the wire value of MediaType.AUDIO.
        int type = 1;

        // construct requestBody
        RequestData packet = new RequestData(CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);

        // construct params
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);

        packet.put("mediaType", type);
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        RequestDispatcher dispatcher = client.requestDispatcher;
        // Without a dispatcher the packet is not sent.
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Sends a request telling the room that video of this track is enabled or disabled.
     */
    public void sendVideoEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        // 2 is the wire value of MediaType.VIDEO.
        int type = 2;

        // construct requestBody
        RequestData packet = new RequestData(CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);

        // construct params
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);

        packet.put("mediaType", type);
        packet.put("enable", enable);
        packet.put("serverTrackId", trackId);
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Switches the camera capturer of this track to the other camera. Switching is asynchronous,
     * the result is reported to the listener. If the device lacks a camera, an error is reported.
     *
     * @param listener optional listener for camera switch result
     */
    public void switchCamera(final StatusListener listener) {
        // When the capturer is not a CameraVideoCapturer, for example during screen capture,
        // nothing happens and the listener is not called.
        if (hasCameras) {
            if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
                CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
                CameraVideoCapturer.CameraSwitchHandler handler = new CameraVideoCapturer.CameraSwitchHandler() {

                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // The flag flips only when the switch completes, so a failed switch leaves
                        // it unchanged.
                        usingRearCamera = !usingRearCamera;
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        if (listener != null) {
                            ErrorNotifier.notifyError(-1, errorDescription, listener);
                        }
                    }
                };
                String cameraId = usingRearCamera ? rearCameraId : frontCameraId;
                capturer.switchCamera(handler, cameraId);
            }
        } else {
            // Only one error is reported: missing both cameras first, then the rear one, then the
            // front one.
            if (JsonUtils.isBlank(frontCameraId) && JsonUtils.isBlank(rearCameraId)) {
                ErrorNotifier.notifyError(-1, "The device does not have any cameras", listener);
            } else if (JsonUtils.isBlank(rearCameraId)) {
                ErrorNotifier.notifyError(-1, "The device does not have a rear camera", listener);
            } else if (JsonUtils.isBlank(frontCameraId)) {
                ErrorNotifier.notifyError(-1, "The device does not have a front camera", listener);
            }
        }
    }

    /**
     * Switches the camera capturer of this track to the given camera. Switching is asynchronous,
     * the result is reported to the listener.
     *
     * @param listener     optional listener for camera switch result
     * @param cameraName   camera to switch to
     */
    public void switchCamera(final StatusListener listener, String cameraName) {
        // Unlike switchCamera(StatusListener), this does not update usingRearCamera.
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            CameraSwitchCallback handler = new CameraSwitchCallback(listener);
            CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
            capturer.switchCamera(handler, cameraName);
        }
    }

    /**
     * Creates a peer connection and publishes the media of this track.
     *
     * @param context a context
     */
    public void publish(Context context) {
        connect(context, true);
    }

    /**
     * Creates peer connection for subscribed tracks
     *
     * @param context a context
     */
    public void subscribe(Context context) {
        connect(context, false);
    }

    /**
     * Sets the listener that receives a local video snapshot.
     *
     * @param listener listener for video screenshot result
     */
    public void snapshotLocal(final CallbackListener<Bitmap> listener) {
        // Only stores the listener on the holder and replaces any listener set earlier. It does
        // nothing before connect has run.
        if (webRtcManager != null) {
            webRtcManager.localSnapshotListener = listener;
        }
    }

    /**
     * Sets the listener that receives a screen video snapshot.
     *
     * @param listener listener for video screenshot result
     */
    public void snapshotScreen(CallbackListener<Bitmap> listener) {
        // Only stores the listener on the holder and replaces any listener set earlier. It does
        // nothing before connect has run.
        if (webRtcManager != null) {
            webRtcManager.screenSnapshotListener = listener;
        }
    }

    // Candidates are held back until both the local and the remote description are set.
    public final synchronized void queueIceCandidate(final IceCandidateData candidate) {
        // Both flags must be set; until then every candidate is buffered.
        if (!localDescriptionSet || !remoteDescriptionSet) {
            pendingCandidates.add(candidate);
        } else {
            IceCandidateData pendingCandidate;
            // The backlog is flushed before the new candidate, which keeps arrival order. The
            // method is synchronized, so a concurrent call cannot interleave its candidates.
            while (!pendingCandidates.isEmpty()) {
                pendingCandidate = pendingCandidates.poll();
                // poll returns null if another thread emptied the public queue after the isEmpty
                // check.
                if (pendingCandidate != null) {
                    addIceCandidate(pendingCandidate);
                }
            }
            addIceCandidate(candidate);
        }
    }

    /**
     * Requires peerConnection, which is set by connect and cleared by release.
     */
    public final synchronized void addIceCandidate(final IceCandidateData candidate) {
        IceCandidate nativeCandidate =
            new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        peerConnection.addIceCandidate(nativeCandidate);
    }

    /**
     * These flags are read by connect to build the offer constraints, so they take effect only if
     * set before connect.
     */
    public final void disableAudio() {
        audioEnabled = false;
    }

    public final void disableVideo() {
        videoEnabled = false;
    }

    public final void enableScreenCapture() {
        screenCapture = true;
    }

    public final void setLocal() {
        local = true;
    }

    public interface Listener {
        public void onMediaAvailable();

        public void onMediaStateChange(MediaState media);
    }

    public interface CaptureSessionListener {
        public void onCapturerStarted(TrackType trackType);

        public void onCapturerStopped(TrackType trackType);
    }

    /**
     * Defaults: audio and video on, screen capture off, and no video dimensions until set.
     */
    public static class Options {
        private boolean audio = true;
        private boolean video = true;
        private boolean screen = false;
        private VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return this.audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return this.video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean isScreenCapture() {
            return this.screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return this.videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }
}

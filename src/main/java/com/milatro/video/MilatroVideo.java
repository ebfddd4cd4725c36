/*
 * Static entry points that join a video room, build a local audio and video track from the device
 * microphone and camera, free tracks and the shared WebRTC factory, and tie a call to a room.
 * startCall builds capture options from the call, creates the local track, then connects with a
 * room listener whose callbacks pass their work to the client's executor. Once the room connects,
 * publishLocalTrack publishes the local track, starts a per-call quality timer, starts any pending
 * screen capture and subscribes to the room's non-local tracks. State is shared through the static
 * PeerConnectionHolder fields, the ListenerRegistry counter and screen captures, and the client's
 * joiningRooms and activeCalls maps. release disposes the static factory that created tracks use,
 * so it belongs after a room's tracks are finished.
 */
package com.milatro.video;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.CallSession;
import com.milatro.call.MilatroCall2;
import com.milatro.call.VideoQuality;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.CallQualityTask;
import unnamed.ListenerRegistry;
import unnamed.CommandType;
import unnamed.EmptyStatusListener;
import unnamed.ErrorNotifier;
import unnamed.IceServer;
import unnamed.MediaConstraintUtils;
import unnamed.RequestData;
import unnamed.RemoteTrackListener;
import unnamed.RequestParams;
import unnamed.JsonUtils;

public class MilatroVideo {
    /**
     * Static, so every caller in the process shares this one list.
     */
    public static LinkedList<IceServer> iceServers = new LinkedList<>();

    static {
        Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Call this to connect to room
     *
     * @param roomToken The room token
     */
    public static MilatroRoom connect(MilatroClient milatroClient, String roomToken, MilatroRoomListener listener) {
        // The room is built in CONNECTING state with its listener attached before the join request
        // leaves, so a reply can reach the listener.
        MilatroRoom milatroRoom = new MilatroRoom(milatroClient);
        milatroRoom.setListener(listener);
        milatroRoom.state = MilatroRoom.State.CONNECTING;
        int requestId;
        // The increment happens under the shared lock so concurrent callers each get a distinct
        // id, one above the last id handed out.
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        // The room is keyed by request id so the reply carrying that id can find it. It is stored
        // before the request is queued, so even a fast reply finds it.
        milatroClient.joiningRooms.put(requestId, milatroRoom);
        RequestData requestData = new RequestData(
                CommandType.VIDEO_ENDPOINT_JOIN_ROOM);
        RequestParams.putRequestParams(requestId, requestData, "requestId", "roomToken", roomToken);
        // With no dispatcher nothing is sent, yet the room is still registered and returned in
        // CONNECTING state.
        if (milatroClient.requestDispatcher != null)
            milatroClient.requestDispatcher.enqueue(requestData);

        return milatroRoom;
    }

    /**
     * A null options object becomes the defaults, and no capture session listener is passed on.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options, StatusListener listener) {
        if (options == null) {
            options = new MilatroVideoTrack.Options();
        }
        return createLocalVideoTrack(context, options, null, listener);
    }

    /**
     * Options must be non-null here, because only the three-argument overload replaces null. The
     * camera permission is checked only when video is enabled, and the microphone permission only
     * when audio is enabled. A missing permission returns null and reports error -1, but only if a
     * listener was given.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options, MilatroVideoTrack.CaptureSessionListener captureSessionListener, StatusListener listener) {
        if (options.videoEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
            }
            return null;
        }
        if (options.audioEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PERMISSION_GRANTED) {
            if (listener != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
            }
            return null;
        }
        // The flags are copied from the options so the track keeps its own record of what it was
        // built with.
        MilatroVideoTrack localVideoTrack = new MilatroVideoTrack();
        localVideoTrack.local = true;
        localVideoTrack.audioEnabled = options.audioEnabled();
        localVideoTrack.videoEnabled = options.videoEnabled();
        localVideoTrack.screenCapture = options.isScreenCapture();
        localVideoTrack.setCaptureSessionListener(captureSessionListener);
        // The factory is a static field read after getInstance, so every local track is built from
        // the same shared factory.
        PeerConnectionHolder peerConnectionHolder = PeerConnectionHolder.getInstance(context);
        localVideoTrack.webRtcManager = peerConnectionHolder;
        PeerConnectionFactory factory = PeerConnectionHolder.factory;

        // Handle Audio
        MediaConstraints audioConstraints = new MediaConstraints();
        // The constraints are all mandatory, but they only take effect through the audio source
        // created below, which exists only when audio is enabled.
        MediaConstraintUtils.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtils.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);
        // Ids carry the current time in milliseconds, so two tracks created within the same
        // millisecond get the same stream id.
        localVideoTrack.mediaStream = factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());

        if (options.audioEnabled()) {
            AudioSource audioSource = factory.createAudioSource(audioConstraints);
            AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
            localVideoTrack.audioTrack = audioTrack;
            localVideoTrack.audioSource = audioSource;
            localVideoTrack.mediaStream.addTrack(audioTrack);
        }

        // Handle Video
        // Without a camera capturer the track has no video.
        VideoCapturer videoCapturer = options.videoEnabled() ? CallSession.createCameraCapturer(context) : null;
        if (videoCapturer != null) {
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerConnectionHolder.eglContext);
            VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            // The capture size defaults to 800 by 480 unless the options carry dimensions. The
            // frame rate is fixed at 30 fps.
            int videoWidth = 800;
            int videoHeight = 480;
            if (options.getVideoDimensions() != null) {
                videoWidth = options.getVideoDimensions().width;
                videoHeight = options.getVideoDimensions().height;
            }
            // WebRTC requires initialize before startCapture. The observer gets the holder, the
            // source and the track so captured frames are linked to this track.
            videoCapturer.initialize(surfaceTextureHelper, context, new CaptureObserver(peerConnectionHolder, videoSource, localVideoTrack));
            videoCapturer.startCapture(videoWidth, videoHeight, 30);
            VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            localVideoTrack.videoTrack = videoTrack;
            localVideoTrack.videoSource = videoSource;
            localVideoTrack.videoCapturer = videoCapturer;
            localVideoTrack.surfaceTextureHelper = surfaceTextureHelper;
            localVideoTrack.mediaStream.addTrack(videoTrack);
        }

        // Camera enumeration runs even for audio-only tracks. Camera2 is used when the device
        // supports it, otherwise Camera1.
        CameraEnumerator cameraEnumerator;
        if (Camera2Enumerator.isSupported(context)) {
            cameraEnumerator = new Camera2Enumerator(context);
        } else {
            cameraEnumerator = new Camera1Enumerator();
        }
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            // The first front-facing device in enumeration order is kept, and the loop stops at
            // that match.
            for (String deviceName : deviceNames) {
                if (cameraEnumerator.isFrontFacing(deviceName)) {
                    localVideoTrack.frontCameraId = deviceName;
                    break;
                }
            }
            // The first back-facing device is picked separately, so a device that reports neither
            // direction is never chosen.
            for (String deviceName : deviceNames) {
                if (cameraEnumerator.isBackFacing(deviceName)) {
                    localVideoTrack.rearCameraId = deviceName;
                    break;
                }
            }
        }
        // This is true only when both a front and a rear camera were found. A phone with only a
        // front camera gives false.
        localVideoTrack.hasCameras = !JsonUtils.isBlank(localVideoTrack.frontCameraId) && !JsonUtils.isBlank(localVideoTrack.rearCameraId);

        String deviceId = JsonUtils.getDeviceId(context);
        // The local id has the form deviceId-milliseconds, which makes it distinct per device and
        // creation time.
        localVideoTrack.localId = deviceId + "-" + System.currentTimeMillis();

        // onSuccess fires only on this path. The permission failures above return before it.
        if (listener != null) {
            listener.onSuccess();
        }

        return localVideoTrack;
    }

    /**
     * Releases the room's video tracks and the shared WebRTC resources
     */
    public static void release(MilatroRoom milatroRoom) {
        release(milatroRoom.client.context, milatroRoom);
    }


    /**
     * A null room skips straight to factory cleanup. The tracks are released from a snapshot list,
     * then the map is cleared, so the map is never iterated while tracks are released.
     */
    public static void release(Context context, MilatroRoom milatroRoom) {
        if (milatroRoom != null) {
            List<MilatroVideoTrack> localTracks = new ArrayList<>(milatroRoom.localTracks.values());
            for (int i = 0; i < localTracks.size(); i++) {
                localTracks.get(i).release();
            }
            milatroRoom.localTracks.clear();
        }

        //Clean PeerConnectionFactory
        PeerConnectionHolder peerConnectionHolder = PeerConnectionHolder.getInstance(context);
        // Locking the holder instance keeps this teardown from interleaving with other code that
        // locks the same instance. Each field is set to null after disposal, so a second release
        // call skips both dispose calls.
        synchronized (peerConnectionHolder) {
            if (PeerConnectionHolder.factory != null) {
                PeerConnectionHolder.factory.dispose();
                PeerConnectionHolder.factory = null;
            }
            if (PeerConnectionHolder.eglBase != null) {
                PeerConnectionHolder.eglBase.release();
                PeerConnectionHolder.eglBase = null;
            }
            PeerConnectionHolder.eglContext = null;
            PeerConnectionHolder.peerConnection = null;
        }
    }

    /**
     * Audio is always on and video follows the call type. A quality of 288P, 480P, 720P or 1080P
     * maps to the matching preset. A null or other quality leaves the dimensions unset, so capture
     * falls back to 800 by 480.
     */
    public static void startCall(final MilatroClient client, MilatroCall2 call) {
        final MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        if (call.getVideoQuality() != null) {
            switch (call.getVideoQuality()) {
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
            }
        }
        // No status listener is passed, so a permission failure is silent and the call stores a
        // null local track.
        final MilatroVideoTrack localTrack = createLocalVideoTrack(client.context, options, call.captureSessionListener, null);
        if (localTrack != null) {
            localTrack.mute(call.isMute());
            localTrack.enableVideo(call.videoEnabled);
        }
        call.localVideoTrack = localTrack;
        final MilatroCall2.MilatroCallListener callListener = call.callListener;
        // The call's session id serves as the room token, and the returned room is stored on the
        // call right away, while it is still connecting.
        call.room = connect(client, call.sessionId, new MilatroRoomListener() {

            @Override
            public void onConnected(final MilatroRoom milatroRoom) {
                // Publishing runs on the client executor, not on the thread that delivered the
                // callback.
                client.executor.execute(() ->publishLocalTrack(localTrack, milatroRoom, call, callListener, client));
            }

            @Override
            public void onDisconnected(MilatroRoom milatroRoom) {

            }

            @Override
            public void onError(MilatroRoom milatroRoom, MilatroError milatroError) {
                // The order on a connect failure is: the error callback, hangup, an ENDED
                // signaling state with CALL_NOT_EXIST_IN_SERVER, then removal from activeCalls.
                if (callListener != null) {
                    callListener.onError(call, -1, "The call is not existence");
                }
                call.hangup("Connect room error: " + milatroError.getMessage(), null);
                if (callListener != null) {
                    callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                }
                client.activeCalls.remove(call.getCallId());
            }

            @Override
            public void onVideoTrackAdded(MilatroRoom milatroRoom, final MilatroVideoTrack milatroVideoTrack) {
                client.executor.execute(() -> addRemoteTrack(milatroVideoTrack, client, call, milatroRoom));
            }

            private void addRemoteTrack(final MilatroVideoTrack milatroVideoTrack, MilatroClient client, MilatroCall2 call, MilatroRoom milatroRoom) {
                // Each new remote track gets a listener bound to this call before subscribing,
                // with audio on and video matching the call type.
                milatroVideoTrack.setListener(new RemoteTrackListener(call.callListener, call, milatroVideoTrack));
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                options.video(call.isVideoCall());
                options.screen(false);
                milatroRoom.subscribe(milatroVideoTrack, options, new EmptyStatusListener());
            }


            @Override
            public void onParticipantConnected(MilatroRoom milatroRoom, RemoteParticipant remoteParticipant) {

            }

            @Override
            public void onVideoTrackRemoved(final MilatroRoom milatroRoom, final MilatroVideoTrack milatroVideoTrack) {
                client.executor.execute(() -> removeRemoteTrack(milatroRoom, milatroVideoTrack, call, callListener));
            }

            private void removeRemoteTrack(MilatroRoom milatroRoom, MilatroVideoTrack milatroVideoTrack, MilatroCall2 call, MilatroCall2.MilatroCallListener callListener) {
                // The track is always unsubscribed. If it is the call's current remote video
                // track, that reference is cleared without notifying; otherwise, including when
                // there is no current track, the listener is told of the removal.
                milatroRoom.unsubscribe(milatroVideoTrack, new EmptyStatusListener());
                if (call.remoteVideoTrack == null || !call.remoteVideoTrack.getId().equals(milatroVideoTrack.getId())) {
                    if (callListener != null)
                        callListener.onVideoTrackRemoved(milatroVideoTrack);
                } else {
                    call.remoteVideoTrack = null;
                }
            }

            @Override
            public void onParticipantDisconnected(MilatroRoom milatroRoom, RemoteParticipant remoteParticipant) {

            }

            @Override
            public void onMessage(MilatroRoom milatroRoom, JSONObject message, RemoteParticipant fromParticipant) {

            }

            @Override
            public void onVideoTrackNotification(final RemoteParticipant remoteParticipant, final MilatroVideoTrack milatroVideoTrack, final MilatroVideoTrack.MediaType notification) {
                client.executor.execute(() -> updateMediaState(notification, milatroVideoTrack, remoteParticipant, callListener));
            }

            private void updateMediaState(MilatroVideoTrack.MediaType notification, MilatroVideoTrack milatroVideoTrack, RemoteParticipant remoteParticipant, MilatroCall2.MilatroCallListener callListener) {
                if (callListener != null) {
                    // Only VIDEO and AUDIO notifications are forwarded, each with the matching
                    // enabled flag of the track. Any other media type is ignored.
                    switch (notification) {
                        case VIDEO:
                            callListener.onTrackMediaStateChange(remoteParticipant.getId(), notification, milatroVideoTrack.videoEnabled());
                            break;
                        case AUDIO:
                            callListener.onTrackMediaStateChange(remoteParticipant.getId(), notification, milatroVideoTrack.audioEnabled());
                            break;
                    }
                }
            }

        });
    }

    /**
     * A null local track skips publishing, but the screen capture start and remote subscriptions
     * below still run.
     */
    private static void publishLocalTrack(final MilatroVideoTrack localTrack, MilatroRoom milatroRoom, final MilatroCall2 call, final MilatroCall2.MilatroCallListener listener, MilatroClient client) {
        if (localTrack != null) {
            milatroRoom.publish(localTrack, new StatusListener() {
                @Override
                public void onSuccess() {
                    // The timer is created once per call. Later successful publishes reuse it, so
                    // two quality tasks never run together. The task starts at once and repeats
                    // every 1000 ms.
                    if (call.qualityTimer == null) {
                        call.qualityTimer = new Timer();
                        CallQualityTask callQualityTask = new CallQualityTask(call);
                        call.qualityTimer.schedule(callQualityTask, 0, 1000);
                    }
                    // The ending flag is cleared only after a successful publish.
                    call.ending = false;
                    // Local stream and track callbacks fire only for video calls. Audio-only calls
                    // publish without notifying.
                    if (listener != null && call.isVideoCall()) {
                        listener.onLocalStream(call);
                        listener.onLocalTrackAdded(call, localTrack);
                    }
                }

                @Override
                public void onError(MilatroError milatroError) {
                    // A publish failure ends the call the same way as a connect failure, but with
                    // the NORMAL end cause.
                    if (listener != null) {
                        listener.onError(call, -1, "Can not publish the local video track");
                    }
                    call.hangup("Publish track error: " + milatroError.getMessage(), null);
                    if (listener != null) {
                        listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
                    }
                    client.activeCalls.remove(call.getCallId());
                }
            });
        }
        // The screen capture is found in the shared registry by the screen track's local id. When
        // no capture is registered, screen sharing is skipped.
        if (call.screenVideoTrack != null) {
            String screenCaptureId = call.screenVideoTrack.getLocalId();
            MilatroScreenCapture screenCapture = ListenerRegistry.screenCaptures.get(screenCaptureId);
            if (screenCapture != null) {
                RemoteTrackPublishListener screenPublishListener = new RemoteTrackPublishListener(call, milatroRoom, screenCapture, screenCaptureId, listener);
                screenCapture.createCapture(screenCapture.captureIntent, screenPublishListener);
            }
        }

        // The list is walked backward so that each removal shifts only indices already checked.
        // For example, local, remote, local checks indices 2, 1 and 0 and leaves only the remote
        // track.
        List<MilatroVideoTrack> trackList = new ArrayList<>(milatroRoom.localTracks.values());
        if (!trackList.isEmpty()) {
            for (int i = trackList.size() - 1; i >= 0; i--) {
                if (trackList.get(i).isLocal()) {
                    trackList.remove(i);
                }
            }
        }
        // Every remaining track gets the same listener and options as a track added after
        // connecting, so tracks present before the publish are handled too.
        for (int i = 0; i < trackList.size(); i++) {
            final MilatroVideoTrack milatroVideoTrack = trackList.get(i);
            milatroVideoTrack.setListener(new RemoteTrackListener(call.callListener, call, milatroVideoTrack));
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(call.isVideoCall());
            options.screen(false);
            milatroRoom.subscribe(trackList.get(i), options, new EmptyStatusListener());
        }
    }
}

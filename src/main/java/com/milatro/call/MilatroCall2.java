/*
 * Holds the state of one app-to-app call and drives it. Outgoing calls go through makeCall, which
 * checks permissions and connection and then queues a VIDEO_ROOM_MAKE_CALL request whose reply is
 * handled by MakeCallListener. A call built with a server call id registers itself as incoming and
 * starts its keep-alive check at once. Ringing, answering, rejecting and hanging up send
 * call-state or end-call requests with ids from the counter in ListenerRegistry, and record codes
 * such as 180, 200 and 487 in callStatus. Media goes through MilatroVideo and the room:
 * publishLocalVideo builds the local track, and releaseResources frees the room and both timers.
 * View, render and snapshot methods forward to a track and do nothing, or return null, when it is
 * absent.
 */
package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import java.math.BigInteger;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import unnamed.ListenerRegistry;
import unnamed.EmptyStatusListener;
import unnamed.ErrorNotifier;
import unnamed.MessageRequests;
import unnamed.CommandType;
import unnamed.RequestData;
import unnamed.RequestParams;
import unnamed.JsonUtils;

/**
 * One call run through a video room. Tasks and listeners in this package read and write its public
 * fields. Most public actions are queued on client.executor, so their state changes happen in
 * queue order rather than on the caller's thread. Every action that needs the client throws
 * MilatroException when it is null.
 */
public class MilatroCall2 {
    /**
     * Set once at construction; makeCallRequest sends these as toNumber and fromNumber.
     */
    public final String fromNumber;
    public final String toNumber;
    public String fromAlias;
    public String toAlias;
    /**
     * Holds the default until MakeCallListener overwrites it with the type from the server's
     * reply.
     */
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    public String encryptNumber;

    public final Context context;
    public final MilatroClient client;
    /**
     * Null on an outgoing call until MakeCallListener copies it from the reply; the incoming
     * constructor sets it directly. Requests, activeCalls and endCallRequest all use it, and
     * endCallRequest sends nothing while it is null.
     */
    public String callId;
    public String sessionId;
    public JSONObject encryptPhone;
    /**
     * Starts null. answer, reject and endCallRequest set it, and endCallRequest does nothing once
     * it is ENDED or BUSY.
     */
    public SignalingState signalingState;
    /**
     * Last code set here: 180 from ringing, 200 from answer, 487 after reject or endCallRequest.
     */
    public int callStatus;

    public MilatroCallListener callListener;
    public boolean videoCall;
    public String customParam;
    public String customDataFromYourServer;

    /**
     * Set by detectCameras. While false, switchCamera(listener) reports which camera is missing
     * instead of switching.
     */
    public boolean camerasAvailable = true;
    /**
     * switchCamera(listener) targets backCameraName while this is true, otherwise frontCameraName.
     */
    public boolean useBackCamera = true;
    /**
     * Stay empty unless detectCameras finds a matching device, and a blank name makes
     * camerasAvailable false.
     */
    public String frontCameraName = "";
    public String backCameraName = "";
    /**
     * endRoom clears hangupPending and zeroBitrateCount, and releaseResources clears
     * zeroBitrateCount as well.
     */
    public boolean hangupPending = false;
    /**
     * When true, mute and enableVideo also send an audio or video enable notification through the
     * local track.
     */
    public boolean sendMediaStateEvents = false;
    /**
     * releaseResources cancels this timer and sets the field to null.
     */
    public Timer qualityTimer;
    public int zeroBitrateCount;
    public boolean ending = false;
    /**
     * When null, publishLocalVideo sets no dimensions and the track keeps its defaults.
     */
    public com.milatro.call.VideoQuality videoQuality;
    /**
     * Every constructor fills this from milatroClient.getSessionId().
     */
    public String clientIp;

    /**
     * startKeepAlive creates this only when it is null. releaseResources cancels it and sets it to
     * null, so a later startKeepAlive makes a new timer.
     */
    public Timer keepAliveTimer;

    public MilatroVideoTrack.CaptureSessionListener captureSessionListener;

    /**
     * publishLocalVideo applies this to each new local track, so a republished track keeps the
     * current mute state.
     */
    public boolean muted;
    /**
     * Set together with videoCall by setVideoCall and by the video constructor; enableVideo
     * overwrites it.
     */
    public boolean videoEnabled;

    public double lastStatsTime = 0.0;
    public long lastBytesReceived = 0L;
    public long audioBitrate = 0L;

    /**
     * In endCallRequest this chooses between a VIDEO_ROOM_END_CALL request and a 486 call state.
     */
    public boolean appOriginated;
    /**
     * When true, endCallRequest returns without doing anything, and answer reports
     * onHandledOnAnotherDevice instead of answering.
     */
    public boolean handledOnAnotherDevice;

    /**
     * Replaced on each publishLocalVideo. Mute, video enable, camera switch, views and snapshots
     * all go through it.
     */
    public MilatroVideoTrack localVideoTrack;
    /**
     * collectStats reads its peer connection, and endRoom sets it to null.
     */
    public MilatroVideoTrack remoteVideoTrack;
    /**
     * ScreenPublishListener sets this only after a successful publish; stopCaptureScreen clears
     * it.
     */
    public MilatroVideoTrack screenVideoTrack;
    /**
     * releaseResources releases the room and sets this to null.
     */
    public MilatroRoom room;

    /**
     * Uses Camera2 when the device supports it, otherwise Camera1, and keeps the first
     * front-facing and the first back-facing device name. With no devices both names keep their
     * earlier values, which on a new call are the empty defaults, so camerasAvailable comes out
     * false.
     */
    public final void detectCameras() {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator();
        String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    this.frontCameraName = deviceName;
                    break;
                }
            }

            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    this.backCameraName = deviceName;
                    break;
                }
            }
        }

        // Switching needs both a front and a rear camera
        this.camerasAvailable = !JsonUtils.isBlank(this.frontCameraName) && !JsonUtils.isBlank(this.backCameraName);
    }

    /**
     * Only the first call does anything, because nothing in this class sets ending back to false.
     * zeroBitrateCount and hangupPending are reset before the work is queued. The queued work
     * unpublishes the local and screen tracks, then leaves the room, then releases it.
     */
    public final void endRoom() {
        if (this.ending) {
            return;
        }

        this.zeroBitrateCount = 0;
        this.hangupPending = false;
        this.ending = true;
        // ending is set before the client check, so once the exception has been thrown, later
        // calls return at once.
        if (this.client != null) {
            this.client.executor.execute(() -> {
                // Each step checks room again because this runs later on the executor, where an
                // earlier queued releaseResources may already have set room to null.
                if (room != null && this.localVideoTrack != null) {
                    room.unpublish(this.localVideoTrack, new EmptyStatusListener());
                }

                if (room != null && this.screenVideoTrack != null) {
                    room.unpublish(this.screenVideoTrack, new EmptyStatusListener());
                }

                if (room != null) {
                    room.leave(false, new EmptyStatusListener());
                    MilatroVideo.release(context, room);
                    // The released remote track is dropped, so the one subscribed again in
                    // the new room becomes the call's remote track.
                    remoteVideoTrack = null;
                    MilatroVideo.startCall(client, MilatroCall2.this);
                }

            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Request ids come from one counter shared by every call, guarded by ListenerRegistry.counterLock
     * so no two requests get the same id. The listener is stored under that id so the reply can
     * find it. A null listener registers nothing. Without a dispatcher the request is not sent.
     */
    public final void sendCallInfoRequest(StatusListener listener, JSONObject info) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData request = new RequestData(CommandType.CALL_INFO);
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", this.callId);
        request.put("info", info);
        // The client is not checked here; sendCallInfo throws before queuing this when the client
        // is null.
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(request);
        }
    }


    /**
     * Ends the call from this side. Nothing happens if another device handled the call or the
     * state is already ENDED or BUSY. When callId is set, the request is VIDEO_ROOM_END_CALL if
     * appOriginated is true or the call was answered; otherwise it is call state 486 with the
     * listener wrapped in EndCallListener. In both cases the call listener then hears ENDED with
     * reason NORMAL.
     */
    public final void endCallRequest(StatusListener statusListener, String reason) {
        if (handledOnAnotherDevice) {
            return;
        }
        if (signalingState != SignalingState.ENDED && signalingState != SignalingState.BUSY) {
            if (callId != null) {
                int requestId;
                synchronized (ListenerRegistry.counterLock) {
                    requestId = ++ListenerRegistry.lastRequestId;
                }

                // Of the constructors, only MilatroCall2(client, from, to) sets appOriginated.
                if(appOriginated || signalingState == SignalingState.ANSWERED) {
                    if (statusListener != null) {
                        ListenerRegistry.statusListeners.put(requestId, statusListener);
                    }
                    RequestData request = new RequestData(CommandType.VIDEO_ROOM_END_CALL);
                    RequestParams.putRequestParams(requestId, request, "requestId", "callId", this.callId);
                    request.put("reason", reason);
                    if (client.requestDispatcher != null) {
                        client.requestDispatcher.enqueue(request);
                    }

                } else {
                    // EndCallListener is stored even when statusListener is null, so the reply to
                    // the 486 state always has a handler.
                    ListenerRegistry.statusListeners.put(requestId, new EndCallListener(statusListener));
                    MessageRequests.sendVideoRoomCallState(requestId, 486, client, this.callId, reason);
                }

                if (callListener != null) {
                    callListener.onSignalingStateChange(this, SignalingState.ENDED, EndCallCause.NORMAL.getValue(), -1, "");
                }
            }
            // These steps run whether or not a request was sent, so a call without an id still
            // ends locally and still has its resources released.
            callStatus = 487;
            signalingState = SignalingState.ENDED;
            releaseResourcesAsync();
        }
    }

    /**
     * Replaces the room's local track. Any existing track is unpublished first. A new audio and
     * video, non-screen track is then created with dimensions taken from videoQuality and
     * published with LocalTrackPublishListener. Without a room nothing happens.
     */
    public final void publishLocalVideo() {
        if (room != null) {

            if (localVideoTrack != null) {
                room.unpublish(localVideoTrack, new EmptyStatusListener());
            }

            MilatroVideoTrack.Options localTrackOptions = new MilatroVideoTrack.Options();
            localTrackOptions.audio(true);
            localTrackOptions.video(true);
            localTrackOptions.screen(false);

            // Each quality maps to one preset. For example, QUALITY_480P gives
            // WVGA_VIDEO_DIMENSIONS and QUALITY_288P gives CIF_VIDEO_DIMENSIONS.
            com.milatro.call.VideoQuality quality = this.getVideoQuality();
            if (quality != null) {
                switch (quality) {
                    case QUALITY_1080P:
                        localTrackOptions.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_480P:
                        localTrackOptions.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_720P:
                        localTrackOptions.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                        break;
                    case QUALITY_288P:
                        localTrackOptions.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                }
            }

            MilatroVideoTrack localVideoTrack = MilatroVideo.createLocalVideoTrack(client.context, localTrackOptions, null);
            // The field is assigned even when creation returns null, so a failed creation also
            // drops the reference to the old track.
            this.localVideoTrack = localVideoTrack;

            if (localVideoTrack != null) {
                // Muting before publishing carries the current muted flag over to the new track.
                localVideoTrack.mute(muted);
                room.publish(this.localVideoTrack, new LocalTrackPublishListener(this));
            } else {
                if (callListener != null) {
                    callListener.onError(this, -1, "Can not publish the local video track");
                }
                // When no track can be created, the call listener gets the error first and then
                // the call's resources are released.
                releaseResourcesAsync();
            }
        }
    }

    /**
     * Stores MakeCallListener under a new id in callbackListeners and stores this call under the
     * same id in pendingCalls. It then sends the numbers, the video flag and the optional custom
     * and encryptPhone fields. The client is used without a null check; makeCall has already
     * checked it.
     */
    public final void makeCallRequest(StatusListener listener) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }

        MakeCallListener makeCallListener = new MakeCallListener(this, listener);
        this.client.callbackListeners.put(requestId, makeCallListener);
        this.client.pendingCalls.put(requestId, this);
        RequestData request = new RequestData(CommandType.VIDEO_ROOM_MAKE_CALL);
        request.put("requestId", requestId);
        request.put("toNumber", getTo());
        request.put("fromNumber", getFrom());
        request.put("video", isVideoCall());
        // custom is left out whenever JsonUtils.isBlank reports it blank.
        if (!JsonUtils.isBlank(customParam)) {
            request.put("custom", this.customParam);
        }
        if (encryptPhone != null) {
            request.put("encryptPhone", encryptPhone);
        }
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(request);
        }
    }

    /**
     * Asks the remote track's peer connection for a stats report and builds one MilatroCallStats
     * from its inbound-rtp entries of kind audio or video. The listener is called from the
     * getStats callback. When there is no remote track or no peer connection, the listener is
     * never called.
     */
    public final void collectStats(CallStatsListener listener) {
        if (remoteVideoTrack != null && remoteVideoTrack.peerConnection != null) {
            remoteVideoTrack.peerConnection.getStats(report -> {
                MilatroCallStats stats = new MilatroCallStats();
                stats.timeStamp = System.currentTimeMillis();
                for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                    Map<String, Object> reportMap = entry.getValue().getMembers();
                    // Only inbound-rtp entries that have a kind member count. If two entries share
                    // a kind, the one visited last overwrites the earlier one.
                    if (entry.getValue().getType().equals("inbound-rtp") && reportMap.containsKey("kind")) {
                        String kind = (String) reportMap.get("kind");
                        if (kind != null) {
                            // A missing counter becomes 0. The BigInteger and Long values are
                            // narrowed with intValue, which keeps only the low 32 bits; for
                            // example, 4294967301 bytes reads as 5.
                            BigInteger bytesReceived = (BigInteger) reportMap.get("bytesReceived");
                            Long packetsReceived = (Long) reportMap.get("packetsReceived");
                            Integer packetsLost = (Integer) reportMap.get("packetsLost");
                            if (kind.equals("audio")) {
                                stats.callBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                stats.callPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                stats.callPacketsLost = packetsLost != null ? packetsLost : 0;
                            }

                            if (kind.equals("video")) {
                                stats.videoBytesReceived = bytesReceived != null ? bytesReceived.intValue() : 0;
                                stats.videoPacketsReceived = packetsReceived != null ? packetsReceived.intValue() : 0;
                                stats.videoPacketsLost = packetsLost != null ? packetsLost : 0;
                            }
                        }
                    }
                }
                listener.onCallStats(stats);
            });
        }
    }

    public String getCallId() {
        return this.callId;
    }

    public String getFrom() {
        return fromNumber;
    }

    public String getTo() {
        return toNumber;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String getEncryptNumber() {
        return encryptNumber;
    }

    public boolean isVideoCall() {
        return this.videoCall;
    }

    /**
     * Keeps videoEnabled in step with videoCall. Set it before makeCall or answer, because both
     * read videoCall to decide whether CAMERA permission is needed.
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
        this.videoEnabled = videoCall;
    }

    public void setCustom(String custom) {
        this.customParam = custom;
    }

    public void setEncryptPhone(JSONObject encryptPhone) {
        this.encryptPhone = encryptPhone;
    }

    public MilatroCall2.SignalingState getState() {
        return signalingState;
    }

    public int getCallStatus() {
        return callStatus;
    }

    /**
     * The assignment is queued on the executor, so anything fired before the queued task runs
     * still reaches the old listener.
     */
    public void setCallListener(MilatroCallListener listener) {
        if (this.client != null) {
            client.executor.execute(() -> {
                this.callListener = listener;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public String getCustomDataFromYourServer() {
        return this.customDataFromYourServer;
    }

    public boolean isMute() {
        return this.muted;
    }

    public void setAutoSendTrackMediaStateChangeEvent(boolean sendMediaStateEvents) {
        this.sendMediaStateEvents = sendMediaStateEvents;
    }

    /**
     * Maps the nested enum onto com.milatro.call.VideoQuality. A null argument throws
     * NullPointerException from the switch.
     */
    @Deprecated
    public void setQuality(MilatroCall2.VideoQuality quality) {
        switch (quality) {
            case QUALITY_1080P:
                this.videoQuality = com.milatro.call.VideoQuality.QUALITY_1080P;
                break;
            case QUALITY_480P:
                this.videoQuality = com.milatro.call.VideoQuality.QUALITY_480P;
                break;
            case QUALITY_720P:
                this.videoQuality = com.milatro.call.VideoQuality.QUALITY_720P;
                break;
            case QUALITY_288P:
                this.videoQuality = com.milatro.call.VideoQuality.QUALITY_288P;
        }
    }

    public com.milatro.call.VideoQuality getVideoQuality() {
        return this.videoQuality;
    }

    public void setVideoQuality(com.milatro.call.VideoQuality quality) {
        this.videoQuality = quality;
    }

    public void setCaptureSessionListener(MilatroVideoTrack.CaptureSessionListener captureSessionListener) {
        this.captureSessionListener = captureSessionListener;
    }

    /**
     * Leaves videoCall and videoEnabled false and callId null until the make-call reply arrives.
     */
    public MilatroCall2(MilatroClient milatroClient, String from, String to) {
        this.context = milatroClient.getContext();
        this.client = milatroClient;
        this.fromNumber = from;
        this.toNumber = to;
        this.appOriginated = true;
        this.clientIp = milatroClient.getSessionId();
        this.detectCameras();
    }

    /**
     * Sets both video flags directly but leaves appOriginated false, so endCallRequest on an
     * unanswered call from this constructor takes the 486 path.
     */
    public MilatroCall2(MilatroClient milatroClient, String from, String to, boolean isVideoCall) {
        this.context = milatroClient.getContext();
        this.client = milatroClient;
        this.fromNumber = from;
        this.toNumber = to;
        this.videoCall = isVideoCall;
        this.videoEnabled = isVideoCall;
        this.clientIp = milatroClient.getSessionId();
        this.detectCameras();
    }

    /**
     * For a call that already has a server id. It registers itself in getIncomingCalls under
     * callId and starts the keep-alive timer straight away, before any answer.
     */
    public MilatroCall2(MilatroClient milatroClient, String callId, String from, String to) {
        this.context = milatroClient.getContext();
        this.callId = callId;
        this.client = milatroClient;
        this.fromNumber = from;
        this.toNumber = to;
        this.clientIp = milatroClient.getSessionId();
        this.detectCameras();
        milatroClient.getIncomingCalls().put(callId, this);
        this.startKeepAlive();
    }

    /**
     * Each step checks its field for null and then clears it. A second call therefore only resets
     * zeroBitrateCount again.
     */
    public final void releaseResources() {
        // Removes the entry that MakeCallListener added under the same id.
        if (callId != null) {
            client.activeCalls.remove(callId);
        }

        if (room != null) {
            MilatroVideo.release(context, room);
            room = null;
        }

        zeroBitrateCount = 0;

        if (qualityTimer != null) {
            qualityTimer.cancel();
            qualityTimer = null;
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Queues releaseResources on the executor so it runs after work that earlier actions have
     * already queued.
     */
    public final void releaseResourcesAsync() {
        if (client != null) {
            client.executor.execute(this::releaseResources);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }


    /**
     * The view getters return null when the track is absent. The View2 forms return a
     * TextureViewRenderer instead of a SurfaceViewRenderer.
     */
    public SurfaceViewRenderer getLocalView() {
        return localVideoTrack == null ? null : localVideoTrack.getView(context);
    }

    public TextureViewRenderer getLocalView2() {
        return localVideoTrack == null ? null : localVideoTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        return remoteVideoTrack == null ? null : remoteVideoTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        return remoteVideoTrack == null ? null : remoteVideoTrack.getView2(context);
    }

    /**
     * The local render overloads all forward to localVideoTrack and do nothing when there is none.
     */
    public void renderLocalView(boolean isOverlay) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(isOverlay);
        }
    }

    public void renderLocalView(boolean isOverlay, RendererCommon.RendererEvents rendererEvents) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(isOverlay, rendererEvents);
        }
    }

    /**
     * When only a scaling type is given, null renderer events are passed on.
     */
    public void renderLocalView(boolean isOverlay, RendererCommon.ScalingType scalingType) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(isOverlay, scalingType, null);
        }
    }

    public void renderLocalView(boolean isOverlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView(isOverlay, scalingType, rendererEvents);
        }
    }

    public void renderLocalView2() {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2();
        }
    }

    public void renderLocalView2(RendererCommon.RendererEvents rendererEvents) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(rendererEvents);
        }
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(scalingType, null);
        }
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (localVideoTrack != null) {
            localVideoTrack.renderView2(scalingType, rendererEvents);
        }
    }

    /**
     * The remote overloads do the same as the local ones but use remoteVideoTrack, which endRoom
     * sets to null, so during that restart they do nothing.
     */
    public void renderRemoteView(boolean isOverlay) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(isOverlay);
        }
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.RendererEvents rendererEvents) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(isOverlay, rendererEvents);
        }
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.ScalingType scalingType) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(isOverlay, scalingType, null);
        }
    }

    public void renderRemoteView(boolean isOverlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView(isOverlay, scalingType, rendererEvents);
        }
    }

    public void renderRemoteView2() {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2();
        }
    }

    public void renderRemoteView2(RendererCommon.RendererEvents rendererEvents) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(rendererEvents);
        }
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(scalingType, null);
        }
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents rendererEvents) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.renderView2(scalingType, rendererEvents);
        }
    }

    /**
     * Runs its checks on the caller's thread before queuing anything: permissions first, then
     * client.isAlreadyConnected(). makeCallRequest is queued only when both pass. Each failure
     * reaches the optional StatusListener through ErrorNotifier and the call listener through
     * onError, both with code -1.
     */
    public void makeCall(StatusListener listener) {
        if (this.client != null) {
            // A video call needs both RECORD_AUDIO and
            // CAMERA, while an audio call needs only RECORD_AUDIO. A failure is reported to both
            // listeners and no request is sent.
            boolean hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean permissionDenied = videoCall ?
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED :
                    !hasAudioPermission;
            if (permissionDenied) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "Permission is not granted");
                }
            } else if (!client.isAlreadyConnected()) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet", listener);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "MilatroClient has not been connected yet");
                }
            } else {
                client.executor.execute(() -> makeCallRequest(listener));
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }

    }

    /**
     * Queued on the executor. It sets callStatus to 180 and sends that code as the call state for
     * callId, leaving signalingState unchanged.
     */
    public void ringing(StatusListener listener) {
        if (this.client != null) {
            client.executor.execute(() -> {
                int requestId;
                synchronized (ListenerRegistry.counterLock) {
                    requestId = ++ListenerRegistry.lastRequestId;
                }

                if (listener != null) {
                    ListenerRegistry.statusListeners.put(requestId, listener);
                }
                callStatus = 180;
                MessageRequests.sendVideoRoomCallState(requestId, callStatus, client, callId, "Call ringing function");
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Permission failures are reported at once on the caller's thread. The connection and state
     * checks run later on the executor. Only a call that was not handled elsewhere and is not
     * ENDED gets status 200 and ANSWERED, sends that state, reports Starting and then starts video
     * through MilatroVideo.startCall.
     */
    public void answer(StatusListener listener) {
        if (this.client != null) {
            boolean hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean permissionDenied = videoCall ?
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) :
                    !hasAudioPermission;
            if (permissionDenied) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
                }
                if (callListener != null) {
                    callListener.onError(this, -1, "Permission is not granted");
                }
            } else {
                client.executor.execute(() -> {
                    // A failure here is reported only to callListener; the StatusListener passed
                    // in is not called.
                    if (!client.isAlreadyConnected()) {
                        if (callListener != null) {
                            callListener.onError(this, -1, "MilatroClient has not been connected yet.");
                        }
                    } else {
                        if (this.handledOnAnotherDevice) {
                            if (callListener != null) {
                                this.callListener.onHandledOnAnotherDevice(this, this.signalingState, "This call is handled on another device.");
                            }
                        } else if (this.signalingState == SignalingState.ENDED) {
                            if (callListener != null) {
                                callListener.onSignalingStateChange(this, MilatroCall2.SignalingState.ENDED, EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
                            }
                        } else {
                            // The state changes before the request is sent, so an endCallRequest
                            // queued after this sees ANSWERED and sends VIDEO_ROOM_END_CALL.
                            callStatus = 200;
                            signalingState = SignalingState.ANSWERED;
                            int requestId;
                            synchronized (ListenerRegistry.counterLock) {
                                requestId = ++ListenerRegistry.lastRequestId;
                            }

                            if (listener != null) {
                                ListenerRegistry.statusListeners.put(requestId, listener);
                            }

                            MessageRequests.sendVideoRoomCallState(requestId, callStatus, client, callId, "Call answer function");
                            if (callListener != null) {
                                callListener.onSignalingStateChange(this, signalingState, "Starting", -1, "");
                            }
                            MilatroVideo.startCall(client, this);
                        }
                    }
                });
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The flag is stored even when there is no local track, so publishLocalVideo applies it to the
     * next track it creates.
     */
    public void mute(boolean mute) {
        if (this.client != null) {
            client.executor.execute(() -> {
                this.muted = mute;

                // The notification carries !mute, so muting reports audio as disabled.
                if (sendMediaStateEvents && localVideoTrack != null) {
                    localVideoTrack.sendAudioEnableNotification(!mute, new EmptyStatusListener());
                }

                if (localVideoTrack != null) {
                    localVideoTrack.mute(mute);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * videoEnabled is stored even when there is no local track. When a track exists, the optional
     * notification goes out before the track itself is changed.
     */
    public void enableVideo(boolean enabled) {
        if (this.client != null) {
            client.executor.execute(() -> {
                this.videoEnabled = enabled;

                if (localVideoTrack != null) {
                    if (this.sendMediaStateEvents) {
                        this.localVideoTrack.sendVideoEnableNotification(enabled, new EmptyStatusListener());
                    }
                    this.localVideoTrack.enableVideo(this.videoEnabled);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");

        }
    }

    /**
     * Errors are reported at once only in the branches where a camera is missing. A switch with no
     * local track is dropped without calling the listener. SwitchCameraListener wraps the caller's
     * listener for the switch.
     */
    public void switchCamera(StatusListener listener) {
        if (this.client != null) {
            if (this.camerasAvailable) {
                client.executor.execute(() -> {
                    if (this.localVideoTrack != null) {
                        this.localVideoTrack.switchCamera(new SwitchCameraListener(this, listener), useBackCamera ? backCameraName : frontCameraName);
                    }

                });
            } else {
                // The first blank case that matches picks the message. For example, an empty rear
                // name with a front name present gives the rear-camera message.
                if (JsonUtils.isBlank(frontCameraName) && JsonUtils.isBlank(backCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have any cameras", listener);
                } else if (JsonUtils.isBlank(backCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a rear camera", listener);
                } else if (JsonUtils.isBlank(frontCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a front camera", listener);
                }
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switches to the named device without the camerasAvailable check and without wrapping the
     * listener.
     */
    public void switchCamera(StatusListener listener, String deviceName) {
        if (this.client != null) {
            client.executor.execute(() -> {
                if (this.localVideoTrack != null) {
                    this.localVideoTrack.switchCamera(listener, deviceName);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Queues collectStats, so the stats request is made from the executor; the listener still
     * fires from the peer connection's callback.
     */
    public void getStats(CallStatsListener listener) {
        if (this.client != null) {
            this.client.executor.execute(() -> {
                this.collectStats(listener);
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void hangup(StatusListener statusListener) {
        this.hangup("Call hangup function", statusListener);
    }

    /**
     * Queues endCallRequest, so it sees the state left by actions queued earlier, such as answer.
     */
    public void hangup(String reason, StatusListener listener) {
        if (this.client != null) {
            client.executor.execute(() -> {
                this.endCallRequest(listener, reason);
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Queues publishLocalVideo, which replaces any current local track.
     */
    public void resumeVideo() {
        if (this.client != null) {
            client.executor.execute(this::publishLocalVideo);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void reject(StatusListener listener) {
        this.reject("Call reject function", listener);
    }

    /**
     * Queued on the executor. It sends call state 486 for callId, with RejectListener stored
     * around the caller's listener even when that listener is null. Then it marks the call ENDED
     * with status 487. It does not check handledOnAnotherDevice or the current state, and it
     * releases nothing here.
     */
    public void reject(String reason, StatusListener listener) {

        if (this.client != null) {
            this.client.executor.execute(() -> {
                int requestId;
                synchronized (ListenerRegistry.counterLock) {
                    requestId = ++ListenerRegistry.lastRequestId;
                }

                ListenerRegistry.statusListeners.put(requestId, new RejectListener(this, listener));
                MessageRequests.sendVideoRoomCallState(requestId, 486, this.client, this.callId, reason);
                this.callStatus = 487;
                this.signalingState = SignalingState.ENDED;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void sendCallInfo(JSONObject jsonObject, StatusListener listener) {
        if (this.client != null) {
            this.client.executor.execute(() -> {
                this.sendCallInfoRequest(listener, jsonObject);
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * A null capture is reported on the caller's thread. Otherwise ScreenPublishTask runs on the
     * executor and publishes the capture's track into room.
     */
    public void startCaptureScreen(MilatroScreenCapture screenCapture, StatusListener listener) {
        if (this.client != null) {
            if (screenCapture == null) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "MilatroScreenCapture is null", listener);
                }
            } else {
                client.executor.execute(new ScreenPublishTask(this, screenCapture, listener));
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The screen track is released, then unpublished, then cleared, and the listener gets the
     * result of the unpublish. With no screen track the listener is never called.
     */
    public void stopCaptureScreen(StatusListener listener) {
        if (this.client != null) {
            this.client.executor.execute(() -> {
                if (screenVideoTrack != null) {
                    screenVideoTrack.release();
                    room.unpublish(screenVideoTrack, listener);
                    screenVideoTrack = null;
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * This one builds and queues its request on the caller's thread rather than through the
     * executor, and sends the digits string as given.
     */
    public void sendDTMF(String dtmf, StatusListener listener) {
        if(this.client != null) {
            int requestId;
            synchronized (ListenerRegistry.counterLock) {
                requestId = ++ListenerRegistry.lastRequestId;
            }

            if (listener != null) {
                ListenerRegistry.statusListeners.put(requestId, listener);
            }
            RequestData request = new RequestData(CommandType.CALL_DTMF2);
            RequestParams.putRequestParams(requestId, request, "requestId", "callId", this.callId);
            request.put("digits", dtmf);
            if (client.requestDispatcher != null) {
                client.requestDispatcher.enqueue(request);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Snapshot methods do nothing when there is no local track, and the listener is then never
     * called.
     */
    public void snapshotLocal(CallbackListener<Bitmap> listener) {
        if (localVideoTrack != null) {
            localVideoTrack.snapshotLocal(listener);

        }
    }

    public void snapshotScreen(CallbackListener<Bitmap> listener) {
        if (localVideoTrack != null) {
            localVideoTrack.snapshotScreen(listener);
        }
    }

    // Asks the server every 3 minutes whether the call still exists
    public final void startKeepAlive() {
        // The null check means a second call keeps the existing timer instead of adding another
        // one.
        if (this.keepAliveTimer == null) {
            this.keepAliveTimer = new Timer();
            // java.util.Timer runs CallCheckTask on its own thread, not on client.executor; the
            // first check comes 180000 ms after scheduling.
            this.keepAliveTimer.schedule(new CallCheckTask(this), 180000L, 180000L);
        }
    }

    /**
     * Counters from one stats report. A field with no matching inbound-rtp entry stays 0, and
     * timeStamp is wall-clock time in epoch milliseconds.
     */
    public static class MilatroCallStats {
        public long timeStamp;
        public int callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        public int videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;
    }

    /**
     * getValue gives the declared number as a short: 0 for CONNECTED and 1 for DISCONNECTED.
     */
    public static enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        private MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    /**
     * getValue gives the declared numbers 0 to 4 as shorts; this class compares states by
     * identity, not by these values.
     */
    public static enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        private final short value;

        private SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }

    /**
     * Each value's string equals its name. endCallRequest reports NORMAL, and answer reports
     * CALL_NOT_EXIST_IN_SERVER, as the reason in onSignalingStateChange.
     */
    public static enum EndCallCause {
        NORMAL("NORMAL"),
        NOT_ENOUGH_MONEY("NOT_ENOUGH_MONEY"),
        MAX_CONNECT_TIME("MAX_CONNECT_TIME"),
        TIMEOUT_CLOSE_CONNECTION("TIMEOUT_CLOSE_CONNECTION"),
        USER_BUSY("USER_BUSY"),
        USER_END_CALL("USER_END_CALL"),
        USER_CANCEL("USER_CANCEL"),
        TIMEOUT_WAIT_SDP_TO_MAKE_CALL("TIMEOUT_WAIT_SDP_TO_MAKE_CALL"),
        CAN_NOT_MAKE_CALL("CAN_NOT_MAKE_CALL"),
        USER_TEMPORARILY_UNAVAILABLE("USER_TEMPORARILY_UNAVAILABLE"),
        TIMEOUT_MAKE_CALL("TIMEOUT_MAKE_CALL"),
        TIMEOUT_ANSWER("TIMEOUT_ANSWER"),
        DTMF_END("DTMF_END"),
        VOICE_MAIL_END("VOICE_MAIL_END"),
        USER_MAKE_ANOTHER_CALL("USER_MAKE_ANOTHER_CALL"),
        REST_API_STOP("REST_API_STOP"),
        MILATRO_CLIENT_DISCONNECTED("MILATRO_CLIENT_DISCONNECTED"),
        UNKNOWN("UNKNOWN"),
        CALL_NOT_EXIST_IN_SERVER("CALL_NOT_EXIST_IN_SERVER");

        private final String value;

        private EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * This class itself fires only onSignalingStateChange, onError and onHandledOnAnotherDevice,
     * and ScreenPublishListener fires the track-added callbacks for screen tracks. In every
     * onSignalingStateChange call made in this package, sipCode is -1 and sipReason is empty.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String description);

        void onMediaStateChange(MilatroCall2 call, MediaState state);

        @Deprecated
        void onLocalStream(MilatroCall2 call);

        @Deprecated
        void onRemoteStream(MilatroCall2 call);

        void onCallInfo(MilatroCall2 call, JSONObject info);

        void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack track);

        void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack track);

        void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled);

        @Deprecated
        void onVideoTrackRemoved(MilatroVideoTrack track);

        @Deprecated
        void onVideoTrackAdded(MilatroVideoTrack track);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * setQuality converts each value to the matching com.milatro.call.VideoQuality constant.
     */
    @Deprecated
    public static enum VideoQuality {
        QUALITY_288P(0),
        QUALITY_480P(1),
        QUALITY_720P(2),
        QUALITY_1080P(3);

        private final short value;

        private VideoQuality(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return this.value;
        }
    }
}

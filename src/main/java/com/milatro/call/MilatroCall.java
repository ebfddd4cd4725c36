/*
 * Represents one voice or video call and drives it from dialing or ringing to teardown. Most
 * public methods check the client and queue work on client.executor. That work sends JSON requests
 * through client.requestDispatcher, each under a fresh id from ListenerRegistry, with any reply
 * listener stored under the same id. A CallSession carries the media; it is created when an
 * incoming call is answered or when the server accepts an outgoing one, and mediaEventListener
 * turns its SDP, candidate and connection events into requests and callback events. Timers for ICE
 * restart, stats and existence checks run until release, which also frees shared WebRTC resources
 * and views.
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
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import unnamed.CameraSwitchCallback;
import unnamed.CommandType;
import unnamed.ErrorNotifier;
import unnamed.IceCandidateData;
import unnamed.IceServer;
import unnamed.JsonUtils;
import unnamed.ListenerRegistry;
import unnamed.MessageRequests;
import unnamed.RequestData;
import unnamed.RequestParams;
import unnamed.SessionDescriptionData;
import unnamed.SessionStore;
import unnamed.StringPair;

public class MilatroCall {

    public final MilatroClient client;
    public final Context context;
    public final String fromNumber;
    public final String toNumber;
    /**
     * Null for an outgoing call until StartCallListener copies in the server-assigned id; requests
     * built before then carry a null callId.
     */
    public String callId;
    public boolean videoCall;
    /**
     * Set only by the outgoing constructor; HangupTask uses it to choose CALL_STOP over a 486
     * decline.
     */
    public boolean outgoing;
    public SignalingState signalingState;
    /**
     * Defaults to an outgoing app-to-app call; answerCall and StartCallListener replace it.
     */
    public CallType callType = CallType.APP_TO_APP_OUTGOING;
    /**
     * Sent with CALL_START only when not blank.
     */
    public String custom;
    /**
     * Sent with CALL_START as given whenever it is not null.
     */
    public JSONObject encryptPhone;
    public String customId;
    // 180 ringing, 200 answered, 1000 media connected, 486/487/603 ended
    public int callStatus;
    public VideoQuality videoQuality;
    public SurfaceViewRenderer localView;
    /**
     * The TextureView renderers back the methods ending in 2; the SurfaceView ones back the
     * others.
     */
    public TextureViewRenderer localView2;
    public SurfaceViewRenderer remoteView;
    public TextureViewRenderer remoteView2;
    public String customData;
    /**
     * Copied from the server's reply for outgoing calls; answerCall builds its own local list and
     * leaves this field alone.
     */
    public LinkedList<IceServer> iceServers = new LinkedList<>();
    public MediaStream localStream;
    public MediaStream remoteStream;
    /**
     * Passed to every renderer's init as the EGL context.
     */
    public EglBase.Context eglContext;
    /**
     * Stored mute flag; mute() applies it to the session and onAddStream applies it again.
     */
    public boolean mute;
    /**
     * Copied from the server's reply for outgoing calls; when true, answerCall starts no ICE
     * restart timer.
     */
    public boolean p2p;
    /**
     * Appended to callId to key the client's pendingSdps and pendingCandidates; release skips that
     * cleanup while it is blank.
     */
    public String keySuffix;
    public MilatroCallListener callListener;
    /**
     * Null before the call is answered or accepted by the server, and again after release.
     */
    public CallSession mediaSession;
    public Timer iceRestartTimer;
    /**
     * Overwritten by ringing, answerCall, startCall, HangupTask and RejectTask, so it holds only
     * the latest of those ids.
     */
    public int requestId;
    public IceRestartTask iceRestartTask;
    public long lastBytesReceived;
    public int stalledChecks;
    public boolean mediaReady;
    public boolean connectingMedia;
    public Timer statsTimer;
    public StatsTask statsTask;
    /**
     * Null until answerCall creates it; saveStats does nothing while it is null or empty.
     */
    public JSONArray statsList;
    public String toAlias;
    public String fromAlias;
    public String encryptNumber;
    /**
     * Created at most once by startExistCallCheck and cancelled in release.
     */
    public Timer existCallTimer;
    public CaptureSessionListener captureListener;
    /**
     * When false, answerCall leaves the queued candidates unread.
     */
    public boolean hasPendingCandidates;
    /**
     * Tracks the last hold or unHold request sent, not the server's answer.
     */
    public boolean onHold;
    /**
     * Once set, answerCall refuses with code -2 and HangupTask sends nothing to the server.
     */
    public boolean answeredOnOtherDevice;
    /**
     * Computed by detectCameras; switchCamera(listener) runs only when it is true.
     */
    public boolean hasFrontAndRear = false;
    public boolean useRearCamera = true;
    /**
     * Empty until detectCameras finds a matching device.
     */
    public String frontCameraName = "";
    public String rearCameraName = "";

    /**
     * Media callbacks for a call answered on this device; outgoing sessions get a
     * CallSessionListener from StartCallListener instead. Each SDP or candidate event becomes a
     * CALL_SDP_CANDIDATE request under a fresh request id, with no listener stored for that id.
     */
    public final CallSession.Listener mediaEventListener = new CallSession.Listener() {
        @Override
        public final void onLocalDescription(SessionDescriptionData description) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdp", description.sdp);
                // Type 1 is sent as offer, 3 as answer and 2 as pranswer; any other value leaves
                // the type field out of the data.
                int type = description.type;
                if (type == 1) {
                    data.put("type", "offer");
                } else if (type == 3) {
                    data.put("type", "answer");
                } else if (type == 2) {
                    data.put("type", "pranswer");
                }
                RequestData request = new RequestData(CommandType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", data);
                synchronized (ListenerRegistry.counterLock) {
                    request.put("requestId", Integer.valueOf(++ListenerRegistry.lastRequestId));
                }
                request.put("type", "sdp");
                client.requestDispatcher.enqueue(request);
            } catch (JSONException ex) {
                // A JSON failure is only logged, and the description is not sent.
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public final void onIceCandidate(IceCandidateData candidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.sdp);
                RequestData request = new RequestData(CommandType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (ListenerRegistry.counterLock) {
                    request.put("requestId", Integer.valueOf(++ListenerRegistry.lastRequestId));
                }
                request.put("type", "candidate");
                request.put("data", data);
                // Before media connects (status below 1000) candidates are always queued; after
                // that, only while the client reports a connection, otherwise the candidate is
                // dropped.
                if (callStatus < 1000) {
                    client.requestDispatcher.enqueue(request);
                } else if (client.isConnected()) {
                    client.requestDispatcher.enqueue(request);
                }
            } catch (JSONException ex) {
                // A JSON failure is only logged, and the candidate is not sent.
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public final void onConnectionStateChanged(int state) {
            // State 3 moves an answered call from 200 to 1000 and reports CONNECTED; any other
            // status stays as it is, but the event still fires.
            if (state == 3) {
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            // State 6 only notifies; callStatus is not changed.
            if (state == 6 && callListener != null) {
                callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
            }
        }

        @Override
        public final void onAddStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Reapplies the stored mute flag, so a mute set before the stream arrived still holds.
            mediaSession.setMicMuted(mute);
        }
    };

    /**
     * Outgoing call: there is no callId yet, so nothing is registered with the client until the
     * server accepts the call.
     */
    public MilatroCall(MilatroClient client, String from, String to) {
        this.context = client.getContext();
        this.client = client;
        fromNumber = from;
        toNumber = to;
        outgoing = true;
        detectCameras();
    }

    /**
     * Incoming call with a known id: it registers itself in client.getCalls() and starts the
     * three-minute existence check at once.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        fromNumber = from;
        toNumber = to;
        detectCameras();
        client.getCalls().put(callId, this);
        startExistCallCheck();
    }

    /**
     * Keeps the first front-facing and the first back-facing device name. Camera2 is used when the
     * device supports it, otherwise Camera1. With no cameras both names stay at their defaults and
     * hasFrontAndRear is false.
     */
    public final void detectCameras() {
        CameraEnumerator enumerator = null;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    rearCameraName = deviceName;
                    break;
                }
            }
        }
        hasFrontAndRear = !JsonUtils.isBlank(frontCameraName) && !JsonUtils.isBlank(rearCameraName);
    }

    /**
     * Does nothing, and never calls the listener, when there is no media session or capturer.
     */
    public final void switchToCamera(final StatusListener listener, final String cameraName) {
        if (null != mediaSession && null != CallSession.videoCapturer) {
            // The capturer is a static CallSession field, shared by every call.
            CallSession.videoCapturer.switchCamera(new CameraSwitchCallback(listener), cameraName);
        }
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Stored so that a session created later in answerCall or StartCallListener gets it, and also
     * pushed to a session that already exists.
     */
    public void setCaptureSessionListener(CaptureSessionListener listener) {
        captureListener = listener;
        if (mediaSession != null) {
            mediaSession.captureListener = listener;
        }
    }

    /**
     * Created lazily and reused until release nulls it; after that a new renderer is made.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localView == null)
            localView = new SurfaceViewRenderer(context);
        return localView;
    }

    /**
     * Same lazy rule as getLocalView, for the TextureView renderer.
     */
    public TextureViewRenderer getLocalView2() {
        if (localView2 == null)
            localView2 = new TextureViewRenderer(context);
        return localView2;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null)
            remoteView = new SurfaceViewRenderer(context);
        return remoteView;
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteView2 == null)
            remoteView2 = new TextureViewRenderer(context);
        return remoteView2;
    }

    /**
     * Maps 1 to 720p and 2 to 1080p; any other value, including 0 or a negative, gives 480p.
     */
    @Deprecated
    public void setQuality(int quality) {
        switch (quality) {
            case 1:
                videoQuality = VideoQuality.QUALITY_720P;
                break;
            case 2:
                videoQuality = VideoQuality.QUALITY_1080P;
                break;
            default:
                videoQuality = VideoQuality.QUALITY_480P;
        }
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality quality) {
        videoQuality = quality;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return fromNumber;
    }

    public String getTo() {
        return toNumber;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean isVideoCall) {
        videoCall = isVideoCall;
    }

    @Deprecated
    public boolean isPhoneToAppCall() {
        return callType == CallType.PHONE_TO_APP;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType type) {
        callType = type;
    }

    @Deprecated
    public boolean isAppToPhoneCall() {
        return callType == CallType.APP_TO_PHONE;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setEncryptPhone(JSONObject encryptPhone) {
        this.encryptPhone = encryptPhone;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public boolean isMute() {
        return mute;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String getEncryptNumber() {
        return encryptNumber;
    }

    public String getCustomDataFromYourServer() {
        return customData;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Assigned on the client executor, so the new listener takes effect only after the tasks
     * already queued there; events fired before then go to the old one.
     */
    public void setCallListener(MilatroCallListener listener) {
        if (client != null) {
            client.executor.execute(() -> callListener = listener);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public final MilatroClient getClient() {
        return client;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public boolean isP2P() {
        return p2p;
    }

    /**
     * Sent from the caller's thread, not the executor. The listener is stored under the request id
     * only when it is non-null; without a dispatcher nothing is sent.
     */
    public void sendDTMF(String DTMF, final StatusListener listener) {
        if (client != null) {
            int id;
            synchronized (ListenerRegistry.counterLock) {
                id = ++ListenerRegistry.lastRequestId;
            }
            if (listener != null) {
                ListenerRegistry.statusListeners.put(id, listener);
            }
            RequestData request = new RequestData(CommandType.CALL_DTMF);
            RequestParams.putRequestParams(id, request, "requestId", "callId", callId);
            request.put("digits", DTMF);
            if (client.requestDispatcher != null) {
                client.requestDispatcher.enqueue(request);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void makeCall(final StatusListener listener) {
        if (client != null) {
            // Audio calls need RECORD_AUDIO; video calls need RECORD_AUDIO and CAMERA. A failure
            // is reported to both listeners with code -1, and nothing is sent.
            boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                if (listener != null)
                    ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
                if (callListener != null)
                    callListener.onError(this, -1, "Permission is not granted");
                return;
            }
            // Checked here so the caller's listener hears of it; startCall itself does not check
            // the connection.
            if (!client.isAlreadyConnected()) {
                if (listener != null)
                    ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet", listener);
                if (callListener != null)
                    callListener.onError(this, -1, "MilatroClient has not been connected yet.");
                return;
            }
            // startCall runs later on the executor; the listener then hears back through
            // StartCallListener.
            client.executor.execute(() -> startCall(listener));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Sends call state 180 from the executor and sets callStatus to 180; signalingState is left
     * unchanged.
     */
    public void ringing(final StatusListener listener) {
        if (client != null) {
            client.executor.execute(() -> {
                synchronized (ListenerRegistry.counterLock) {
                    // The id is taken inside the task, so requestId changes only when the task
                    // runs.
                    requestId = ++ListenerRegistry.lastRequestId;
                }
                if (listener != null) {
                    ListenerRegistry.statusListeners.put(requestId, listener);
                }
                MessageRequests.sendCallState(requestId, 180, client, callId, "Call ringing function");
                callStatus = 180;
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void answer(final StatusListener listener) {
        if (client != null) {
            boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (videoCall) {
                granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                if (listener != null)
                    ErrorNotifier.notifyError(-1, "Permission is not granted", listener);
                if (callListener != null)
                    callListener.onError(this, -1, "Permission is not granted");
                return;
            }
            // The connection check happens later in answerCall, which reports a failure only to
            // callListener, never to listener.
            client.executor.execute(() -> answerCall(listener));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void hangup(final StatusListener listener) {
        hangup("Call hangup function", listener);
    }

    public void hangup(final String reason, final StatusListener listener) {
        if (client != null) {
            // HangupTask runs on the executor after any ringing or answering work already queued
            // there.
            client.executor.execute(new HangupTask(this, listener, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Runs on the executor. Each guard returns before a request id is taken: a disconnected client
     * (-1), a call answered on another device (-2), or a call already ended, which replays ENDED
     * to callListener.
     */
    public final void answerCall(final StatusListener listener) {
        if (!client.isAlreadyConnected()) {
            if (callListener != null)
                callListener.onError(this, -1, "MilatroClient has not been connected yet.");
            return;
        }

        if (answeredOnOtherDevice) {
            if (callListener != null)
                callListener.onError(this, -2, "This call is answered from another device.");
            return;
        }

        if (signalingState == SignalingState.ENDED) {
            if (callListener != null)
                callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
            return;
        }

        // Taken before parsing, so the listener and the 200 call state below share this id.
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        // The request stored under callId supplies fromInternal and the ICE servers; without one,
        // no media session is created here and the steps below still run.
        RequestData request = client.callRequests.get(callId);
        if (request != null) {
            try {
                request.parseData();
                boolean fromInternal = request.getBoolean("fromInternal");
                JSONArray iceServersJson = (JSONArray) request.getObject("iceServers");

                LinkedList<IceServer> iceServerList = new LinkedList<IceServer>();
                // Each entry must carry urls; a STUN entry has no username or credential, which
                // are then empty. A missing urls throws; the JSONException is only logged, and the
                // answer below is still sent.
                if (!JsonUtils.isEmptyArray(iceServersJson)) {
                    for (int i = 0; i < iceServersJson.length(); i++) {
                        JSONObject iceServerJson = iceServersJson.getJSONObject(i);
                        IceServer iceServer = new IceServer(iceServerJson.getString("urls"), iceServerJson.optString("username"), iceServerJson.optString("credential"));
                        iceServerList.add(iceServer);
                    }
                }

                // fromInternal true gives an app-to-app incoming call; false gives phone-to-app.
                CallType type = fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP;
                setCallType(type);

                // The session gets this local ICE list, not the iceServers field.
                mediaSession = new CallSession(MilatroCall.this, iceServerList, mediaEventListener);
                if (captureListener != null) {
                    mediaSession.captureListener = captureListener;
                }
                // Passes false, where StartCallListener passes true for an outgoing call.
                mediaSession.startCall(false);
            } catch (JSONException ex) {
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Set whether or not a media session started, so transfer and hold accept the call from
        // here on.
        callStatus = 200;
        signalingState = SignalingState.ANSWERED;
        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }
        MessageRequests.sendCallState(requestId, 200, client, callId, "Call answer function");
        if (callListener != null)
            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");

        // SDP and candidates that arrived before answering are stored by this key
        String sdpKey = callId + keySuffix;

        // The pending SDP is removed only after it has been applied; if its JSON fails to parse,
        // the entry stays until release.
        StringPair sdpObj = client.pendingSdps.get(sdpKey);
        if (sdpObj != null) {
            try {
                JSONObject data = new JSONObject(sdpObj.value);
                mediaSession.setRemoteDescription(MilatroCall.this, data);
                client.pendingSdps.remove(sdpKey);
            } catch (JSONException ex) {
                Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Candidates are drained after the remote description, since WebRTC needs a remote
        // description before it accepts candidates. The emptied queue stays in the map until
        // release removes it.
        if (hasPendingCandidates) {
            LinkedBlockingQueue<StringPair> queue = client.pendingCandidates.get(sdpKey);
            if (queue != null) {
                while (!queue.isEmpty()) {
                    StringPair candObj = queue.poll();
                    if (candObj != null) {
                        try {
                            JSONObject data = new JSONObject(candObj.value);
                            mediaSession.addIceCandidate(data);
                        } catch (JSONException ex) {
                            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }
        // ICE restart checks run only for non-p2p calls: first at once, then every 1000 ms.
        if (!p2p) {
            iceRestartTimer = new Timer();
            iceRestartTask = new IceRestartTask(MilatroCall.this);
            iceRestartTimer.schedule(iceRestartTask, 0, 1000);
        }

        // statsList is reset here; the stats task runs at once and then every 3000 ms.
        statsList = new JSONArray();
        statsTimer = new Timer();
        statsTask = new StatsTask(MilatroCall.this);
        statsTimer.schedule(statsTask, 0, 3000);
    }

    /**
     * Runs on the executor after the checks in makeCall. StartCallListener and this call are
     * stored under the same request id, in callbackListeners and in startingCalls, so the reply
     * can be tied to the call before any callId exists. custom is sent only when not blank, and
     * encryptPhone only when set.
     */
    public final void startCall(final StatusListener listener) {
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        StartCallListener startListener = new StartCallListener(MilatroCall.this, listener);
        client.callbackListeners.put(requestId, startListener);
        client.startingCalls.put(requestId, MilatroCall.this);
        RequestData request = new RequestData(CommandType.CALL_START);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("toNumber", getTo());
        request.put("fromNumber", getFrom());
        request.put("video", Boolean.valueOf(isVideoCall()));
        if (!JsonUtils.isBlank(custom)) {
            request.put("custom", custom);
        }
        if (encryptPhone != null) {
            request.put("encryptPhone", encryptPhone);
        }
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(request);
        }
    }

    /**
     * Stops every timer; drops this call's pending SDP, candidates and stored request; and frees
     * media and views. isRemove decides whether the call also leaves client.callMap, and
     * HangupTask and RejectTask pass true. Each field is nulled after use, so a second call skips
     * what is already freed.
     */
    public final void release(boolean isRemove) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (iceRestartTask != null) {
            iceRestartTask.cancel();
            iceRestartTask = null;
        }
        if (iceRestartTimer != null) {
            iceRestartTimer.cancel();
            iceRestartTimer = null;
        }
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (existCallTimer != null) {
            existCallTimer.cancel();
            existCallTimer = null;
        }
        if (client != null) {
            if (callId != null) {
                if (!JsonUtils.isBlank(keySuffix)) {
                    String sdpKey = callId + keySuffix;
                    client.pendingSdps.remove(sdpKey);
                    client.pendingCandidates.remove(sdpKey);
                }
                // callRequests is cleared even when isRemove is false.
                client.callRequests.remove(callId);
                if (isRemove) {
                    client.callMap.remove(callId);
                }
            }
            // The audio source, capturer, video source, factory and EGL base are static fields of
            // CallSession. They are disposed only when this session's started flag is set, and the
            // flag is cleared first, so the block runs once per session.
            if (mediaSession != null) {
                if (mediaSession.started) {
                    mediaSession.started = false;
                    // The peer connection is disposed before the sources, the capturer and the
                    // factory it was built from.
                    if (mediaSession.peerConnection != null) {
                        mediaSession.peerConnection.dispose();
                        mediaSession.peerConnection = null;
                    }
                    if (CallSession.audioSource != null) {
                        CallSession.audioSource.dispose();
                        CallSession.audioSource = null;
                    }
                    if (CallSession.videoCapturer != null) {
                        // stopCapture runs before dispose; an interrupt is rethrown unchecked, and
                        // the rest of release then does not run.
                        try {
                            CallSession.videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        CallSession.videoCapturer.dispose();
                        CallSession.videoCapturer = null;
                    }
                    if (mediaSession.surfaceTextureHelper != null) {
                        mediaSession.surfaceTextureHelper.dispose();
                    }
                    if (CallSession.videoSource != null) {
                        CallSession.videoSource.dispose();
                        CallSession.videoSource = null;
                    }
                    if (CallSession.peerConnectionFactory != null) {
                        CallSession.peerConnectionFactory.dispose();
                        CallSession.peerConnectionFactory = null;
                    }
                    if (CallSession.eglBase != null) {
                        CallSession.eglBase.release();
                        CallSession.eglBase = null;
                    }
                    // Only the static eglContext is cleared; this call's own eglContext field is
                    // kept.
                    CallSession.eglContext = null;
                }
                mediaSession = null;
            }
            // Renderers are released and nulled, so the getters build new ones for any later
            // render.
            if (localView != null) {
                localView.release();
                localView = null;
            }
            if (localView2 != null) {
                localView2.release();
                localView2 = null;
            }
            if (remoteView != null) {
                remoteView.release();
                remoteView = null;
            }
            if (remoteView2 != null) {
                remoteView2.release();
                remoteView2 = null;
            }
            // Runs last, after media is freed; it returns at once when no stats were gathered.
            saveStats();
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    public void reject(final StatusListener listener) {
        reject("Call reject function", listener);
    }

    /**
     * RejectTask runs on the executor and always sends 486, whatever the call's status.
     */
    public void reject(final String reason, final StatusListener listener) {
        if (client != null) {
            client.executor.execute(new RejectTask(this, listener, reason));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The flag is stored even without a media session, and onAddStream applies it when the remote
     * stream arrives.
     */
    public void mute(final boolean mute) {
        if (client != null) {
            client.executor.execute(() -> {
                MilatroCall.this.mute = mute;
                if (mediaSession != null) {
                    mediaSession.setMicMuted(mute);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Defaults to SCALE_ASPECT_FIT with no renderer events.
     */
    public void renderLocalView(boolean mirror) {
        renderLocalView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView(boolean mirror, RendererCommon.RendererEvents events) {
        renderLocalView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    public void renderLocalView(boolean mirror, RendererCommon.ScalingType scalingType) {
        renderLocalView(mirror, scalingType, null);
    }

    /**
     * Returns silently when there is no local video track. The renderer is released before init,
     * so calling this again re-initialises the same view. Only the first video track is drawn, and
     * a null scaling type keeps the renderer's own setting.
     */
    public void renderLocalView(boolean mirror, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.isEmpty()) {
            return;
        }
        SurfaceViewRenderer mLocalView = getLocalView();
        mLocalView.release();
        mLocalView.init(eglContext, events);
        if (scalingType != null) {
            switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case SCALE_ASPECT_FILL:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case SCALE_ASPECT_BALANCED:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
        }
        mLocalView.setMirror(true);
        mLocalView.setZOrderMediaOverlay(mirror);
        mLocalView.setEnableHardwareScaler(true);
        localStream.videoTracks.get(0).addSink(mLocalView);
    }

    public void renderLocalView2() {
        renderLocalView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView2(RendererCommon.RendererEvents events) {
        renderLocalView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    public void renderLocalView2(RendererCommon.ScalingType scalingType) {
        renderLocalView2(scalingType, null);
    }

    /**
     * Same steps as renderLocalView, on the TextureView renderer and without a z-order setting.
     */
    public void renderLocalView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.isEmpty()) {
            return;
        }
        TextureViewRenderer mLocalView = getLocalView2();
        mLocalView.release();
        mLocalView.init(eglContext, events);
        if (scalingType != null) {
            switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case SCALE_ASPECT_FILL:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case SCALE_ASPECT_BALANCED:
                    mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
        }
        mLocalView.setMirror(true);
        mLocalView.setEnableHardwareScaler(true);
        localStream.videoTracks.get(0).addSink(mLocalView);
    }

    public void renderRemoteView(boolean mirror) {
        renderRemoteView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView(boolean mirror, RendererCommon.RendererEvents events) {
        renderRemoteView(mirror, RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    public void renderRemoteView(boolean mirror, RendererCommon.ScalingType scalingType) {
        renderRemoteView(mirror, scalingType, null);
    }

    /**
     * Returns silently until onAddStream has supplied a stream with video. It follows the same
     * release-then-init steps as renderLocalView, but the remote picture is not mirrored.
     */
    public void renderRemoteView(boolean mirror, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {

        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.isEmpty()) {
            return;
        }
        SurfaceViewRenderer mRemoteView = getRemoteView();
        mRemoteView.release();
        mRemoteView.init(eglContext, events);
        if (scalingType != null) {
            switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case SCALE_ASPECT_FILL:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case SCALE_ASPECT_BALANCED:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
        }
        mRemoteView.setMirror(false);
        mRemoteView.setZOrderMediaOverlay(mirror);
        mRemoteView.setEnableHardwareScaler(true);
        remoteStream.videoTracks.get(0).addSink(mRemoteView);
    }

    public void renderRemoteView2() {
        renderRemoteView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView2(RendererCommon.RendererEvents events) {
        renderRemoteView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, events);
    }

    public void renderRemoteView2(RendererCommon.ScalingType scalingType) {
        renderRemoteView2(scalingType, null);
    }

    /**
     * TextureView counterpart of renderRemoteView, with the same early return.
     */
    public void renderRemoteView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (remoteStream == null || remoteStream.videoTracks == null || remoteStream.videoTracks.isEmpty()) {
            return;
        }
        TextureViewRenderer mRemoteView = getRemoteView2();
        mRemoteView.release();
        mRemoteView.init(eglContext, events);
        if (scalingType != null) {
            switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    break;
                case SCALE_ASPECT_FILL:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    break;
                case SCALE_ASPECT_BALANCED:
                    mRemoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    break;
            }
        }
        mRemoteView.setMirror(false);
        mRemoteView.setEnableHardwareScaler(true);
        remoteStream.videoTracks.get(0).addSink(mRemoteView);
    }

    /**
     * If there is no media session when the task runs, the listener is never called.
     */
    public void getStats(final CallStatsListener listener) {
        if (client != null) {
            client.executor.execute(() -> {
                if (mediaSession != null) {
                    mediaSession.getStats(listener);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    public interface CaptureSessionListener {
        void onCapturerStarted();

        void onCapturerStopped();
    }

    /**
     * When a video track is present, only that track is toggled. Without one, enabling calls
     * startVideo and disabling does nothing.
     */
    public final void setMediaEnabled(boolean enabled) {
        // Nothing happens before a media session exists.
        if (mediaSession != null) {
            if (mediaSession.videoTrack != null) {
                mediaSession.videoTrack.setEnabled(enabled);
            } else {
                if (enabled) {
                    mediaSession.renegotiate(true, true);
                }
            }
        }
    }

    public void enableVideo(final boolean enable) {
        if (client != null) {
            client.executor.execute(() -> setMediaEnabled(enable));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * With both cameras the switch runs on the executor; otherwise the listener gets -1 with a
     * message naming what is missing, and no camera is switched.
     */
    public void switchCamera(final StatusListener listener) {
        if (client != null) {
            if (hasFrontAndRear) {
                client.executor.execute(new SwitchCameraTask(this, listener));
            } else {
                if (JsonUtils.isBlank(frontCameraName) && JsonUtils.isBlank(rearCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have any cameras", listener);
                } else if (JsonUtils.isBlank(rearCameraName)) {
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
     * Skips the hasFrontAndRear check and passes the given name straight to the capturer.
     */
    public void switchCamera(final StatusListener listener, final String cameraName) {
        if (client != null) {
            client.executor.execute(() -> switchToCamera(listener, cameraName));
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Sent from the caller's thread; info goes out as given under the info key.
     */
    public void sendCallInfo(final JSONObject info, final StatusListener listener) {
        if (client != null) {
            int id;
            synchronized (ListenerRegistry.counterLock) {
                id = ++ListenerRegistry.lastRequestId;
            }
            if (listener != null) {
                ListenerRegistry.statusListeners.put(id, listener);
            }
            RequestData request = new RequestData(CommandType.CALL_INFO);
            RequestParams.putRequestParams(id, request, "requestId", "callId", callId);
            request.put("info", info);
            if (client.requestDispatcher != null) {
                client.requestDispatcher.enqueue(request);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Allowed only once the call is answered (status 200 or 1000); otherwise the listener gets -2.
     * The target is sent as an internal party whose alias is the user id.
     */
    public void transferToUserId(final String userId, final StatusListener listener) {
        if (client != null) {
            if (callStatus == 200 || callStatus == 1000) {
                int id;
                synchronized (ListenerRegistry.counterLock) {
                    id = ++ListenerRegistry.lastRequestId;
                }
                if (listener != null) {
                    ListenerRegistry.statusListeners.put(id, listener);
                }
                RequestData request = new RequestData(CommandType.TRANSFER_CALL);
                request.put("requestId", Integer.valueOf(id));
                request.put("callId", callId);
                JSONObject to = new JSONObject();
                try {
                    to.put("number", userId);
                    to.put("type", "internal");
                    to.put("alias", userId);
                } catch (JSONException ex) {
                    Logger.getLogger(MessageRequests.class.getName()).log(Level.SEVERE, null, ex);
                }
                request.put("to", to);
                if (client.requestDispatcher != null) {
                    client.requestDispatcher.enqueue(request);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Same status rule as transferToUserId; both parties are sent as external, each with its own
     * number as alias.
     */
    public void transferToPhone(final String from, final String to, final StatusListener listener) {
        if (client != null) {
            if (callStatus == 200 || callStatus == 1000) {
                int id;
                synchronized (ListenerRegistry.counterLock) {
                    id = ++ListenerRegistry.lastRequestId;
                }
                if (listener != null) {
                    ListenerRegistry.statusListeners.put(id, listener);
                }
                RequestData request = new RequestData(CommandType.TRANSFER_CALL);
                request.put("requestId", Integer.valueOf(id));
                request.put("callId", callId);
                JSONObject fromJson = new JSONObject();
                try {
                    fromJson.put("number", from);
                    fromJson.put("type", "external");
                    fromJson.put("alias", from);
                } catch (JSONException ex) {
                    Logger.getLogger(MessageRequests.class.getName()).log(Level.SEVERE, null, ex);
                }
                request.put("from", fromJson);
                JSONObject toJson = new JSONObject();
                try {
                    toJson.put("number", to);
                    toJson.put("type", "external");
                    toJson.put("alias", to);
                } catch (JSONException ex) {
                    Logger.getLogger(MessageRequests.class.getName()).log(Level.SEVERE, null, ex);
                }
                request.put("to", toJson);
                if (client.requestDispatcher != null) {
                    client.requestDispatcher.enqueue(request);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Voice calls only (-1 for video), and only once answered (-2). onHold is set as soon as the
     * request is queued, before any reply, and also when no dispatcher exists.
     */
    public void hold(final StatusListener listener) {
        if (client != null) {
            if (!videoCall) {
                if (callStatus == 200 || callStatus == 1000) {
                    int id;
                    synchronized (ListenerRegistry.counterLock) {
                        id = ++ListenerRegistry.lastRequestId;
                    }
                    if (listener != null) {
                        ListenerRegistry.statusListeners.put(id, listener);
                    }
                    RequestData request = new RequestData(CommandType.HOLD);
                    RequestParams.putRequestParams(id, request, "requestId", "callId", callId);
                    request.put("hold", Boolean.TRUE);
                    if (client.requestDispatcher != null) {
                        client.requestDispatcher.enqueue(request);
                    }
                    onHold = true;
                } else {
                    ErrorNotifier.notifyError(-2, "Call not answered.", listener);
                }
            } else {
                ErrorNotifier.notifyError(-1, "Only can hold a voice call.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Same checks as hold, but sends hold=false; onHold is cleared without waiting for a reply.
     */
    public void unHold(final StatusListener listener) {
        if (client != null) {
            if (!videoCall) {
                if (callStatus == 200 || callStatus == 1000) {
                    int id;
                    synchronized (ListenerRegistry.counterLock) {
                        id = ++ListenerRegistry.lastRequestId;
                    }
                    if (listener != null) {
                        ListenerRegistry.statusListeners.put(id, listener);
                    }
                    RequestData request = new RequestData(CommandType.HOLD);
                    RequestParams.putRequestParams(id, request, "requestId", "callId", callId);
                    request.put("hold", Boolean.FALSE);
                    if (client.requestDispatcher != null) {
                        client.requestDispatcher.enqueue(request);
                    }
                    onHold = false;
                } else {
                    ErrorNotifier.notifyError(-2, "Call not answered.", listener);
                }
            } else {
                ErrorNotifier.notifyError(-1, "Only can unhold a voice call.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Appends {callId: statsList} to the JSON array kept under stats in SessionStore, commits it,
     * then uploads the list through sendCallStats. It returns early when there are no stats or no
     * callId. A stored value that does not parse throws, is logged, and nothing is stored or sent.
     */
    public final void saveStats() {
        if (statsList == null || statsList.length() == 0 || callId == null) {
            return;
        }
        SessionStore.getInstance(context);
        String stats = SessionStore.preferences.getString("stats", null);
        try {
            JSONObject callStats = new JSONObject();
            callStats.put(callId, statsList);
            JSONArray statsArray;
            // With nothing stored yet a new array is started; otherwise the new entry goes after
            // the stored ones.
            if (!JsonUtils.isBlank(stats)) {
                statsArray = new JSONArray(stats);
                statsArray.put(callStats);
            } else {
                statsArray = new JSONArray();
                statsArray.put(callStats);
            }
            SessionStore.getInstance(context);
            SessionStore.editor.putString("stats", statsArray.toString());
            SessionStore.editor.commit();

            // large stats are sent in chunks
            if (statsList.length() > 60) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < statsList.length(); i++) {
                    jsonArray.put(statsList.getJSONObject(i));
                    // A chunk is sent at each positive multiple of 60 and at the last entry. For
                    // 150 entries that gives indexes 0 to 60 (61 entries), 61 to 120 (60) and 121
                    // to 149 (29); lists of 60 or fewer go out whole.
                    if ((i > 0 && i % 60 == 0) || i == statsList.length() - 1) {
                        JsonUtils.sendCallStats(context, client.token, callId, JsonUtils.getDeviceId(context), jsonArray);
                        jsonArray = new JSONArray();
                    }
                }
            } else {
                JsonUtils.sendCallStats(context, client.token, callId, JsonUtils.getDeviceId(context), statsList);
            }
        } catch (JSONException ex) {
            Logger.getLogger(MilatroCall.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs renegotiate(true, true) on the executor; nothing happens without a media session.
     */
    public void resumeVideo() {
        if (client != null) {
            client.executor.execute(() -> {
                if (mediaSession != null) {
                    mediaSession.renegotiate(true, true);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }

    }

    /**
     * Runs on the caller's thread and only stores the listener on the current session; without a
     * session the request is dropped and the listener never hears back.
     */
    public void snapShot(CallbackListener<Bitmap> snapshotListener) {
        if (mediaSession != null) {
            mediaSession.snapshotListener = snapshotListener;
        }
    }

    /**
     * The null check keeps one timer per call even if this runs more than once. The first check
     * runs 180000 ms (three minutes) after scheduling and repeats every three minutes until
     * release cancels it.
     */
    public final void startExistCallCheck() {
        if (existCallTimer == null) {
            existCallTimer = new Timer();
            existCallTimer.schedule(new ExistCallCheckTask(MilatroCall.this), 180000, 180000);
        }
    }

    /**
     * Every use in this class checks callListener for null before calling it.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onMediaStateChange(MilatroCall call, MediaState mediaState);

        void onLocalStream(MilatroCall call);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject callInfo);

        void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState signalingState, String reason);

        void onError(MilatroCall call, int code, String description);
    }

    /**
     * Each value carries a short code from 0 to 4 in declaration order, read with getValue.
     */
    public enum SignalingState {
        CALLING((short) 0),
        RINGING((short) 1),
        ANSWERED((short) 2),
        BUSY((short) 3),
        ENDED((short) 4);

        private final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED((short) 0),
        DISCONNECTED((short) 1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Passed to CallStatsListener.onCallStats; plain public fields with no checks.
     */
    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
        public long timeStamp;
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
    }
}

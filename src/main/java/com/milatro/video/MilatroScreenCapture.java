/*
 * Prepares a local screen-sharing track for an activity. The constructor marks the track as
 * screen-only and works out the capture size from the window. createCapture takes the
 * screen-capture permission intent and connects a WebRTC screen capturer to a new video source,
 * video track and media stream, all stored on that same track. The callback receives that track
 * once capture has been started.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.MediaStream;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.JsonUtils;

public class MilatroScreenCapture {
    public final MilatroVideoTrack track;
    public final Activity activity;

    public final VideoDimensions dimensions;

    public Intent captureIntent;

    public MilatroScreenCapture(Activity activity) {
        this.activity = activity;
        this.track = new MilatroVideoTrack();
        // Audio and video are switched off and screen capture on, so a later publish reports this
        // track as screen only.
        this.track.setLocal();
        this.track.disableAudio();
        this.track.disableVideo();
        this.track.enableScreenCapture();
        this.track.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
        // The timestamp suffix makes each capture's local id different on the same device.
        this.track.setLocalId(JsonUtils.getDeviceId(activity) + "-" + System.currentTimeMillis());

        int width, height;
        // On API 30 and above, the size is the window bounds minus the system bar insets; for
        // example, 1080x2400 with a 24 px top bar and 48 px bottom bar gives 1080x2328. Older
        // versions take the real display size and halve it, so 1080x2400 gives 540x1200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets windowInsets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = metrics.getBounds().width() - windowInsets.left - windowInsets.right;
            height = metrics.getBounds().height() - windowInsets.top - windowInsets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            width = displayMetrics.widthPixels / 2;
            height = displayMetrics.heightPixels / 2;
        }

        this.dimensions = new VideoDimensions(width, height);
    }

    public void createCapture(Intent captureIntent, CallbackListener<MilatroVideoTrack> callback) {
        this.captureIntent = captureIntent;
        ScreenCapturerAndroid capturer = new ScreenCapturerAndroid(captureIntent, new CaptureCallback());
        // The factory and EGL context below are read from static fields of PeerConnectionHolder
        // after getInstance has been called.
        PeerConnectionHolder manager = PeerConnectionHolder.getInstance(activity);
        track.webRtcManager = manager;
        MediaStream stream = PeerConnectionHolder.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        track.mediaStream = stream;
        // The helper runs frame delivery on its own thread named CaptureScreenThread and shares
        // the holder's EGL context.
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureScreenThread", PeerConnectionHolder.eglContext);
        VideoSource source = PeerConnectionHolder.factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(helper, activity, new CaptureObserver(manager, source, track));
        // Capture starts at the size worked out in the constructor, at 30 frames per second.
        capturer.startCapture(dimensions.width, dimensions.height, 30);
        // The timestamp suffix keeps the video track id distinct between captures.
        VideoTrack videoTrack = PeerConnectionHolder.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), source);
        track.videoTrack = videoTrack;
        track.videoSource = source;
        track.videoCapturer = capturer;
        track.surfaceTextureHelper = helper;
        stream.addTrack(videoTrack);
        // Marks the track as actively capturing before it is handed to the callback.
        track.captureStopped = false;
        if (callback != null) {
            callback.onSuccess(track);
        }
    }
}

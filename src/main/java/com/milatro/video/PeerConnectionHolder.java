/*
 * Creates the process-wide WebRTC factory and EGL context on first use, keeps them in static
 * fields, and attaches video tracks to surface or texture views on that shared context.
 * getInstance must run before any render call, because rendering reads the static EGL context. The
 * single instance also holds the pending local and screen snapshot listeners, which
 * CaptureObserver takes and clears under this object's lock.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Holds the WebRTC objects that every room track shares: one factory and one EGL context. The
 * holder itself is a singleton and serves as the lock around the factory.
 */
public final class PeerConnectionHolder {
    private static PeerConnectionHolder instance;

    /**
     * Static, so every user of the holder shares it. A null value is what makes getInstance build
     * it again.
     */
    public static PeerConnectionFactory factory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    public static PeerConnection peerConnection;

    public CallbackListener<Bitmap> localSnapshotListener;
    public CallbackListener<Bitmap> screenSnapshotListener;

    private PeerConnectionHolder() {
    }

    /**
     * Builds the factory on first use and again after MilatroVideo.release has disposed it.
     */
    public static synchronized PeerConnectionHolder getInstance(Context context) {
        // The method is synchronized on the class, so only one instance is ever made. The factory
        // check then locks that instance.
        if (instance == null) {
            instance = new PeerConnectionHolder();
        }
        synchronized (instance) {
            if (factory == null) {
                createFactory(context);
            }
        }
        return instance;
    }

    private static void createFactory(Context context) {
        // Initialization must come before the factory is built. The application context is passed
        // so that no Activity is kept.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        // The two false arguments turn off the Intel VP8 encoder and H.264 High Profile. Both
        // codec factories take the EGL context created just above.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * (Re)initialises the view on the shared EGL context and adds it as a sink of the track. A
     * null scaling type leaves the view's scaling as it was.
     */
    public void renderToSurface(VideoTrack track, SurfaceViewRenderer view, boolean mirror, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (track == null || view == null) {
            return;
        }
        // Releasing first lets a view that was already initialized be set up again on the shared
        // context.
        view.release();
        view.init(eglContext, events);
        if (scalingType != null) {
            view.setScalingType(scalingType);
        }
        view.setMirror(mirror);
        view.setEnableHardwareScaler(true);
        // The sink is added last, so frames only reach a view that is already initialized.
        track.addSink(view);
    }

    /**
     * Same as renderToSurface for the texture-based renderer. There is no mirror argument, so the
     * view keeps its own mirror setting.
     */
    public void renderToTexture(VideoTrack track, TextureViewRenderer view, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents events) {
        if (track == null || view == null) {
            return;
        }
        view.release();
        view.init(eglContext, events);
        if (scalingType != null) {
            view.setScalingType(scalingType);
        }
        view.setEnableHardwareScaler(true);
        track.addSink(view);
    }
}

/*
 * Every entry point calls checkIsOnMainThread, which throws off the main thread, so the Bluetooth
 * manager and AudioManager are only touched there. start begins headset tracking and then runs one
 * routing check at once, not waiting for the first change.
 */
package com.milatro.common;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.Nullable;

import org.webrtc.ThreadUtils;

import unnamed.BluetoothScoManager;

/**
 * Routes call audio to a Bluetooth headset over SCO when one is connected. BluetoothScoManager
 * calls updateAudioDeviceState on every headset or SCO change. Must be used on the main thread.
 */
public class MilatroAudioManager {
    public final Context context;
    @Nullable
    public final AudioManager audioManager;
    public final BluetoothScoManager bluetoothManager;

    public MilatroAudioManager(Context context) {
        ThreadUtils.checkIsOnMainThread();
        this.context = context;
        // audioManager may be null, and each use below checks for that.
        this.audioManager = BluetoothScoManager.getAudioManager(context);
        this.bluetoothManager = BluetoothScoManager.create(context, this);
    }

    public void start() {
        ThreadUtils.checkIsOnMainThread();
        bluetoothManager.start();
        updateAudioDeviceState();
    }

    public void stop() {
        ThreadUtils.checkIsOnMainThread();
        bluetoothManager.stop();
    }

    /**
     * While SCO is off, looks again for a connected headset and asks for SCO to it; startSco
     * refuses without a headset or once its retries are spent. The speakerphone is turned off
     * while SCO carries the audio.
     */
    public void updateAudioDeviceState() {
        ThreadUtils.checkIsOnMainThread();
        // With no AudioManager, SCO counts as off, so the headset search and SCO request run on
        // every update.
        boolean scoOn = audioManager != null && audioManager.isBluetoothScoOn();
        if (!scoOn) {
            bluetoothManager.updateConnectedDevice();
            scoOn = bluetoothManager.startSco();
        }
        // When SCO stays off nothing is changed, and the speakerphone keeps whatever setting it
        // had.
        if (scoOn && audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
    }
}

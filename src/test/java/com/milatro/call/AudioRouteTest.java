/*
 * Drives MilatroAudioManager through a headset's lifecycle on Robolectric shadows, checking its
 * BluetoothScoManager state and the AudioManager's SCO and speakerphone flags after each step. The
 * test grants Bluetooth permissions, connects a shadow headset device, starts the route and hands
 * it the profile proxy by hand. It then sends headset broadcasts and advances the main looper
 * clock to cover disconnect, reconnect and the SCO retry timeout. Finally, stop must release the
 * headset proxy.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.milatro.common.MilatroAudioManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BluetoothScoManager;
import unnamed.ServerTest;

/** The calls' audio route: SCO to a connected Bluetooth headset, through Robolectric's audio and Bluetooth shadows. */
public class AudioRouteTest extends ServerTest {

    /**
     * These numbers are compared with sco.state, so they must match the values BluetoothScoManager
     * stores, or every state assertion fails.
     */
    private static final int HEADSET_UNAVAILABLE = 3;
    private static final int HEADSET_AVAILABLE = 4;
    private static final int SCO_CONNECTING = 6;
    private static final int SCO_CONNECTED = 7;

    private final Context context = RuntimeEnvironment.getApplication();

    private void broadcast(String action, int state) {
        // Idling the main looper runs the receivers the route registered before the caller's next
        // assertion; without it the state would still be the old one.
        context.sendBroadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void routesCallAudioToAConnectedHeadsetOverSco() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Makes the shadow report SCO as usable off-call, which is what
        // isBluetoothScoAvailableOffCall returns to the route.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // Speakerphone starts on so the later assertFalse shows the route turned it off when it
        // moved audio to the headset.
        audio.setSpeakerphoneOn(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Makes the adapter hand out this headset for the HEADSET profile; the next lines make a
        // device appear connected through it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(headset).addConnectedDevice(device);

        MilatroAudioManager route = new MilatroAudioManager(context);
        route.start();
        BluetoothScoManager sco = route.bluetoothManager;
        // Until the proxy arrives, the manager reports HEADSET_UNAVAILABLE even though a device is
        // connected.
        assertEquals(HEADSET_UNAVAILABLE, sco.state);
        // The system hands the headset proxy over after start returns; Robolectric's adapter calls
        // the listener inside getProfileProxy, before start is ready for it, so it is handed over here.
        sco.profileListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        assertEquals(SCO_CONNECTING, sco.state);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertEquals(SCO_CONNECTED, sco.state);

        // The headset goes away: SCO is turned off and not asked for again.
        shadowOf(headset).removeDevice(device);
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(HEADSET_UNAVAILABLE, sco.state);

        // It comes back, but its audio never connects: after two timed-out tries SCO stays off.
        shadowOf(headset).addConnectedDevice(device);
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
        assertEquals(SCO_CONNECTING, sco.state);
        // Advancing the looper clock by four seconds fires the SCO timeout once; the manager tries
        // again, so it stays SCO_CONNECTING with scoRetries at 2.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(SCO_CONNECTING, sco.state);
        assertEquals(2, sco.scoRetries);
        // A second four-second advance uses up the tries: the state falls back to
        // HEADSET_AVAILABLE, SCO is off, and a direct startSco now returns false.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(HEADSET_AVAILABLE, sco.state);
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(sco.startSco());

        route.stop();
        // stop must close the HEADSET profile proxy on the adapter.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}

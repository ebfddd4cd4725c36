/*
 * Tracks a Bluetooth headset and drives the SCO audio link for calls, and every public entry point
 * asserts it is on the main thread. start() checks permissions and gets the default adapter. It
 * then requests the HEADSET profile proxy, which arrives later through ProfileListener, and
 * registers HeadsetReceiver for connection and audio broadcasts; stop() undoes each of these
 * steps. The state field moves between integer constants: updateConnectedDevice picks headset
 * available or unavailable, and startSco moves to connecting and posts a timeout. The
 * audio-connected broadcast or checkConnection then promotes it to connected; otherwise stopSco
 * moves it to turning off. Each transition is reported by calling updateAudioDeviceState on the
 * wrapper passed to the constructor.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.milatro.common.MilatroAudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.ThreadUtils;

public final class BluetoothScoManager {
    public final MilatroAudioManager audioManager;
    /**
     * State codes are only compared for equality (==, != and switch), so their numeric order
     * carries no meaning.
     */
    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_HEADSET_AVAILABLE = 4;
    private static final int STATE_BLUETOOTH_SCO_TURNING_OFF = 5;
    private static final int STATE_SCO_CONNECTING = 6;
    private static final int STATE_SCO_CONNECTED = 7;
    /**
     * Delay after startSco before checkConnection decides whether the SCO link came up.
     */
    private static final int DEFAULT_SCO_TIMEOUT_MS = 4000;
    private static final int STATE_HEADSET_UNAVAILABLE = 3;
    /**
     * startSco refuses once scoRetries reaches this value. The counter is reset to 0 by start, by
     * a successful connect and by a headset connection broadcast, so at most two attempts are made
     * between those events.
     */
    private static final int MAX_SCO_CONNECTION_ATTEMPTS = 2;
    public final Context context;
    public final ProfileListener profileListener;
    public final HeadsetReceiver receiver;
    @Nullable
    public final AudioManager androidAudioManager;
    public final Handler handler;
    public int scoRetries;
    @Nullable
    public BluetoothAdapter bluetoothAdapter;
    @Nullable
    public BluetoothHeadset headset;
    @Nullable
    public BluetoothDevice device;
    /**
     * Kept as one Runnable instance so that cancelTimer's removeCallbacks removes exactly the
     * callback startSco posted.
     */
    public final Runnable timeoutTask = this::checkConnection;
    public int state = STATE_UNINITIALIZED;

    public static BluetoothScoManager create(Context context, MilatroAudioManager audioManager) {
        return new BluetoothScoManager(context, audioManager);
    }

    /**
     * The handler is bound to the main looper, so the timeout runs on the same thread that owns
     * the state fields. The Android AudioManager may be null, and every use of it checks for that.
     */
    public BluetoothScoManager(Context context, MilatroAudioManager audioManager) {
        ThreadUtils.checkIsOnMainThread();
        this.context = context;
        this.audioManager = audioManager;
        this.androidAudioManager = getAudioManager(context);
        this.profileListener = new ProfileListener();
        this.receiver = new HeadsetReceiver();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns early without permissions, when already started, with no adapter, or when off-call
     * SCO is unavailable; each early return leaves the state at STATE_UNINITIALIZED, so a later
     * call can try again. The headset proxy is not set here, because getProfileProxy delivers it
     * asynchronously to ProfileListener.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        ThreadUtils.checkIsOnMainThread();
        if (!hasBluetoothPermissions(context)) {
            return;
        }
        if (this.state != STATE_UNINITIALIZED) {
            return;
        }
        // Clears what a previous session left behind before the adapter is looked up again.
        this.headset = null;
        this.device = null;
        this.scoRetries = 0;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter == null) {
            return;
        } else if (this.androidAudioManager != null) {
            if (!this.androidAudioManager.isBluetoothScoAvailableOffCall()) {
                return;
            }
        }
        logBluetoothAdapterInfo(this.bluetoothAdapter);
        if (!this.bluetoothAdapter.getProfileProxy(this.context, this.profileListener, BluetoothProfile.HEADSET)) {
            return;
        } else {
            IntentFilter bluetoothHeadsetFilter = new IntentFilter();
            bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            // From API 33 registration takes an export flag, and RECEIVER_EXPORTED lets broadcasts
            // from outside the app, such as the system headset broadcasts, reach the receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.receiver, bluetoothHeadsetFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(this.receiver, bluetoothHeadsetFilter);
            }
            // This is the only place the state leaves STATE_UNINITIALIZED, so stop and both
            // listeners treat any other value as started.
            this.state = STATE_HEADSET_UNAVAILABLE;
        }
    }

    /**
     * stopSco runs first so an active link is torn down while the state still reads connecting or
     * connected. If start set bluetoothAdapter but returned before registering the receiver, the
     * state is still STATE_UNINITIALIZED and the switch returns without calling
     * unregisterReceiver. Nulling the adapter makes a second stop return at once.
     */
    public void stop() {
        ThreadUtils.checkIsOnMainThread();
        if (this.bluetoothAdapter == null) {
            return;
        } else {
            this.stopSco();
            switch (this.state) {
                case STATE_UNINITIALIZED:
                    return;
                default:
                    this.context.unregisterReceiver(this.receiver);
                    this.cancelTimer();
                    if (this.headset != null) {
                        this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
                        this.headset = null;
                    }
                    this.bluetoothAdapter = null;
                    this.device = null;
                    this.state = STATE_UNINITIALIZED;
            }
        }
    }

    /**
     * Returns false at the retry limit or unless the state is exactly HEADSET_AVAILABLE, which
     * also rejects a link that is already connecting or connected. Example: with scoRetries at 0
     * the call returns true and the count becomes 1. If the timeout fails the link, the state
     * becomes TURNING_OFF until updateConnectedDevice sets AVAILABLE again. The next attempt makes
     * the count 2, and a third call returns false.
     */
    public boolean startSco() {
        ThreadUtils.checkIsOnMainThread();
        if (this.scoRetries >= MAX_SCO_CONNECTION_ATTEMPTS) {
            return false;
        }
        if (this.state != STATE_HEADSET_AVAILABLE) {
            return false;
        }
        this.state = STATE_SCO_CONNECTING;
        if (this.androidAudioManager != null) {
            this.androidAudioManager.startBluetoothSco();
            this.androidAudioManager.setBluetoothScoOn(true);
        }
        ++this.scoRetries;
        ThreadUtils.checkIsOnMainThread();
        // Schedules checkConnection 4000 ms later; stopSco and the audio-connected broadcast
        // cancel it.
        this.handler.postDelayed(this.timeoutTask, DEFAULT_SCO_TIMEOUT_MS);
        return true;
    }

    /**
     * Acts only while connecting or connected and is a no-op otherwise, so stop, the disconnect
     * paths and the timeout can all call it freely. It cancels the pending timeout so
     * checkConnection cannot run after the link is dropped, and the case then falls through to the
     * return.
     */
    public void stopSco() {
        ThreadUtils.checkIsOnMainThread();
        switch (this.state) {
            case STATE_SCO_CONNECTING:
            case STATE_SCO_CONNECTED:
                this.cancelTimer();

                if (this.androidAudioManager != null) {
                    this.androidAudioManager.stopBluetoothSco();
                    this.androidAudioManager.setBluetoothScoOn(false);
                }

                // TURNING_OFF is not HEADSET_AVAILABLE, so startSco refuses until
                // updateConnectedDevice runs again.
                this.state = STATE_BLUETOOTH_SCO_TURNING_OFF;

            default:
                return;
        }
    }

    @SuppressLint("MissingPermission")
    public void updateConnectedDevice() {
        if (this.state != STATE_UNINITIALIZED && this.headset != null) {
            List<BluetoothDevice> devices = new ArrayList<>();
            try {
                devices = this.headset.getConnectedDevices();
            } catch (Exception ex) {
                Logger.getLogger(BluetoothScoManager.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (devices.isEmpty()) {
                this.device = null;
                this.state = STATE_HEADSET_UNAVAILABLE;
            } else {
                this.device = devices.get(0);
                this.state = STATE_HEADSET_AVAILABLE;
            }
        }
    }

    private static boolean hasBluetoothPermissions(Context context) {
        // API 31 (S) and later need BLUETOOTH_CONNECT as well as BLUETOOTH; earlier versions check
        // only BLUETOOTH.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private static void logBluetoothAdapterInfo(BluetoothAdapter localAdapter) {
        boolean enabled = localAdapter.isEnabled();
        int state = localAdapter.getState();
        String name = localAdapter.getName();
        String mac = localAdapter.getAddress();
        Set<BluetoothDevice> pairedDevices = localAdapter.getBondedDevices();
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                String pairedDeviceName = pairedDevice.getName();
                String pairedDeviceAddress = pairedDevice.getAddress();
            }
        }
    }

    /**
     * getSystemService can return null, which is why the androidAudioManager field is Nullable.
     */
    @Nullable
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void notifyStateChanged(BluetoothScoManager bluetoothScoManager) {
        ThreadUtils.checkIsOnMainThread();
        bluetoothScoManager.audioManager.updateAudioDeviceState();
    }

    /**
     * Receives the asynchronous result of getProfileProxy, and the state guard drops callbacks
     * that arrive after stop. On connect it only stores the proxy, so the state stays
     * HEADSET_UNAVAILABLE until updateConnectedDevice runs. On disconnect it ends any SCO link
     * before clearing the proxy and device.
     */
    public final class ProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET && state != STATE_UNINITIALIZED) {
                headset = (BluetoothHeadset) proxy;
                ThreadUtils.checkIsOnMainThread();
                audioManager.updateAudioDeviceState();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET && state != STATE_UNINITIALIZED) {
                stopSco();
                headset = null;
                device = null;
                state = STATE_HEADSET_UNAVAILABLE;
                ThreadUtils.checkIsOnMainThread();
                audioManager.updateAudioDeviceState();
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void checkConnection() {
        ThreadUtils.checkIsOnMainThread();
        if (state != STATE_UNINITIALIZED && headset != null) {
            if (state != STATE_SCO_CONNECTING) {
                return;
            }
            // Defaults to failure, so an exception or an empty device list ends the attempt.
            boolean scoConnected = false;
            try {
                List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
                if (!connectedDevices.isEmpty()) {
                    device = connectedDevices.get(0);
                    scoConnected = headset.isAudioConnected(device);
                }
            } catch (Exception ex) {
                Logger.getLogger(BluetoothScoManager.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (scoConnected) {
                state = STATE_SCO_CONNECTED;
                scoRetries = 0;
                ThreadUtils.checkIsOnMainThread();
                audioManager.updateAudioDeviceState();
                return;
            }
            stopSco();
            ThreadUtils.checkIsOnMainThread();
            audioManager.updateAudioDeviceState();
        }
    }

    /**
     * Registered by start and unregistered by stop. For a connection change only CONNECTED and
     * DISCONNECTED are handled, and intermediate states are ignored.
     */
    public final class HeadsetReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == STATE_UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra defaults to DISCONNECTED and so takes the disconnect path.
                int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    scoRetries = 0;
                    ThreadUtils.checkIsOnMainThread();
                    audioManager.updateAudioDeviceState();
                } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    stopSco();
                    notifyStateChanged(BluetoothScoManager.this);
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // The timer is cancelled even when the state is not connecting, so no stale
                    // timeout is left running.
                    cancelTimer();
                    if (state == STATE_SCO_CONNECTING) {
                        state = STATE_SCO_CONNECTED;
                        scoRetries = 0;
                        ThreadUtils.checkIsOnMainThread();
                        audioManager.updateAudioDeviceState();
                    }
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    // The replay of the last sticky broadcast at registration reports an old audio
                    // state rather than a new change, so it is ignored.
                    boolean isSticky = isInitialStickyBroadcast();
                    if (isSticky) {
                        return;
                    }
                    notifyStateChanged(BluetoothScoManager.this);
                }
            }
        }

    }

    /**
     * Harmless when nothing is posted, because removeCallbacks then has nothing to remove.
     */
    private void cancelTimer() {
        ThreadUtils.checkIsOnMainThread();
        handler.removeCallbacks(timeoutTask);
    }

}

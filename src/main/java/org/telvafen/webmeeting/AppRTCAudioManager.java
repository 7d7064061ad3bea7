/*
 * Switches the device's audio into communication mode for a call and back out again. start saves
 * the current mode and speakerphone state, asks for transient focus, enters communication mode and
 * registers a receiver for headset plug broadcasts; stop unregisters the receiver and puts the
 * saved state back. The first check in start and each later plug event rebuild the device set,
 * select the wired headset if one is plugged and the speakerphone otherwise, and reportChange logs
 * the result and passes it to the listener. setSpeakerphoneOn overrides that selection until the
 * next plug event, and events reach a listener only between start and stop.
 */
package org.telvafen.webmeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the device's audio in communication mode for a meeting, follows a wired headset being
 * plugged in or out, and switches the speakerphone.
 */
public class AppRTCAudioManager {
    /**
     * After an update the speakerphone is always in the set; the earpiece is added only when no
     * headset is plugged and the device has telephony.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        // Called each time the available audio devices or the selected one change.
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Null before start and after stop, so reportChange then only logs.
     */
    private AudioManagerEvents events;
    /**
     * Kept so stop can unregister it; null while nothing is registered.
     */
    private BroadcastReceiver headsetReceiver;
    /**
     * The mode and speakerphone state from before start, which stop restores.
     */
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    /**
     * Cleared and refilled on each update. The listener is handed this set itself, so later
     * updates change what it holds.
     */
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    /**
     * Null until the first update or setSpeakerphoneOn call.
     */
    private AudioDevice selectedAudioDevice;

    static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        events = audioManagerEvents;
        // Saved before any change so that stop restores the earlier state rather than
        // communication mode.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The plug broadcast's state extra is 1 when plugged; a missing extra reads as 0,
                // so it counts as unplugged.
                updateAudioDevices(intent.getIntExtra("state", 0) == 1);
            }
        };
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Reads the current state directly, so there is a selection and a listener call before any
        // broadcast arrives.
        updateAudioDevices(audioManager.isWiredHeadsetOn());
    }

    public void stop() {
        // Skips unregistering after a second stop or a stop without start, since unregistering an
        // unknown receiver throws.
        if (headsetReceiver != null)
            context.unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
        // Cleared so that a later setSpeakerphoneOn only logs.
        events = null;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        // Turning the speaker off picks the private device: headset, else earpiece, else
        // speakerphone. For example, a tablet without telephony and no headset stays on
        // SPEAKER_PHONE even though the speaker was just switched off.
        selectedAudioDevice = on ? AudioDevice.SPEAKER_PHONE : defaultPrivateDevice();
        reportChange();
    }

    // A plugged headset takes the sound; without one the speakerphone does.
    private void updateAudioDevices(boolean hasWiredHeadset) {
        audioDevices.clear();
        audioDevices.add(AudioDevice.SPEAKER_PHONE);
        // Headset and earpiece exclude each other here, so the set holds one or two devices.
        if (hasWiredHeadset)
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            audioDevices.add(AudioDevice.EARPIECE);
        // The earpiece is offered here but never selected; only setSpeakerphoneOn(false) selects
        // it.
        selectedAudioDevice = hasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // Keeps the hardware in step with the selection: speaker on without a headset, off with
        // one.
        audioManager.setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE);
        reportChange();
    }

    /**
     * The device used when the speaker is turned off: the first present of headset, earpiece,
     * speakerphone.
     */
    private AudioDevice defaultPrivateDevice() {
        if (audioDevices.contains(AudioDevice.WIRED_HEADSET))
            return AudioDevice.WIRED_HEADSET;
        return audioDevices.contains(AudioDevice.EARPIECE) ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    private void reportChange() {
        Log.d("org.telvafen.webmeeting", "Audio devices: " + audioDevices + ", selected: " + selectedAudioDevice);
        if (events != null)
            events.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
    }
}

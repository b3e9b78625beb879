package compat;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** The audio devices that sound can be routed to. */
public final class AudioDevices {

    private AudioDevices() {}

    /** The output devices now connected. */
    public static AudioDeviceInfo[] getDevices(AudioManager audio) {
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }
}

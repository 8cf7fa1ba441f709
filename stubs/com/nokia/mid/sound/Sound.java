// Stand-in for the Nokia UI API class of the same name, which no registry serves.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/** Ignores the tone bytes and plays one short fixed MMAPI tone instead. */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private int gain = 255;

    public Sound(byte[] data, int type) {
    }

    /** Nokia gain, 0 to 255. */
    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /** Plays the tone once whatever loop is; a host without audio stays silent. */
    public void play(int loop) {
        try {
            Manager.playTone(72, 150, gain * 100 / 255);
        } catch (MediaException e) {
            // no audio on this host
        } catch (RuntimeException e) {
            // no audio on this host
        }
    }
}

package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI MIDI control, which MicroEmulator 2.0.4 lacks: its players offer none,
 * so getControl answers null for it. Only the member the game calls.
 */
public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}

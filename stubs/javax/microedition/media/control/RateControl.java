package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI playback rate control, which MicroEmulator 2.0.4 lacks: its players
 * offer none, so getControl answers null for it. Only the members the game calls.
 */
public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    int setRate(int millirate);
}

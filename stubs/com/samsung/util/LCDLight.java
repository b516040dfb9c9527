package com.samsung.util;

/**
 * Stand-in for a handset maker's backlight API, which no registry serves. The emulator's screen
 * is always lit, so switching the light on does nothing.
 */
public final class LCDLight {
    public static void on(int duration) {
    }
}

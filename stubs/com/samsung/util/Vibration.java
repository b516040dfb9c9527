package com.samsung.util;

/**
 * Stand-in for a handset maker's vibration API, which no registry serves. The emulator has no
 * motor, so starting and stopping do nothing.
 */
public final class Vibration {
    public static void start(int duration, int strength) {
    }

    public static void stop() {
    }
}

package com.misaza.cupace.config;

/**
 * App-wide flags shared between the screens for the life of the process.
 */
public class AppConfig {
    /** Set when a screen was opened from another app's share, so a finished cut goes to MainActivity. */
    public static boolean launchedFromShare;
    /** Set after a base image failed to load, so the next one loads at screen size. */
    public static boolean lowMemoryMode;
}

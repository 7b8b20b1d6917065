/*
 * Two compile-time ad switches exposed through static getters; both return false here.
 */
package com.misaza.cupace.config;

/**
 * Which ad units the screens ask for: this build uses the tester units.
 */
public class AdConfig {
    private static final boolean AD_ENABLED = false;
    private static final boolean PRODUCTION = false;

    public static boolean isAdEnabled() {
        return AD_ENABLED;
    }

    public static boolean isProduction() {
        return PRODUCTION;
    }
}

package com.mitarix.smsgruppe;

/**
 * Automatic generated class for build configuration.
 * Should use it when dealing with different build types
 * or variants.
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}

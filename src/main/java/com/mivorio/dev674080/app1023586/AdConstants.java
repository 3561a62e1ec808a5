package com.mivorio.dev674080.app1023586;

/**
 * Ad provider ids.
 */
public final class AdConstants {
    /** No ad provider. */
    public static final int PROVIDER_NONE = 0;

    private AdConstants() {
    }
}

package com.mivorio.dev137436.app386011;

/** Stand-in for the ad network's settings: only the positions the screens name. */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        NONE, UP, DOWN
    }
}

package com.mivorio.dev137436.app386011;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first. Stored by
 * name() under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}

package com.ixlerel.dev14664.app746455;

/**
 * The kind of player AudioService runs. Its ordinal is the int sent as the PLAYER_TYPE extra
 * (the screens send 0, STREAM).
 */
public enum PlayerType {
    /** Tracks are played as they come, from the assets, a file or the network. */
    STREAM
}

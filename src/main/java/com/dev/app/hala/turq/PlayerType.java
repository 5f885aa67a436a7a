package com.dev.app.hala.turq;

/**
 * Kind of player the screens ask AudioService for. Every intent sends its ordinal as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}

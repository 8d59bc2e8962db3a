/*
 * STREAM is the only way this enum allows.
 */
package com.miritix.petertosh;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    STREAM
}

package com.pierfrancescosoffritti.androidyoutubeplayer.player;

/**
 * Stand-in for the YouTube player library's constants (this old API is not served).
 */
public class PlayerConstants {

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
    }
}

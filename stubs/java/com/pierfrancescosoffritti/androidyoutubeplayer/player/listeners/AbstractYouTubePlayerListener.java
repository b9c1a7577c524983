package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

/**
 * Stand-in for the YouTube player library's empty listener.
 */
public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {

    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }
}

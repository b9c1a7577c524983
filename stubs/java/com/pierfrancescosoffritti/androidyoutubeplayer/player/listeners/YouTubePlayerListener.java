package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

/**
 * Stand-in for the YouTube player library's listener.
 */
public interface YouTubePlayerListener {

    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);
}

package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

/**
 * Stand-in for the YouTube player library's init listener.
 */
public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer player);
}

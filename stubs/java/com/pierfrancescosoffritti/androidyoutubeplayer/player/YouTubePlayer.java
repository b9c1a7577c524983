package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

/**
 * Stand-in for the YouTube player (a video renderer is not rebuilt here): it remembers the video
 * it is asked to load and tells its listeners the state.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId, float startSeconds);

    boolean addListener(YouTubePlayerListener listener);
}

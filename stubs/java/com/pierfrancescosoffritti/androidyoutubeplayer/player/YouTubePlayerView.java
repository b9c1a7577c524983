package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the YouTube player view (a video renderer is not rebuilt here): an empty frame
 * whose player is ready at once, keeps the loaded video id and reports it cued.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {

    private final List<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private boolean fullScreen;
    private String videoId;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enterFullScreen() {
        fullScreen = true;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void initialize(YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        listener.onInitSuccess(this);
    }

    public boolean addListener(YouTubePlayerListener listener) {
        listeners.add(listener);
        // Here onReady fires at once; the library calls it only after the player's web view has
        // loaded.
        listener.onReady();
        return true;
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        for (YouTubePlayerListener l : new ArrayList<YouTubePlayerListener>(listeners)) {
            // Nothing plays here, whereas the library's loadVideo starts playback.
            l.onStateChange(PlayerConstants.PlayerState.VIDEO_CUED);
        }
    }

    public String getVideoId() {
        return videoId;
    }
}

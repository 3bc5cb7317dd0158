package com.selrato.tenmate.app;

import android.view.View;

/**
 * Playback controls drawn over a video.
 */
public interface ControllerOverlay {

    /**
     * What the player does when the user works the controls.
     */
    interface Listener {
        void onPlayPause();

        void onSeekStart();

        void onSeekMove(int time);

        void onSeekEnd(int time, int trimStartTime, int trimEndTime);

        void onShown();

        void onHidden();

        void onReplay();
    }

    void setListener(Listener listener);

    void setCanReplay(boolean canReplay);

    /**
     * The view to add over the video.
     */
    View getView();

    void show();

    void hide();

    void showPlaying();

    void showPaused();

    void showEnded();

    void showLoading();

    void showErrorMessage(String message);

    void setTimes(int currentTime, int totalTime, int trimStartTime, int trimEndTime);
}

/*
 * Builds a MoviePlayer on the movie_view layout with the intent's data URI and any saved state,
 * then forwards each lifecycle and key callback to it. Every later callback relies on the player
 * made in onCreate; it is paused and destroyed before the superclass, and resumed and saved after
 * it.
 */
package com.selrato.tenmate;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selrato.tenmate.app.MoviePlayer;

/**
 * Plays the video it is started with.
 */
public class MovieActivity extends Activity {
    private MoviePlayer mPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);
        mPlayer = new MoviePlayer(findViewById(R.id.movie_view_root), this,
                getIntent().getData(), savedInstanceState, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer.onResume();
    }

    @Override
    protected void onPause() {
        mPlayer.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPlayer.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The player gets the key first; the activity's default handling runs only when the player
        // returns false.
        return mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }
}

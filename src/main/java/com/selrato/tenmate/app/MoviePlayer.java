/*
 * Plays one video URI full screen in a VideoView and keeps a controller overlay, the system UI
 * flags and a saved position in step with it. The constructor wires up the listeners and asks the
 * music service to pause. It then resumes from saved instance state, offers to resume from a
 * stored bookmark, or starts playing. The activity forwards its lifecycle calls and key events
 * here: onPause stores the position and a resume deadline, which onResume and a recreated activity
 * read back. Two runnables share one Handler: one polls until a stream starts playing, the other
 * refreshes the time bar about once a second.
 */
package com.selrato.tenmate.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selrato.common.ApiHelper;
import com.selrato.common.cache.BlobCache;
import com.selrato.common.cache.CacheManager;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.MovieActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.util.GalleryUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class MoviePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        ControllerOverlay.Listener {
    private final View rootView;
    private final VideoView videoView;
    private final Bookmarker bookmarker;
    private final Uri videoUri;
    private final Handler handler = new Handler();
    private final MovieControllerOverlay controllerOverlay;
    /**
     * Wall-clock deadline in milliseconds after which a resumed video comes back paused. MAX_VALUE
     * means there is no deadline, so resuming before any onPause keeps playing.
     */
    private long resumeableTimeout = Long.MAX_VALUE;

    /**
     * Position in milliseconds, captured in onPause and restored by onResume or from saved state.
     */
    private int videoPosition = 0;

    /**
     * True between onSeekStart and onSeekEnd. While it is set, updateProgress leaves the time bar
     * alone so it does not fight the user's drag.
     */
    private boolean seeking;

    /**
     * Kept by onShown and onHidden; the time bar is only refreshed while the controls are visible.
     */
    private boolean controlsShown;
    /**
     * Set once the view has been suspended, either by onPause or by restoring saved state, so that
     * onResume knows it must seek and resume.
     */
    private boolean needsResume = false;

    private Context appContext;

    /**
     * Last visibility reported by the view; it is compared with each new report to find which
     * flags changed.
     */
    private int systemUiVisibility = 0;

    /**
     * Registered in the constructor and unregistered in onDestroy.
     */
    private final AudioNoisyReceiver noisyReceiver;

    /**
     * rootView must be a ViewGroup that contains R.id.surface_view, because the overlay is added
     * to it and the video view is looked up in it.
     */
    public MoviePlayer(View rootView, final MovieActivity movieActivity,
                       Uri videoUri, Bundle savedInstance, boolean canReplay) {
        appContext = movieActivity.getApplicationContext();
        this.rootView = rootView;
        this.videoView = (VideoView) rootView.findViewById(R.id.surface_view);
        bookmarker = new Bookmarker(movieActivity);
        this.videoUri = videoUri;

        controllerOverlay = new MovieControllerOverlay(appContext);
        ((ViewGroup) rootView).addView(controllerOverlay.getView());
        controllerOverlay.setListener(this);
        controllerOverlay.setCanReplay(canReplay);

        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(videoUri);

        // Any touch on the video brings up the controls and consumes the event.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                controllerOverlay.show();
                return true;
            }
        });

        // Show the VideoView only after a short delay.
        videoView.postDelayed(new Runnable() {
            public void run() {
                videoView.setVisibility(View.VISIBLE);
            }
        }, 500);

        if (ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            videoView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // XOR keeps only the flags that changed. For example, an old value of
                            // HIDE_NAVIGATION and a new value of 0 give a diff of HIDE_NAVIGATION.
                            int diff = systemUiVisibility ^ visibility;
                            systemUiVisibility = visibility;
                            // Reacts only when the navigation bar has just become visible: the
                            // flag flipped and is now clear.
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                                    && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                controllerOverlay.show();
                                MoviePlayer.this.rootView.setBackgroundColor(Color.BLACK);
                            }
                        }
                    });
        }
        // The controls start hidden, so the full immersive flag set is applied first.
        applySystemUiFlags(false);

        noisyReceiver = new AudioNoisyReceiver();
        // Pauses playback when audio output is about to become noisy, such as when headphones are
        // unplugged.
        appContext.registerReceiver(noisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        movieActivity.sendBroadcast(i);

        // A recreated activity starts and immediately suspends the view and sets needsResume. The
        // following onResume then seeks to the saved position, and the restored deadline decides
        // whether playback comes back paused.
        if (savedInstance != null) { // this is a resumed activity
            videoPosition = savedInstance.getInt("video-position", 0);
            resumeableTimeout = savedInstance.getLong("resumeable-timeout", Long.MAX_VALUE);
            videoView.start();
            videoView.suspend();
            needsResume = true;
        } else { // this is a newly created activity
            // The bookmark is in milliseconds; null means there is none, so playback starts from
            // the beginning.
            final Integer bookmark = bookmarker.getBookmark(videoUri);
            if (bookmark != null) {
                showResumeDialog(movieActivity, bookmark);
            } else {
                startPlayback();
            }
        }
    }

    @TargetApi(16)
    private void applySystemUiFlags(boolean controlsVisible) {
        // On platforms without the layout-stable flag, the flags are left untouched.
        if (!ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE) {
            return;
        }

        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        // With the controls shown, only the layout flags are kept so the content does not jump.
        // With them hidden, the status and navigation bars are also hidden and dimmed.
        if (!controlsVisible) {
            flag |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        videoView.setSystemUiVisibility(flag);
    }

    private void showResumeDialog(MovieActivity context, final int bookmark) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.resume_playing_title);
        builder.setMessage(String.format(
                context.getString(R.string.resume_playing_message),
                GalleryUtils.formatDuration(context, bookmark / 1000)));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog starts no playback and hands over to the overridable
                // onCompletion() hook.
                onCompletion();
            }
        });
        builder.setPositiveButton(
                R.string.resume_playing_resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seeking before start makes playback begin at the bookmark.
                        videoView.seekTo(bookmark);
                        startPlayback();
                    }
                });
        builder.setNegativeButton(
                R.string.resume_playing_restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPlayback();
                    }
                });
        builder.show();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys and defaults that the constructor reads back.
        outState.putInt("video-position", videoPosition);
        outState.putLong("resumeable-timeout", resumeableTimeout);
    }

    public void onPause() {
        needsResume = true;
        // Drops the pending poller and progress callbacks so none of them runs against a suspended
        // view.
        handler.removeCallbacksAndMessages(null);
        videoPosition = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        try {
            // Writes a bookmark record into the "bookmark" blob cache, keyed by the URI hash: the
            // URI as UTF, then the position and duration as ints. Any failure is logged and
            // skipped so that pausing still completes.
            BlobCache cache = CacheManager.getCache(bookmarker.context, "bookmark", 100, 10240, 1);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(videoUri.toString());
            dos.writeInt(videoPosition);
            dos.writeInt(duration);
            dos.flush();
            cache.insert(videoUri.hashCode(), bos.toByteArray());
        } catch (Throwable t) {
            LogUtil.w("Bookmarker", "setBookmark failed", t);
        }
        videoView.suspend();
        // If the activity returns more than three minutes later, onResume restores the video but
        // leaves it paused.
        resumeableTimeout = System.currentTimeMillis() + 3 * 60 * 1000; // 3 mins
    }

    public void onResume() {
        if (needsResume) {
            videoView.seekTo(videoPosition);
            videoView.resume();

            if (System.currentTimeMillis() > resumeableTimeout) {
                pausePlayback();
            }
        }
        // onPause cleared the handler, so every resume restarts the progress loop.
        handler.post(progressUpdater);
    }

    public void onDestroy() {
        videoView.stopPlayback();
        appContext.unregisterReceiver(noisyReceiver);
    }

    // This updates the time bar display (if necessary). It is called by
    // progressUpdater and also called when the user has done somethings which
    // could change the time bar.
    private int updateProgress() {
        // Returns 0 when skipped, which makes progressUpdater wait a full 1000 ms.
        if (seeking || !controlsShown) return 0;
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        controllerOverlay.setTimes(position, duration, 0, 0);
        return position;
    }

    private void startPlayback() {
        String scheme = videoUri.getScheme();
        // The scheme comparison ignores case. Every other scheme goes straight to the playing
        // state with the controls hidden.
        if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            controllerOverlay.showLoading();

            // For streams, show a loading spinner until playback starts.
            handler.removeCallbacks(playingStatusPoller);
            // Removing first keeps only one poller chain alive; it checks every 250 ms.
            handler.postDelayed(playingStatusPoller, 250);
        } else {
            controllerOverlay.showPlaying();
            controllerOverlay.hide();
        }
        videoView.start();
        updateProgress();
    }

    /**
     * Unlike startPlayback, this leaves the overlay's visibility as it is and shows no loading
     * state.
     */
    private void resumePlayback() {
        videoView.start();
        controllerOverlay.showPlaying();
        updateProgress();
    }

    private void pausePlayback() {
        videoView.pause();
        controllerOverlay.showPaused();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Stops both runnables. Returning false tells VideoView the error was not handled here, so
        // its default error handling runs.
        handler.removeCallbacksAndMessages(null);
        controllerOverlay.showErrorMessage("");
        return false;
    }

    /**
     * Shows the ended state, then runs the overridable no-argument hook.
     */
    public void onCompletion(MediaPlayer mp) {
        controllerOverlay.showEnded();
        onCompletion();
    }

    public void onCompletion() {
        // By default we do nothing.
    }

    private final Runnable playingStatusPoller = new Runnable() {
        @Override
        public void run() {
            // Keeps the loading display until the view reports that it is playing, then stops
            // rescheduling.
            if (videoView.isPlaying()) {
                controllerOverlay.showPlaying();
            } else {
                handler.postDelayed(playingStatusPoller, 250);
            }
        }
    };

    // Updates the progress bar about every second.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = updateProgress();
            // Aligns the next tick to the next whole second: position 3400 gives a 600 ms delay,
            // and a skipped update (0) gives 1000 ms.
            handler.postDelayed(progressUpdater, 1000 - (position % 1000));
        }
    };

    @Override
    public void onPlayPause() {
        if (videoView.isPlaying())
            pausePlayback();
        else
            resumePlayback();
    }

    @Override
    public void onSeekStart() {
        seeking = true;
    }

    @Override
    public void onSeekMove(int time) {
        // Seeks live while the user drags.
        videoView.seekTo(time);
    }

    @Override
    public void onSeekEnd(int time, int start, int end) {
        // Cleared before updateProgress, which would otherwise return without drawing.
        seeking = false;
        videoView.seekTo(time);
        updateProgress();
    }

    @Override
    public void onShown() {
        controlsShown = true;
        updateProgress();
        applySystemUiFlags(true);
    }

    @Override
    public void onHidden() {
        controlsShown = false;
        applySystemUiFlags(false);
    }

    @Override
    public void onReplay() {
        startPlayback();
    }

    /**
     * Repeats of a media key are consumed without action, so holding a key does not toggle
     * playback over and over. Repeats of other keys are not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            return isMediaKey(keyCode);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!videoView.isPlaying()) {
                    resumePlayback();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
                return true;
            // Next and previous are consumed but do nothing.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the same media keys that onKeyDown handles.
        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    final class AudioNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only pauses a video that is playing; a paused one is left as it is.
            if (videoView.isPlaying()) pausePlayback();
        }
    }
}

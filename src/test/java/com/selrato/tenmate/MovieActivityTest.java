/*
 * Drives MovieActivity on a 150000 ms clip under a Robolectric VideoView shadow and checks
 * playback only from the outside. Taps, seek-bar drags and key events go in through the views and
 * the activity's dispatch methods; the VideoView state, the overlay button's icon and the time
 * text are read back. Pausing writes a bookmark, which is read straight from the "bookmark" cache,
 * and later starts answer the resume dialog three ways. The helpers take the overlay to be the
 * second child of the movie root and search it depth-first by type, and each input helper ends
 * with AppDriver.idle so posted work runs before the assertions.
 */
package com.selrato.tenmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.selrato.common.cache.CacheManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * MovieActivity started as Android starts it for ACTION_VIEW of a video file, under Robolectric's
 * VideoView, which takes the duration from the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.VideoShadow.class)
public class MovieActivityTest {
    /**
     * The clip length in milliseconds; it makes the file, bounds the seek tolerance and is the
     * duration the bookmark must store.
     */
    private static final int LENGTH = 150000; // 2:30

    @Test
    public void playsTogglesAndSeeks() throws Exception {
        MovieActivity activity = AppDriver.movie(AppDriver.video("clip", LENGTH), null).get();
        VideoView video = activity.findViewById(R.id.surface_view);
        // The first ImageView found depth-first in the overlay is the play/pause/replay button.
        ImageView button = find(overlay(activity), ImageView.class);
        assertTrue(video.isPlaying());
        // Playback starts by itself with the controls hidden, so the button is invisible until a
        // tap.
        assertEquals(View.INVISIBLE, button.getVisibility());

        // The first tap goes to the video because the button cannot be hit while it is invisible.
        tap(activity, video); // shows the controls
        assertEquals(android.R.drawable.ic_media_pause, icon(button));
        tap(activity, button);
        assertFalse(video.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(button));
        tap(activity, button);
        assertTrue(video.isPlaying());

        // A drag to 0.4 of the track on a 150000 ms clip aims at 60000 ms; the tolerance LENGTH /
        // 100 = 1500 ms absorbs the pixel-to-progress rounding.
        drag(activity, 0.4f);
        assertEquals(60000, video.getCurrentPosition(), LENGTH / 100);
        // The time label is the first child of the seek bar's parent and reads position / duration
        // as minutes:seconds.
        assertEquals("1:00 / 2:30", ((TextView) ((ViewGroup) find(overlay(activity), SeekBar.class)
                .getParent()).getChildAt(0)).getText().toString());
    }

    @Test
    public void pauseBookmarksAndReopenOffersResume() throws Exception {
        Uri uri = AppDriver.video("clip", LENGTH);
        ActivityController<MovieActivity> first = AppDriver.movie(uri, null);
        drag(first.get(), 0.4f);
        // The position is read back rather than assumed, since the drag lands only near 60000.
        int position = video(first.get()).getCurrentPosition();
        // Pausing is what writes the bookmark read below.
        first.pause();
        // The record is keyed by the Uri's hashCode. It holds the Uri string, the position and the
        // duration, so it is read with readUTF and then two readInt calls, in that order.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(CacheManager.getCache(
                RuntimeEnvironment.getApplication(), "bookmark", 100, 10240, 1).lookup(uri.hashCode())));
        assertEquals(uri.toString(), record.readUTF());
        assertEquals(position, record.readInt());
        assertEquals(LENGTH, record.readInt());
        // The first activity is fully torn down before the same Uri is started again.
        first.stop().destroy();

        // resume
        ActivityController<MovieActivity> again = AppDriver.movie(uri, null);
        // A start that finds a bookmark asks before playing; the message uses the same m:ss format
        // as the time label.
        AlertDialog dialog = (AlertDialog) AppDriver.latestDialog();
        assertEquals("Resume playing from 1:00?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing plays until the dialog is answered.
        assertFalse(video(again.get()).isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted, so the looper is idled before the check.
        AppDriver.idle();
        assertTrue(video(again.get()).isPlaying());
        assertEquals(position, video(again.get()).getCurrentPosition());
        again.pause().stop().destroy();

        // start over
        again = AppDriver.movie(uri, null);
        ((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(video(again.get()).isPlaying());
        // Start over plays from position zero, not from the bookmark.
        assertEquals(0, video(again.get()).getCurrentPosition());
        again.pause().stop().destroy();

        // cancelled: nothing plays, the activity stays
        again = AppDriver.movie(uri, null);
        // Cancelling differs from both buttons: nothing plays and the activity does not finish.
        AppDriver.latestDialog().cancel();
        AppDriver.idle();
        assertFalse(video(again.get()).isPlaying());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void mediaKeysAndCompletion() throws Exception {
        MovieActivity activity = AppDriver.movie(AppDriver.video("clip", LENGTH), null).get();
        VideoView video = video(activity);
        // press is true only when both the down and the up event were taken. Pause on a paused
        // video leaves it paused, and play on a playing video leaves it playing.
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
        assertFalse(video.isPlaying());
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
        assertFalse(video.isPlaying());
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        assertTrue(video.isPlaying());
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        assertTrue(video.isPlaying());
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        assertFalse(video.isPlaying());
        // The headset hook toggles like play/pause, so here it brings the video back to playing.
        assertTrue(press(activity, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        assertTrue(video.isPlaying());
        // a held key and next/previous are taken without acting; others are not taken
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
        assertTrue(press(activity, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        // An unrelated key is not consumed, so it stays free for other handlers.
        assertFalse(press(activity, KeyEvent.KEYCODE_A, 0));
        assertTrue(video.isPlaying());
        // unplugged headphones pause
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppDriver.idle();
        assertFalse(video.isPlaying());

        // completion shows the replay button and keeps the activity; replay plays again
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        // Completion is triggered by calling the listener the activity set on the VideoView,
        // passing a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ImageView button = find(overlay(activity), ImageView.class);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(android.R.drawable.ic_menu_rotate, icon(button));
        assertFalse(activity.isFinishing());
        tap(activity, button);
        assertTrue(video.isPlaying());
    }

    @Test
    public void rotationKeepsPosition() throws Exception {
        Uri uri = AppDriver.video("clip", LENGTH);
        ActivityController<MovieActivity> controller = AppDriver.movie(uri, null);
        MovieActivity activity = controller.get();
        drag(activity, 0.4f);
        int position = video(activity).getCurrentPosition();
        // A copy of the current configuration with only the orientation changed, so the change
        // recreates the activity.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AppDriver.idle();
        // The recreated activity must be a new instance, and it must come back at the dragged
        // position.
        assertNotSame(activity, controller.get());
        assertEquals(position, video(controller.get()).getCurrentPosition());

        // restored after the deadline saved on leaving (3 minutes on), the video comes back paused
        Bundle saved = new Bundle();
        // saveInstanceState runs between pause and stop, which captures the bundle the activity
        // writes on leaving.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // The saved deadline is 180000 ms (three minutes) after now, allowing 5 s for the test's
        // own timing.
        assertEquals(System.currentTimeMillis() + 180000, saved.getLong("resumeable-timeout"), 5000);
        // Moving the deadline one millisecond into the past sends the restore down its expired
        // branch: same position, but paused, with the play icon.
        saved.putLong("resumeable-timeout", System.currentTimeMillis() - 1);
        MovieActivity restored = AppDriver.movie(uri, saved).get();
        assertEquals(position, video(restored).getCurrentPosition());
        assertEquals(android.R.drawable.ic_media_play, icon(find(overlay(restored), ImageView.class)));
    }

    /**
     * The VideoView, found by id in the current activity.
     */
    private static VideoView video(Activity activity) {
        return activity.findViewById(R.id.surface_view);
    }

    /**
     * Every lookup depends on the overlay being index 1 among the movie root's children.
     */
    private static ViewGroup overlay(Activity activity) {
        ViewGroup root = activity.findViewById(R.id.movie_view_root);
        return (ViewGroup) root.getChildAt(1);
    }

    /**
     * A pre-order search that returns the first view of the type, the view itself included, or
     * null. A view that is not a group simply skips the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on the middle of the view. */
    private static void tap(Activity activity, View view) {
        // The window position of the top-left corner plus half the width and height gives the
        // centre in window coordinates, which AppDriver.tap expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        AppDriver.tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /**
     * Robolectric records the resource id a drawable was made from, so icons are compared by id
     * rather than by pixels.
     */
    private static int icon(ImageView button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Shows the controls if hidden and drags the time bar to the fraction of its track. */
    private static void drag(Activity activity, float fraction) {
        SeekBar bar = find(overlay(activity), SeekBar.class);
        // The time bar is the seek bar's parent; when it is hidden, a tap on the video shows it
        // before the drag.
        if (((View) bar.getParent()).getVisibility() != View.VISIBLE) {
            tap(activity, video(activity));
        }
        // x is the fraction of the track inside the padding: with 10 px of padding on each side
        // and a width of 220, 0.4 gives 10 + 0.4 × 200 = 90.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up at the same point and time, so the bar jumps to x and the drag ends
        // there.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // y is the bar's vertical middle; each event is recycled after dispatch because obtain
            // takes events from a pool.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        AppDriver.idle();
    }

    /** A key press (down and up) as the window hands it over; whether both were taken. */
    private static boolean press(Activity activity, int keyCode, int repeat) {
        long now = SystemClock.uptimeMillis();
        // Only the down event carries the repeat count; the up event always has 0.
        boolean down = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat));
        boolean up = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        AppDriver.idle();
        // Both events must be consumed for the press to count as taken.
        return down && up;
    }
}

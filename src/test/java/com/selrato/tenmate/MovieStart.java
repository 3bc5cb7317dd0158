/*
 * Starts MovieActivity on the video named by the video system property, or on a generated 150000
 * ms clip, and prints what it shows instead of asserting. It prints the resume dialog's message if
 * one is showing. It then prints the video state and each visible overlay child, once before and
 * once after a single tap on the screen, so the output shows the controls both hidden and shown.
 */
package com.selrato.tenmate;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The video player's start under Robolectric (README): starts MovieActivity as Android does for
 * ACTION_VIEW of the video file given by -Dvideo=path (an mp4 of 2:30 made here when none is
 * given), and prints what the screen shows, before and after a tap that shows the controls. Run
 * with: mvn test -Dtest=MovieStart -Dsurefire.failIfNoSpecifiedTests=false -Dvideo=clip.mp4
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.VideoShadow.class)
public class MovieStart {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("video");
        // An unset or empty property selects the generated clip; a given path is made absolute
        // before it becomes a file Uri.
        Uri uri = path == null || path.isEmpty() ? AppDriver.video("clip", 150000)
                : Uri.fromFile(new File(path).getAbsoluteFile());
        MovieActivity activity = AppDriver.movie(uri, null).get();
        System.out.println("== " + activity.getClass().getSimpleName() + " started on " + uri);
        // There may be no dialog, or one already closed, so both cases are checked before reading
        // the message.
        Dialog dialog = AppDriver.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        print(activity);
        View screen = activity.getWindow().getDecorView();
        // The tap lands at half the width and a quarter of the height of the decor view.
        AppDriver.tap(activity, screen.getWidth() / 2f, screen.getHeight() / 4f);
        System.out.println("-- after a tap on the screen");
        print(activity);
    }

    private static void print(MovieActivity activity) {
        VideoView video = activity.findViewById(R.id.surface_view);
        System.out.println("video: " + (video.isPlaying() ? "playing" : "not playing") + " at "
                + video.getCurrentPosition() + " of " + video.getDuration() + " ms");
        // The overlay is the movie root's child at index 1, the same layout the tests rely on.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.movie_view_root)).getChildAt(1);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View view = overlay.getChildAt(i);
            // Hidden children are skipped, so the first print lists only what is visible before
            // the tap.
            if (view.getVisibility() != View.VISIBLE) continue;
            // An ImageView with no drawable is neither a TextView nor a group, so it reaches the
            // last branch and is printed by class name.
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int icon = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                // The resource id the drawable was created from is turned into its entry name,
                // giving the icon's name.
                System.out.println("overlay button: " + activity.getResources().getResourceEntryName(icon));
            } else if (view instanceof TextView) {
                System.out.println("overlay text: " + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                // A group child is read as the time bar: the label at index 0 and the seek bar at
                // index 1.
                SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
                System.out.println("overlay time bar: " + ((TextView) ((ViewGroup) view).getChildAt(0)).getText()
                        + ", seek bar at " + bar.getProgress() + " of " + bar.getMax());
            } else {
                System.out.println("overlay: " + view.getClass().getSimpleName());
            }
        }
    }
}

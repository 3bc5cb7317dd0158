/*
 * Drives the app under Robolectric from its start to the filter editor. There, filter applies one
 * native colour filter to a generated 64x48 picture at a chosen seekbar progress, saves, and
 * returns the saved bitmap. filter walks the welcome menu, answers the picture request, waits for
 * the filters panel, then presses the effect button, sets the seekbar, applies and confirms,
 * calling settle after each step. original both paints the picture and gives the tests their
 * expected colours.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native filters of the filter editor's colours list, applied with their seekbar from the
 * app's start and saved, on a picture of a light yellow left half and a dark red right half,
 * both slightly mottled.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeFiltersTest {
    private static final int W = 64, H = 48;

    /**
     * Colour at (x, y): v = x % 4 * 4 + y % 4 runs from 0 to 15 over each 4x4 tile and mottles red
     * and blue. For example, (5, 2) gives v = 6, and since 5 is left of W / 2 = 32 the colour is
     * rgb(226, 220, 126).
     */
    private static int original(int x, int y) {
        int v = x % 4 * 4 + y % 4;
        return x < W / 2 ? Color.rgb(220 + v, 220, 120 + v) : Color.rgb(150 + v, 30, 30 + v);
    }

    @Test
    public void bwFilterGreysByTheHue() throws Exception {
        GarageActivity a = AppDriver.start();
        // progress 0 is hue 0 (red), 400 hue 240 (blue): the grey is that channel of the colour
        for (int[] hue : new int[][] {{0, 16}, {400, 0}}) {
            Bitmap saved = filter(a, R.id.bwfilterButton, hue[0]);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int c = saved.getPixel(x, y);
                    assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
                    // Shifting the packed colour right by 16 and masking with 0xff takes its red
                    // byte; a shift of 0 takes its blue byte. The grey may differ from that byte
                    // by 1.
                    assertEquals((original(x, y) >> hue[1]) & 0xff, Color.red(c), 1);
                }
            }
        }
    }

    @Test
    public void alphaLowersTheAlpha() throws Exception {
        GarageActivity a = AppDriver.start();
        // progress 450 is the amount 100 of 200: half the alpha
        Bitmap saved = filter(a, R.id.alphafilterButton, 450);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(128, Color.alpha(saved.getPixel(x, y)), 1);
                // Only the alpha changes: red stays within 2 of the original.
                assertEquals(Color.red(original(x, y)), Color.red(saved.getPixel(x, y)), 2);
            }
        }
    }

    @Test
    public void comicFlattensColoursAndDrawsEdges() throws Exception {
        GarageActivity a = AppDriver.start();
        Bitmap saved = filter(a, R.id.comicButton, 600);
        Set<Integer> colours = new HashSet<Integer>();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                colours.add(saved.getPixel(x, y));
            }
        }
        // Each half of the original has 16 red values, and a flattened result keeps at most 8
        // distinct colours over the whole picture.
        assertTrue("colours: " + colours.size(), colours.size() <= 8);
        // the halves' border is dark, the halves themselves are not
        int y = H / 2;
        // Unfiltered, the left half has luma 208 and the right half 65. The thresholds sit below
        // those, and the border pixel at x = 32 must be darker than either.
        assertTrue(luma(saved.getPixel(W / 2, y)) < 30);
        assertTrue(luma(saved.getPixel(W / 4, y)) > 150 && luma(saved.getPixel(3 * W / 4, y)) > 40);
    }

    /**
     * Integer luma that weights red, green and blue by 299, 587 and 114 per thousand, giving 0 to
     * 255.
     */
    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /** Welcome menu -> filter, the picture, the effect's button, its seekbar, apply, OK and save. */
    private static Bitmap filter(GarageActivity a, int button, int progress) throws Exception {
        AppDriver.click(AppDriver.latestDialog(), R.id.button_filter);
        AppDriver.frame(a);
        // The picture is named by the progress and painted pixel by pixel from original.
        AppDriver.answer(a, Activity.RESULT_OK, new Intent().setData(AppDriver.picture("filter" + progress, W, H, c -> {
            Paint p = new Paint();
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    p.setColor(original(x, y));
                    c.drawRect(x, y, x + 1, y + 1, p);
                }
            }
        })));
        assertTrue(AppDriver.waitFor(() -> a.findViewById(R.id.filtersPanel) != null
                && a.findViewById(R.id.filtersPanel).getVisibility() == View.VISIBLE));
        settle(a);
        a.findViewById(button).performClick();
        settle(a);
        ((SeekBar) a.findViewById(R.id.filterSeekBar)).setProgress(progress);
        settle(a);
        a.findViewById(R.id.applyEffect).performClick();
        settle(a);
        shadowOf(a).clickMenuItem(R.id.okButton);
        settle(a);
        Bitmap saved = AppDriver.saved(a);
        assertEquals(W, saved.getWidth());
        return saved;
    }

    private static void settle(Activity a) {
        // Advances the main looper by 500 ms so that posted and delayed work runs before the next
        // step, then calls AppDriver.frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.frame(a);
    }
}

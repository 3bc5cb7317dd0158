/*
 * Opens the crop page from the app's start on a generated picture and picks a selection mode from
 * the shape menu's popup. It then selects by taps or by closed strokes, each mapped from picture
 * to screen coordinates, crops, saves and checks the saved bitmap pixel by pixel. Most tests use a
 * 200x120 white picture with two red discs of radius R0 centred at (X1, Y) and (X2, Y), the
 * geometry that assertDiscs checks against. After each input, done waits until no selection
 * progress dialog is showing, so the next step sees the finished selection.
 */
package com.selrato.tenmate.fusionpictures.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The crop page's selection modes (shape menu) on a picture of two red discs on white, each
 * cropped from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionModesTest {
    /**
     * The discs span x 20 to 80 and 120 to 180, and y 30 to 90, of the 200x120 picture.
     */
    private static final int R0 = 30, X1 = 50, X2 = 150, Y = 60;

    @Test
    public void tapFillsTheTouchedDisc() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofill);
        tap(a, X1, Y);
        assertDiscs(crop(a), 1);
    }

    @Test
    public void tapAtTheDefaultThresholdFillsTheTappedColourAndTheSliderWidensIt() throws Exception {
        // A 100x80 navy block from (60, 100) to (160, 180) on sky, with a 100x20 dusk strip under
        // it. Dusk is nearer to navy than sky is.
        int sky = Color.rgb(90, 170, 235), navy = Color.rgb(20, 30, 90), dusk = Color.rgb(60, 70, 130);
        Paint p = new Paint();
        Uri block = AppDriver.picture("block", 220, 300, c -> {
            c.drawColor(sky);
            p.setColor(navy);
            c.drawRect(60, 100, 160, 180, p);
            p.setColor(dusk);
            c.drawRect(60, 180, 160, 200, p);
        });
        GarageActivity a = cropPage(R.id.crop_menu_autofill, block);
        tap(a, 100, 140);
        // the block alone, in its one-pixel clear rim
        Bitmap b = crop(a);
        // The crop is the block plus a one-pixel clear rim on each side (102x82), and all 100 x 80
        // = 8000 opaque pixels are navy.
        assertEquals(8000, opaque(b, navy, 102, 82));
        assertEquals(8000, opaque(b, 0, 102, 82));
        // the slider up: the fill takes the close colour below too
        a = cropPage(R.id.crop_menu_autofill, block);
        tap(a, 100, 140);
        SeekBar bar = (SeekBar) a.findViewById(R.id.contour_threshold);
        bar.setProgress(bar.getMax());
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself to make the new threshold take effect.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        done(a);
        b = crop(a);
        // With the dusk strip, the selection is 100x100: 2000 dusk pixels among 10000 opaque ones,
        // in a 102x102 crop.
        assertEquals(2000, opaque(b, dusk, 102, 102));
        assertEquals(10000, opaque(b, 0, 102, 102));
    }

    /** Checks the size; counts the opaque pixels of the colour (0: of any colour). */
    private static int opaque(Bitmap b, int color, int w, int h) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel counts when its alpha is non-zero and, unless color is 0, it equals
                // color exactly, alpha included.
                if (Color.alpha(b.getPixel(x, y)) != 0 && (color == 0 || b.getPixel(x, y) == color)) n++;
            }
        }
        return n;
    }

    @Test
    public void tapFillsAllSimilarDiscs() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofill2);
        tap(a, X1, Y);
        // autofill2 also takes the untapped disc of the same colour, so the crop spans both discs.
        assertDiscs(crop(a), 2);
    }

    @Test
    public void tapInPreviewTakesTheDiscOut() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofill);
        tap(a, X1, Y);
        tap(a, X2, Y);
        // in the preview a tap takes its region out of the selection
        Shadows.shadowOf(a).clickMenuItem(R.id.menu_item_preview);
        done(a);
        // This tap, made in the preview, removes the X2 disc added by the earlier tap.
        tap(a, X2, Y);
        Shadows.shadowOf(a).clickMenuItem(R.id.menu_item_preview);
        done(a);
        assertDiscs(crop(a), 1);
    }

    @Test
    public void takingTheLastDiscOutEmptiesThePreview() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofill);
        tap(a, X1, Y);
        Shadows.shadowOf(a).clickMenuItem(R.id.menu_item_preview);
        done(a);
        tap(a, X1, Y);
        // the preview's result, which it shows, holds nothing
        Field f = Class.forName("com.selrato.tenmate.fusionpictures.ui.FreeDivideMaterialView")
                .getDeclaredField("resultBitmap");
        f.setAccessible(true);
        // resultBitmap is private, so reflection reads it from the material's first component. It
        // has the full 200x120 size and not one opaque pixel.
        assertEquals(0, opaque((Bitmap) f.get(material(a).getComponent(0)), 0, 200, 120));
    }

    @Test
    public void looseStrokeFitsTheDisc() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofit);
        // R0 + 12 = 42, so the stroke loops 12 picture pixels outside the disc's edge.
        stroke(a, X1, Y, R0 + 12);
        assertDiscs(crop(a), 1);
    }

    @Test
    public void strokeOnDiscSelectsItsSegment() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autofit2);
        // R0 / 3 = 10, so the whole stroke stays inside the disc.
        stroke(a, X1, Y, R0 / 3);
        assertDiscs(crop(a), 1);
    }

    @Test
    public void looseStrokeCutsTheForeground() throws Exception {
        GarageActivity a = cropPage(R.id.crop_menu_autocrop);
        stroke(a, X1, Y, R0 + 12);
        // a second stroke adds the other disc
        stroke(a, X2, Y, R0 + 12);
        assertDiscs(crop(a), 2);
    }

    /** The cropped picture holds the discs alone: opaque on them (and their rims), clear around. */
    private static void assertDiscs(Bitmap b, int discs) {
        // The width is 2 * R0 + 2 = 62 for one disc (the diameter plus a one-pixel rim on each
        // side) and 100 + 62 = 162 for both. The height is 62 either way.
        assertEquals(discs == 1 ? 2 * R0 + 2 : X2 - X1 + 2 * R0 + 2, b.getWidth());
        assertEquals(2 * R0 + 2, b.getHeight());
        int opaque = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // back to the picture's coordinates: the crop starts at the first disc's bounds
                double dx = Math.min(Math.abs(x + X1 - R0 + 0.5 - X1), Math.abs(x + X1 - R0 + 0.5 - X2));
                // d is the distance from the pixel's centre to the nearer disc centre. Pixels
                // within one pixel of the edge form the blended rim and are not checked.
                double d = Math.hypot(dx, y + 0.5 - R0);
                int c = b.getPixel(x, y);
                if (d < R0 - 1) assertEquals(Color.RED, c);
                if (d > R0 + 1) assertEquals(0, Color.alpha(c));
                if (Color.alpha(c) != 0) opaque++;
            }
        }
        // The opaque count must be within 5% of the discs' area: about 2827 pixels per disc, give
        // or take 141.
        assertEquals(discs * Math.PI * R0 * R0, opaque, discs * Math.PI * R0 * R0 * 0.05);
    }

    private static GarageActivity cropPage(int mode) throws Exception {
        Paint red = new Paint();
        red.setColor(Color.RED);
        return cropPage(mode, AppDriver.picture("discs", 200, 120, c -> {
            c.drawColor(Color.WHITE);
            c.drawCircle(X1, Y, R0, red);
            c.drawCircle(X2, Y, R0, red);
        }));
    }

    private static GarageActivity cropPage(int mode, Uri picture) throws Exception {
        GarageActivity a = AppDriver.start();
        AppDriver.click(AppDriver.latestDialog(), R.id.button_crop);
        AppDriver.frame(a);
        AppDriver.answer(a, Activity.RESULT_OK, new Intent().setData(picture));
        // material yields null until the page and its material exist, so this polls until the
        // picture is loaded.
        assertTrue(AppDriver.waitFor(() -> material(a) != null));
        AppDriver.frame(a);
        // Cancels the dialog showing over the page before the shape menu is opened.
        AppDriver.latestDialog().cancel();
        // the shape menu's item
        a.findViewById(R.id.photopage_bottom_control_shape).performClick();
        AppDriver.idle();
        ListView list = (ListView) Shadows.shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The popup's list holds MenuItem objects, and the entry whose item id equals mode is
            // picked.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == mode) AppDriver.popupItem(i);
        }
        done(a);
        return a;
    }

    /** Runs the main looper until the progress dialog of a selection job is gone. */
    private static void done(GarageActivity a) {
        AppDriver.frame(a);
        // Passes once the latest dialog is not a progress dialog or is no longer showing.
        assertTrue(AppDriver.waitFor(() -> !(AppDriver.latestDialog() instanceof ProgressDialog)
                || !AppDriver.latestDialog().isShowing()));
        AppDriver.frame(a);
    }

    private static void tap(GarageActivity a, float x, float y) {
        float[] p = screen(a, x, y);
        AppDriver.touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        AppDriver.touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
        done(a);
    }

    /** A closed stroke of radius r around (x, y) of the picture. */
    private static void stroke(GarageActivity a, float x, float y, float r) {
        // Makes 25 points at angles 2 * PI * i / 24, so the last point (i = 24) repeats the first
        // and closes the loop. xy holds them as x, y pairs.
        float[] xy = new float[50];
        for (int i = 0; i < 25; i++) {
            double t = 2 * Math.PI * i / 24;
            System.arraycopy(screen(a, x + r * (float) Math.cos(t), y + r * (float) Math.sin(t)), 0, xy, 2 * i, 2);
        }
        AppDriver.stroke(a, xy);
        done(a);
    }

    /** The bottom control crop (easy mode: the material becomes the selection), then save. */
    private static Bitmap crop(GarageActivity a) {
        View crop = a.findViewById(R.id.photopage_bottom_control_crop);
        // A selection must exist by now, with the crop control visible.
        assertEquals(View.VISIBLE, crop.getVisibility());
        crop.performClick();
        AppDriver.frame(a);
        Shadows.shadowOf(a).clickMenuItem(R.id.save);
        AppDriver.frame(a);
        return AppDriver.saved(a);
    }

    private static float[] screen(Activity a, float... image) {
        Matrix m = new Matrix();
        // The inverse of the material's getInvertMatrix(false) maps picture points to screen
        // points. mapPoints overwrites the given array, which is then returned.
        material(a).getInvertMatrix(false).invert(m);
        m.mapPoints(image);
        return image;
    }

    private static MaterialView material(Activity a) {
        try {
            // mMaterial is a private field of SimpleProcessBasePage, read from the top state by
            // reflection. Any failure, such as no top state yet or a top state of another type,
            // yields null.
            Object top = ((GarageActivity) a).getStateManager().getTopState();
            Field f = Class.forName("com.selrato.tenmate.fusionpictures.state.SimpleProcessBasePage")
                    .getDeclaredField("mMaterial");
            f.setAccessible(true);
            return (MaterialView) f.get(top);
        } catch (Exception e) {
            return null;
        }
    }
}

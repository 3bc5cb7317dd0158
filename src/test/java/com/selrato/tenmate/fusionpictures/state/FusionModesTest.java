/*
 * Robolectric tests of the fusion page's crop, edit and draw modes. newFusion sets the shared
 * activity and page fields, so each test calls it first; every helper then works on them. Tests
 * drive the modes through bottom controls, AppDriver popups and strokes in view coordinates, check
 * MaterialView bitmaps and rects, and finally save. The saved image is the full 640x828
 * background, so a view point (x, y) appears at (2x, 2y). settle idles the main looper for 500 ms
 * and renders a frame after each click, and answer finds a showing dialog by its title.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fusion page's action modes, from the bottom controls of a new fusion: crop, edit and draw.
 * The view is 320x414 and the 640x828 background is shown at half size.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionModesTest {
    /**
     * Channel sum 370, the baseline the exposure checks must exceed by more than 30.
     */
    private static final int GREY = Color.rgb(110, 120, 140);
    private GarageActivity activity;
    private FusionPage page;

    @Test
    public void cropModeCutsTheLassoOutAsANewMaterial() throws Exception {
        newFusion();
        // A 40x20 all-red material; the lasso below cuts part of it out.
        MaterialView m = addFromGallery(AppDriver.picture("red", 40, 20, c -> c.drawColor(Color.RED)));
        click(R.id.fusion_bottom_control_crop);
        assertTrue(page.fusionView.isInCropMode());
        // the lasso: a free selection round the left part of the material (shown 4x at 80,167)
        click(R.id.photopage_bottom_control_shape);
        // Popup item 3 of the shape menu; per the comment above, the free selection.
        AppDriver.popupItem(3);
        // The material is shown 4x from (80,167), covering view x 80..240 and y 167..247. This
        // closed lasso, from x 90..150 and y 175..240, maps to material x 2.5..17.5 and y 2..18.
        // So material pixel (10,10) is inside it and (30,10) is not.
        AppDriver.stroke(activity, 90, 175, 150, 175, 150, 240, 90, 240, 90, 176);
        // The crop button appears only once a selection exists.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.photopage_bottom_control_crop).isShown()));
        // back with a selection asks to discard it; no stays
        activity.onBackPressed();
        answer(R.string.confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.fusionView.isInCropMode());
        click(R.id.photopage_bottom_control_crop);

        // The cut-out becomes a second material at index 1.
        assertEquals(2, page.fusionView.getMaterialCount());
        MaterialView cut = page.fusionView.getMaterial(1);
        // The opaque pixels of both materials add up to 800, the material's full 40 * 20, so the
        // cut moved pixels without losing or duplicating any.
        assertEquals(40 * 20, opaque(m.getBitmap()) + opaque(cut.getBitmap()));
        assertEquals(0, Color.alpha(m.getBitmap().getPixel(10, 10)));
        assertEquals(Color.RED, m.getBitmap().getPixel(30, 10));
        assertEquals(Color.RED, cut.getBitmap().getPixel(cut.getImageWidth() / 2, cut.getImageHeight() / 2));
        // back leaves the mode and keeps both
        activity.onBackPressed();
        AppDriver.frame(activity);
        assertFalse(page.fusionView.isInCropMode());
        assertEquals(2, page.fusionView.getMaterialCount());

        // the cut-out, shown over the centre, moved down: the saved picture shows both
        AppDriver.stroke(activity, 160, 280, 160, 400);
        // The rect is read after the move and doubled below to reach saved-image coordinates.
        RectF c = cut.getRect();
        Bitmap saved = save();
        // (440,414) is view (220,207), material x 35: still red. (240,414) is view (120,207),
        // material x 10: inside the hole, where the blue background shows.
        assertColor(Color.RED, saved.getPixel(440, 414));
        assertColor(Color.BLUE, saved.getPixel(240, 414));
        assertColor(Color.RED, saved.getPixel((int) (c.centerX() * 2), (int) (c.centerY() * 2)));
    }

    @Test
    public void editModeAppliesAnEffectToTheMaterial() throws Exception {
        newFusion();
        MaterialView m = addFromGallery(AppDriver.picture("grey", 40, 20, c -> c.drawColor(GREY)));
        click(R.id.fusion_bottom_control_edit);
        assertTrue(page.fusionView.isInEditMode());
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.filtersPanel).isShown()));
        settle();
        click(R.id.exposureButton);
        ((SeekBar) activity.findViewById(R.id.filterSeekBar)).setProgress(450);
        settle();
        // back while the effect is open asks to discard it; no stays
        activity.onBackPressed();
        answer(R.string.confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.fusionView.isInEditMode());
        click(R.id.applyEffect);
        activity.onBackPressed();
        // Leaving edit mode must also remove filtersPanel from the view hierarchy, not just hide
        // it.
        assertTrue(AppDriver.waitFor(() -> !page.fusionView.isInEditMode()
                && activity.findViewById(R.id.filtersPanel) == null));
        settle();

        // The material's centre pixel (20,10) must be brighter than GREY by more than 30.
        assertTrue(sum(m.getBitmap().getPixel(20, 10)) > sum(GREY) + 30);
        Bitmap saved = save();
        // (320,414) is the view centre (160,207), on the material. (320,200) is view (160,100),
        // above the material, where the background shows.
        assertTrue(sum(saved.getPixel(320, 414)) > sum(GREY) + 30);
        assertColor(Color.BLUE, saved.getPixel(320, 200));
    }

    @Test
    public void drawModeStrokesAndTextBecomeMaterials() throws Exception {
        newFusion();
        click(R.id.fusion_bottom_control_draw);
        assertTrue(page.fusionView.isInDrawMode());
        // text in green from the colour dialog, at the size the slider sets in text mode
        inputMode(1);
        pickColor(6);
        AlertDialog colors = (AlertDialog) AppDriver.latestDialog();
        // Seek bars in depth-first order; the first three are set.
        List<SeekBar> bars = seekBars(colors.getWindow().getDecorView(), new ArrayList<SeekBar>());
        bars.get(0).setProgress(120);
        bars.get(1).setProgress(100);
        bars.get(2).setProgress(100);
        colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) activity.findViewById(R.id.draw_textbox)).setText("Hi");
        // Text size slider at 40; the text height check below depends on it.
        slide(R.id.draw_cap_width_progress, 40);
        // pen: a thin width; a blue stroke undone; a red one, cut in two by the eraser
        inputMode(0);
        // The pen has its own width of 20, set after switching to pen input.
        slide(R.id.draw_cap_width_progress, 20);
        pickColor(4);
        AppDriver.stroke(activity, 60, 300, 200, 300);
        click(R.id.bottom_control_undo);
        pickColor(3);
        // A horizontal stroke along y = 100 from x 60 to 200, with intermediate points.
        AppDriver.stroke(activity, 60, 100, 100, 100, 160, 100, 200, 100);
        pickColor(8);
        // A vertical stroke at x = 130 crossing the line, so the line's pixels at x 130 become
        // transparent.
        AppDriver.stroke(activity, 130, 80, 130, 120);
        // back to text, which takes its own size again; clear there takes the text alone
        inputMode(1);
        click(R.id.bottom_control_clear);
        ((EditText) activity.findViewById(R.id.draw_textbox)).setText("Hi");
        // a tap cycles the typeface
        AppDriver.stroke(activity, 160, 300);
        activity.onBackPressed();
        AppDriver.frame(activity);

        assertFalse(page.fusionView.isInDrawMode());
        // Text at index 0 and the line at index 1; the undone stroke leaves no material.
        assertEquals(2, page.fusionView.getMaterialCount());
        MaterialView text = page.fusionView.getMaterial(0);
        // The height range fits the text size of 40, not the pen's 20.
        assertTrue(text.getImageHeight() > 45 && text.getImageHeight() < 80);
        assertTrue(count(text.getBitmap(), Color.GREEN) > 0);
        MaterialView line = page.fusionView.getMaterial(1);
        RectF r = line.getRect();
        // The line's rect stays thin, matching the pen width.
        assertTrue(r.height() < 12);
        // View points become bitmap points by subtracting the rect's left and top. x 80 and 180
        // lie on either side of the erased gap at x 130.
        assertEquals(Color.RED, line.getBitmap().getPixel((int) (80 - r.left), (int) (100 - r.top)));
        assertEquals(Color.RED, line.getBitmap().getPixel((int) (180 - r.left), (int) (100 - r.top)));
        assertEquals(0, Color.alpha(line.getBitmap().getPixel((int) (130 - r.left), (int) (100 - r.top))));

        RectF t = text.getRect();
        Bitmap saved = save();
        // In the saved image, (160,200) and (360,200) are view (80,100) and (180,100) on the line.
        // (260,200) is view (130,100) in the erased gap, and (260,600) is view (130,300).
        assertColor(Color.RED, saved.getPixel(160, 200));
        assertColor(Color.RED, saved.getPixel(360, 200));
        assertColor(Color.BLUE, saved.getPixel(260, 200));
        assertColor(Color.BLUE, saved.getPixel(260, 600));
        // Crops the saved image to the text's rect doubled and counts green pixels there.
        Bitmap shown = Bitmap.createBitmap(saved, (int) (t.left * 2), (int) (t.top * 2), (int) (t.width() * 2), (int) (t.height() * 2));
        assertTrue(count(shown, Color.GREEN) > 50);
    }

    // ---- driving ----

    /** Welcome menu, new fusion; a blue 640x828 background answers the request for one. */
    private void newFusion() throws Exception {
        activity = AppDriver.start();
        AppDriver.click(AppDriver.latestDialog(), R.id.button_fusion);
        // The fusion page is already the top state before its background request is answered.
        page = (FusionPage) activity.getStateManager().getTopState();
        AppDriver.answer(activity, Activity.RESULT_OK,
                new Intent().setData(AppDriver.picture("bg", 640, 828, c -> c.drawColor(Color.BLUE))));
        // Waits until the answered picture is loaded as the base image.
        assertTrue(AppDriver.waitFor(() -> page.fusionView.hasBaseImage()));
        AppDriver.frame(activity);
    }

    /** Bottom control add, from the gallery; returns the new material once shown. */
    private MaterialView addFromGallery(Uri picture) throws Exception {
        click(R.id.fusion_bottom_control_add);
        // List item 1 of the load-source dialog; the next request is answered with the given
        // picture.
        answer(R.string.title_select_where_to_load_from, 1);
        AppDriver.answer(activity, Activity.RESULT_OK, new Intent().setData(picture));
        // Waits for exactly one material, so it assumes the fusion had none before.
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getMaterialCount() == 1));
        AppDriver.frame(activity);
        return page.fusionView.getMaterial(0);
    }

    /** Menu save, OK in the save dialog; the saved picture once back at the welcome menu. */
    private Bitmap save() {
        // Unlike the filter flow, the save menu item goes straight to the save dialog.
        shadowOf(activity).clickMenuItem(R.id.save);
        answer(R.string.save_fusion_dialog_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return BitmapFactory.decodeFile(c.getString(0));
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.frame(activity);
    }

    private void pickColor(int position) {
        click(R.id.bottom_control_select_color);
        AppDriver.popupItem(position);
    }

    private void inputMode(int position) {
        click(R.id.bottom_control_input_mode);
        AppDriver.popupItem(position);
    }

    /** A finger put on the end of the seek bar, moved to that progress and lifted. */
    private void slide(int id, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        // The touch point is the track start plus the track width times progress / max, computed
        // in ints. For example, width 300, no padding, max 100 and progress 40 give x = 120.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / bar.getMax();
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // The finger goes down at the track's right end, then moves to x and lifts there.
            float at = action == MotionEvent.ACTION_DOWN ? bar.getWidth() - bar.getPaddingRight() : x;
            MotionEvent e = MotionEvent.obtain(now, now, action, at, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
        // Allows a difference of 1 because the int rounding of x can land one step off.
        assertEquals(progress, bar.getProgress(), 1);
    }

    /** Clicks the button, or the list item, of the showing dialog of that title. */
    private void answer(int titleRes, int which) {
        String title = activity.getString(titleRes);
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards.
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                // Button constants such as BUTTON_POSITIVE and BUTTON_NEGATIVE are negative, so
                // which < 0 means a button and which >= 0 a list position.
                if (which < 0) {
                    ((AlertDialog) d).getButton(which).performClick();
                } else {
                    shadowOf((AlertDialog) d).clickOnItem(which);
                }
                settle();
                return;
            }
        }
        // Fails the test when no showing dialog carries the title.
        throw new AssertionError("no dialog " + title);
    }

    private static List<SeekBar> seekBars(View v, List<SeekBar> found) {
        // Collects seek bars depth-first in child order, which fixes the indexes used in the
        // colour dialog.
        if (v instanceof SeekBar) found.add((SeekBar) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) seekBars(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    private static int opaque(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            // Counts only pixels with alpha 255, so partly transparent edge pixels are left out.
            for (int x = 0; x < b.getWidth(); x++) n += Color.alpha(b.getPixel(x, y)) == 255 ? 1 : 0;
        }
        return n;
    }

    /** Pixels near the colour. */
    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) n += near(color, b.getPixel(x, y)) ? 1 : 0;
        }
        return n;
    }

    private static boolean near(int expected, int actual) {
        // Near means alpha above 200 and each of red, green and blue within 15 of the expected
        // value.
        return Color.alpha(actual) > 200 && Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    private static void assertColor(int expected, int actual) {
        // The failure message prints both colours as 8-digit hex ARGB.
        assertTrue(String.format("%08x is not %08x", actual, expected), near(expected, actual));
    }

    private static int sum(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }
}

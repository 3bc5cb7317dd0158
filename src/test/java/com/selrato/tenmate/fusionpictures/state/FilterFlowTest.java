/*
 * Robolectric tests that drive the filter editor from the welcome menu. Each test starts the
 * activity through AppDriver, opens the editor with a generated picture that answers its
 * ACTION_GET_CONTENT request, and then works the effect buttons, seekbars, preset and border lists
 * and options menu. It compares the preview bitmap against copies taken earlier, and through save
 * it compares the newest PNG in MediaStore. Helpers share no fields and get the activity as a
 * parameter. After each click or menu item, settle runs the main looper for 500 ms of virtual time
 * and renders a frame, so assertions see the finished state.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The filter flow: welcome menu, FilterOnlyPage's editor, SaveMaterialPage, back to the welcome menu. */
@RunWith(RobolectricTestRunner.class)
public class FilterFlowTest {
    /**
     * Picture size in pixels; every sample point comes from these. For example, W / 4 = 10 and W /
     * 4 + W / 2 = 30 are the centres of the two halves, and H / 2 = 15 is the middle row.
     */
    private static final int W = 40;
    private static final int H = 30;

    /** A picture of two halves: mid grey-blue left, darker red right. */
    private static void paint(Canvas canvas) {
        // The whole canvas is filled first, then the right half (x 20 to 40) is overdrawn. Neither
        // half has channels within 2 of each other (110/120/140, 150/60/50), so grey() is false
        // before any effect.
        canvas.drawColor(Color.rgb(110, 120, 140));
        Paint p = new Paint();
        p.setColor(Color.rgb(150, 60, 50));
        canvas.drawRect(W / 2, 0, W, H, p);
    }

    /** Welcome menu -> filter, the picture answered to the gallery request; waits for the editor. */
    private static FilterOnlyPage open(GarageActivity activity, String name) throws Exception {
        // Uses the two-halves painter; the name only has to differ between pictures opened in one
        // test.
        return open(activity, name, FilterFlowTest::paint);
    }

    private static FilterOnlyPage open(GarageActivity activity, String name,
            java.util.function.Consumer<Canvas> painter) throws Exception {
        // Taps the filter entry in the welcome dialog; the gallery request is then answered with a
        // W x H picture drawn by the painter.
        AppDriver.click(AppDriver.latestDialog(), R.id.button_filter);
        AppDriver.frame(activity);
        Intent request = AppDriver.answer(activity, Activity.RESULT_OK,
                new Intent().setData(AppDriver.picture(name, W, H, painter)));
        // AppDriver.answer hands back the request it answered, so this checks the editor asked
        // with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertTrue(AppDriver.waitFor(() -> shown(activity, R.id.filtersPanel)));
        AppDriver.frame(activity);
        // Throws ClassCastException if the top state is not the filter editor, which fails the
        // test.
        return (FilterOnlyPage) activity.getStateManager().getTopState();
    }

    /**
     * True only when the view exists and is VISIBLE; a missing view counts as not shown.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Lets the panel animations end. */
    private static void settle(Activity activity) {
        // Advances the main looper's clock by 500 ms so delayed messages and animations finish
        // before the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.frame(activity);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    private static void menu(Activity activity, int id) {
        // Robolectric's shadow fires the options item as if it were tapped in the menu.
        shadowOf(activity).clickMenuItem(id);
        settle(activity);
    }

    /** The preview: the material's bitmap as the editor shows it. */
    private static Bitmap preview(FilterOnlyPage page) {
        // Reads the live bitmap, so callers take copy() snapshots when they need a fixed
        // reference.
        return page.mMaterial.getBitmap();
    }

    /** OK, then the save dialog's OK; returns the saved PNG once the flow is back at the welcome menu. */
    private static Bitmap save(GarageActivity activity) {
        // The OK menu item leads to SaveMaterialPage, which shows the save dialog.
        menu(activity, R.id.okButton);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof SaveMaterialPage));
        AppDriver.frame(activity);
        AlertDialog dialog = null;
        // Finds the save dialog among all dialogs shown so far by its title. The loop does not
        // break, so the last match in the list wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && activity.getString(R.string.save_fusion_dialog_title)
                    .contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                dialog = (AlertDialog) d;
            }
        }
        // Fails if no showing dialog carries the save title.
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        AppDriver.frame(activity);
        // Newest image row first: column 0 is the file path and column 1 the MIME type. The file
        // is decoded from that path.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "mime_type"}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            assertEquals("image/png", c.getString(1));
            return BitmapFactory.decodeFile(c.getString(0));
        }
    }

    private static int[] rgb(int color) {
        return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
    }

    private static Bitmap copy(Bitmap bitmap) {
        // An immutable ARGB_8888 snapshot that later sameAs comparisons can rely on.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static int materialRows(Activity activity) {
        // All-null arguments count every material row, so tests can check that one save adds
        // exactly one row.
        try (Cursor c = new MaterialDatabaseHelper(activity).query(null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Each channel check holds for the pixels of both halves, after against before. */
    private static void assertPixels(String what, Bitmap after, Bitmap before, ChannelCheck check) {
        // a and b hold six channels each: r,g,b of the left centre (10,15), then of the right
        // centre (30,15). For the default picture, b is [110,120,140,150,60,50].
        int[] a = new int[6];
        int[] b = new int[6];
        for (int half = 0; half < 2; half++) {
            System.arraycopy(rgb(after.getPixel(W / 4 + half * W / 2, H / 2)), 0, a, half * 3, 3);
            System.arraycopy(rgb(before.getPixel(W / 4 + half * W / 2, H / 2)), 0, b, half * 3, 3);
        }
        // The failure message shows both six-channel arrays as before -> after.
        assertTrue(what + ": " + Arrays.toString(b) + " -> " + Arrays.toString(a), check.holds(a, b));
    }

    /**
     * A condition on the six channels after against the six before, in the order assertPixels
     * builds them.
     */
    interface ChannelCheck {
        boolean holds(int[] after, int[] before);
    }

    private static int sum(int[] c) {
        return Arrays.stream(c).sum();
    }

    /**
     * Max minus min over all six channels; for the default picture it is 150 - 50 = 100.
     */
    private static int spread(int[] c) {
        return Arrays.stream(c).max().getAsInt() - Arrays.stream(c).min().getAsInt();
    }

    /**
     * Each half is grey when adjacent channels differ by at most 2, so red and blue may differ by
     * up to 4.
     */
    private static boolean grey(int[] c) {
        return Math.abs(c[0] - c[1]) <= 2 && Math.abs(c[1] - c[2]) <= 2
                && Math.abs(c[3] - c[4]) <= 2 && Math.abs(c[4] - c[5]) <= 2;
    }

    /** Opens an effect from its button: the utility panel with its label, apply, cancel and seekbar. */
    private static SeekBar effect(Activity activity, int button, int label) {
        // Besides opening the effect, this checks that the utility panel, cancel button, apply
        // label and seekbar all show.
        click(activity, button);
        assertTrue(shown(activity, R.id.filterButtonsList));
        assertTrue(shown(activity, R.id.cancelEffect));
        assertTrue(((Button) activity.findViewById(R.id.applyEffect)).getText().toString()
                .contains(activity.getString(label)));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.filterSeekBar);
        assertTrue(bar.getVisibility() == View.VISIBLE);
        return bar;
    }

    private static void seek(Activity activity, SeekBar bar, int progress) {
        bar.setProgress(progress);
        settle(activity);
    }

    private static int historyCount(Activity activity) {
        // Number of entries in the history list.
        return ((ListView) activity.findViewById(R.id.operationsList)).getAdapter().getCount();
    }

    @Test
    public void categoryTabsSwitchTheList() throws Exception {
        GarageActivity activity = AppDriver.start();
        open(activity, "tabs");
        // Tabs and lists pair by index.
        int[] tabs = {R.id.fxButton, R.id.borderButton, R.id.colorsButton};
        int[] lists = {R.id.fxList, R.id.bordersList, R.id.colorsFxList};
        // The colours list is the one shown when the editor opens.
        assertTrue(shown(activity, R.id.colorsFxList));
        for (int i = 0; i < tabs.length; i++) {
            click(activity, tabs[i]);
            for (int list : lists) {
                // After each tab, only its own list is visible and the other two are not.
                assertEquals(list == lists[i], shown(activity, list));
            }
        }
    }

    @Test
    public void effectsThroughButtonAndSeekbarAreSaved() throws Exception {
        GarageActivity activity = AppDriver.start();
        // Each row holds the button, label, seekbar progress and check. Exposure at 450 must raise
        // the six-channel sum by more than 30 with no channel lower. Saturation at 0 must turn
        // non-grey halves grey. Contrast at 500 must widen the spread by more than 20.
        Object[][] effects = {
            {R.id.exposureButton, R.string.exposure, 450,
                    (ChannelCheck) (a, b) -> sum(a) > sum(b) + 30 && IntStream.range(0, 6).allMatch(i -> a[i] >= b[i])},
            {R.id.saturationButton, R.string.saturation, 0, (ChannelCheck) (a, b) -> grey(a) && !grey(b)},
            {R.id.contrastButton, R.string.contrast, 500, (ChannelCheck) (a, b) -> spread(a) > spread(b) + 20},
        };
        for (Object[] e : effects) {
            // save returns to the welcome menu, so each row opens a fresh editor in the same
            // activity.
            FilterOnlyPage page = open(activity, "effect" + e[0]);
            Bitmap original = copy(preview(page));
            // Material rows before this row's save.
            int rows = materialRows(activity);
            // moving the seekbar changes the preview; cancel takes it back
            SeekBar bar = effect(activity, (Integer) e[0], (Integer) e[1]);
            seek(activity, bar, (Integer) e[2]);
            // The change must already show while the effect is only being previewed.
            assertPixels("preview", preview(page), original, (ChannelCheck) e[3]);
            click(activity, R.id.cancelEffect);
            // Cancel must restore the preview pixel for pixel.
            assertTrue(preview(page).sameAs(original));
            // apply keeps it as a history entry
            seek(activity, effect(activity, (Integer) e[0], (Integer) e[1]), (Integer) e[2]);
            click(activity, R.id.applyEffect);
            assertTrue(!shown(activity, R.id.filterButtonsList));
            // One entry for the picture as opened plus the applied effect; the history-panel test
            // below taps these by position.
            assertEquals(2, historyCount(activity));
            Bitmap saved = save(activity);
            // The saved PNG keeps the picture's width.
            assertEquals(W, saved.getWidth());
            assertPixels("saved", saved, original, (ChannelCheck) e[3]);
            assertEquals(rows + 1, materialRows(activity));
        }
    }

    @Test
    public void fxPresetAndBorderTapsApply() throws Exception {
        GarageActivity activity = AppDriver.start();
        FilterOnlyPage page = open(activity, "presets");
        Bitmap original = copy(preview(page));
        click(activity, R.id.fxButton);
        ViewGroup presets = (ViewGroup) activity.findViewById(R.id.listFilters);
        // Child 0 is the "none" button, so child 1 is the first real preset.
        presets.getChildAt(1).performClick();
        settle(activity);
        assertTrue(!preview(page).sameAs(original));
        click(activity, R.id.borderButton);
        // the third border is the plain black one
        ((ViewGroup) activity.findViewById(R.id.listBorders)).getChildAt(3).performClick();
        settle(activity);
        // After the border, the top-left corner is black in the preview.
        assertEquals(Color.BLACK, preview(page).getPixel(0, 0));
        Bitmap saved = save(activity);
        // Top-left corner, middle of the right edge and middle of the bottom edge must all be
        // black, while the centre (20,15) must not.
        for (int[] p : new int[][] {{0, 0}, {W - 1, H / 2}, {W / 2, H - 1}}) {
            assertEquals(Color.BLACK, saved.getPixel(p[0], p[1]));
        }
        assertTrue(saved.getPixel(W / 2, H / 2) != Color.BLACK);
    }

    @Test
    public void everyFxLookKeepsTheStripesApartAndChangesTheirTones() throws Exception {
        GarageActivity activity = AppDriver.start();
        // Three vertical stripes. Each rect runs 1 px past its third because 40 / 3 rounds down:
        // the spans are 0..14, 13..27 and 26..41, so no column is left unpainted.
        FilterOnlyPage page = open(activity, "looks", c -> {
            Paint p = new Paint();
            int[] stripes = {Color.rgb(200, 60, 50), Color.rgb(60, 160, 70), Color.rgb(50, 70, 190)};
            for (int i = 0; i < 3; i++) {
                p.setColor(stripes[i]);
                c.drawRect(i * W / 3, 0, (i + 1) * W / 3 + 1, H, p);
            }
        });
        Bitmap original = copy(preview(page));
        click(activity, R.id.fxButton);
        ViewGroup presets = (ViewGroup) activity.findViewById(R.id.listFilters);
        java.util.List<Bitmap> looks = new java.util.ArrayList<Bitmap>();
        // the first button is "none"
        for (int i = 1; i < presets.getChildCount(); i++) {
            presets.getChildAt(i).performClick();
            settle(activity);
            Bitmap look = copy(preview(page));
            assertStripesApart(look);
            // x takes the values 6, 19 and 32, one sample inside each stripe; each stripe's tone
            // must change.
            for (int x = W / 6; x < W; x += W / 3) {
                assertTrue(look.getPixel(x, H / 2) != original.getPixel(x, H / 2));
            }
            // Every look must differ from every look before it.
            for (Bitmap other : looks) {
                assertTrue(!other.sameAs(look));
            }
            looks.add(look);
        }
        // Seven looks means eight children in the list, counting "none".
        assertEquals(7, looks.size());
        Bitmap saved = save(activity);
        assertStripesApart(saved);
        // The saved picture matches the last look tapped, the one still selected.
        assertTrue(saved.sameAs(looks.get(6)));
    }

    private static void assertStripesApart(Bitmap bitmap) {
        // Samples at x = 6, 20 and 33, one per stripe.
        int[][] c = {rgb(bitmap.getPixel(W / 6, H / 2)), rgb(bitmap.getPixel(W / 2, H / 2)),
                rgb(bitmap.getPixel(5 * W / 6, H / 2))};
        for (int i = 0; i < 3; i++) {
            // Compares pairs (0,1), (1,2) and (2,0); each pair's summed channel distance must
            // exceed 40.
            int[] a = c[i], b = c[(i + 1) % 3];
            assertTrue(Arrays.toString(a) + " " + Arrays.toString(b),
                    Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]) > 40);
        }
    }

    @Test
    public void reopenedEffectCancelsToItsAppliedValueAndUndoesToTheStateBefore() throws Exception {
        GarageActivity activity = AppDriver.start();
        FilterOnlyPage page = open(activity, "reopen");
        Bitmap original = copy(preview(page));
        seek(activity, effect(activity, R.id.saturationButton, R.string.saturation), 0);
        click(activity, R.id.applyEffect);
        Bitmap greyed = copy(preview(page));
        // Reopening saturation starts a new preview on top of the greyed picture.
        seek(activity, effect(activity, R.id.saturationButton, R.string.saturation), 600);
        assertTrue(!preview(page).sameAs(greyed));
        click(activity, R.id.cancelEffect);
        // Cancel goes back to the value applied before, not to the original.
        assertTrue(preview(page).sameAs(greyed));
        // Undo removes the applied saturation and redo puts it back.
        menu(activity, R.id.undoButton);
        assertTrue(preview(page).sameAs(original));
        menu(activity, R.id.redoButton);
        assertTrue(preview(page).sameAs(greyed));
        // The saved picture is grey where the original was not.
        assertPixels("saved", save(activity), original, (a, b) -> grey(a) && !grey(b));
    }

    @Test
    public void menuUndoRedoResetHistoryAndImageState() throws Exception {
        GarageActivity activity = AppDriver.start();
        FilterOnlyPage page = open(activity, "menu");
        Bitmap original = copy(preview(page));
        seek(activity, effect(activity, R.id.exposureButton, R.string.exposure), 450);
        click(activity, R.id.applyEffect);
        Bitmap exposed = copy(preview(page));
        seek(activity, effect(activity, R.id.saturationButton, R.string.saturation), 0);
        click(activity, R.id.applyEffect);
        Bitmap greyed = copy(preview(page));
        android.view.Menu items = shadowOf(activity).getOptionsMenu();
        // The same Menu object is read again below, so it reflects each later change to the
        // enabled states.
        assertTrue(items.findItem(R.id.undoButton).isEnabled() && !items.findItem(R.id.redoButton).isEnabled());
        menu(activity, R.id.undoButton);
        assertTrue(preview(page).sameAs(exposed));
        assertTrue(items.findItem(R.id.redoButton).isEnabled());
        menu(activity, R.id.redoButton);
        assertTrue(preview(page).sameAs(greyed));
        // with nothing open, reset leaves the applied entries as they are
        menu(activity, R.id.resetHistoryButton);
        assertTrue(preview(page).sameAs(greyed));
        // After reset, the first undo still shows the greyed picture; only the second reaches the
        // exposed one.
        menu(activity, R.id.undoButton);
        assertTrue(preview(page).sameAs(greyed));
        menu(activity, R.id.undoButton);
        assertTrue(preview(page).sameAs(exposed));
        // Two redos, unchecked here; the contrast preview below is compared against the greyed
        // picture.
        menu(activity, R.id.redoButton);
        menu(activity, R.id.redoButton);
        // reset closes the open effect, discards its change and puts its seekbar back to the default
        SeekBar bar = effect(activity, R.id.contrastButton, R.string.contrast);
        seek(activity, bar, 500);
        assertTrue(!preview(page).sameAs(greyed));
        menu(activity, R.id.resetHistoryButton);
        assertTrue(!shown(activity, R.id.filterButtonsList));
        // 300 is the seekbar's default; the new-editor test expects it too.
        assertEquals(300, bar.getProgress());
        assertTrue(preview(page).sameAs(greyed));
        // the history panel: a tap on the first entry goes back to the original
        menu(activity, R.id.operationsButton);
        assertTrue(shown(activity, R.id.historyPanel));
        ListView history = (ListView) activity.findViewById(R.id.operationsList);
        // Position 0 is the picture as opened; position 2 is the third entry, after exposure and
        // saturation.
        history.performItemClick(null, 0, 0);
        settle(activity);
        assertTrue(preview(page).sameAs(original));
        history.performItemClick(null, 2, 2);
        settle(activity);
        assertTrue(preview(page).sameAs(greyed));
        // the image-state panel replaces it and lists the filters of the preset shown
        menu(activity, R.id.showImageStateButton);
        assertTrue(shown(activity, R.id.imageStatePanel) && !shown(activity, R.id.historyPanel));
        // The count of 2 matches the two effects applied in this test.
        assertEquals(2, ((ListView) activity.findViewById(R.id.imageStateList)).getAdapter().getCount());
    }

    @Test
    public void effectsOfANewEditorStartAtTheirDefaultsOnItsOwnScreen() throws Exception {
        GarageActivity first = AppDriver.start();
        FilterOnlyPage page = open(first, "first");
        seek(first, effect(first, R.id.saturationButton, R.string.saturation), 0);
        click(first, R.id.applyEffect);
        Bitmap greyed = copy(preview(page));
        // vibrance is an effect of its own
        assertEquals(300, effect(first, R.id.vibranceButton, R.string.vibrance).getProgress());
        assertTrue(preview(page).sameAs(greyed));
        click(first, R.id.cancelEffect);
        save(first);
        // the first screen ends; the editor of a new one has its own effects, image shows and views
        first.finish();
        GarageActivity again = AppDriver.start();
        page = open(again, "again");
        Bitmap original = copy(preview(page));
        SeekBar bar = effect(again, R.id.saturationButton, R.string.saturation);
        assertEquals(300, bar.getProgress());
        assertTrue(preview(page).sameAs(original));
        seek(again, bar, 0);
        assertPixels("new editor", preview(page), original, (a, b) -> grey(a) && !grey(b));
        ListView states = (ListView) again.findViewById(R.id.imageStateList);
        // The image-state adapter belongs to the new activity, not to the finished one.
        assertTrue(((android.widget.ArrayAdapter<?>) states.getAdapter()).getContext() == again);
    }

    @Test
    public void cancelSavesTheMaterialUnchanged() throws Exception {
        GarageActivity activity = AppDriver.start();
        FilterOnlyPage page = open(activity, "cancel");
        Bitmap original = copy(preview(page));
        seek(activity, effect(activity, R.id.exposureButton, R.string.exposure), 500);
        click(activity, R.id.applyEffect);
        // The cancel menu item drops the applied exposure. waitFor allows the restore to finish
        // asynchronously, and the saved picture must then equal the original exactly.
        menu(activity, R.id.cancelButton);
        assertTrue(AppDriver.waitFor(() -> page.mMaterial.getBitmap().sameAs(original)));
        assertTrue(save(activity).sameAs(original));
    }
}

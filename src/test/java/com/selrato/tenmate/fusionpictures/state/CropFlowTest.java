/*
 * Runs the crop flow end to end under Robolectric. openPicture goes from the welcome menu to
 * CropOnlyPage with a 160x207 picture, blue left of x = 80 and red right of it, and waits for the
 * page's material. The tests then choose the free crop type, draw a lasso or pick a shape through
 * touches mapped by screen, press bottom controls, and save through the save dialog. savedMaterial
 * checks the result in every place it is stored (the app's material table, MediaStore and the PNG
 * file) and that the flow is back on the welcome page. The last test leaves through back presses
 * and checks that nothing was stored.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The crop flow from the welcome menu: pick a picture, cut a part of it on CropOnlyPage, save it as
 * a material.
 */
@RunWith(RobolectricTestRunner.class)
public class CropFlowTest {
    private static final int BLUE = Color.rgb(20, 40, 220);
    private static final int RED = Color.rgb(220, 30, 30);

    /** Welcome menu, crop, a 160x207 picture (blue left half, red right half) from the gallery. */
    private static CropOnlyPage openPicture(GarageActivity activity) throws Exception {
        AppDriver.click(AppDriver.latestDialog(), R.id.button_crop);
        AppDriver.frame(activity);
        Paint red = new Paint();
        red.setColor(RED);
        android.net.Uri uri = AppDriver.picture("photo", 160, 207, c -> {
            c.drawColor(BLUE);
            c.drawRect(80, 0, 160, 207, red);
        });
        Intent pick = AppDriver.answer(activity, Activity.RESULT_OK, new Intent().setData(uri));
        // answer returns the request the page sent, which must be a content pick for any image
        // type.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        final CropOnlyPage page = (CropOnlyPage) activity.getStateManager().getTopState();
        // Polls until the page has loaded its material, which screen and the tests read.
        assertTrue(AppDriver.waitFor(() -> page.mMaterial != null));
        AppDriver.frame(activity);
        return page;
    }

    /** The screen point of an image point of the page's material. */
    private static float[] screen(CropOnlyPage page, float x, float y) {
        // Linear map from picture to screen through the material's on-screen rect. For example,
        // with a rect 320 wide for the 160-wide picture, x = 40 lands at left + 80.
        RectF r = page.mMaterial.getRect();
        return new float[] {r.left + x * r.width() / page.mMaterial.getImageWidth(),
                r.top + y * r.height() / page.mMaterial.getImageHeight()};
    }

    private static void touch(GarageActivity activity, int action, float[] p) {
        AppDriver.touch(activity, action, p[0], p[1]);
        AppDriver.frame(activity);
    }

    private static AlertDialog dialog(String title) {
        // Returns the first showing AlertDialog with this title, or null if there is none.
        // contentEquals compares the title whatever CharSequence type it has.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses a button of the bottom controls once it is shown. */
    private static void bottom(GarageActivity activity, int id) {
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(id) != null
                && activity.findViewById(id).getVisibility() == View.VISIBLE));
        activity.findViewById(id).performClick();
        AppDriver.frame(activity);
    }

    /** Menu save, then OK or cancel in the save dialog. */
    private static void save(GarageActivity activity, boolean ok) {
        shadowOf(activity).clickMenuItem(R.id.save);
        AppDriver.frame(activity);
        AlertDialog dialog = dialog(activity.getString(R.string.save_fusion_dialog_title));
        assertNotNull(dialog);
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.frame(activity);
    }

    private static Cursor materialRows(GarageActivity activity) {
        // Every row of the material table. The caller must close the cursor; count does so itself.
        return ((GalleryApp) activity.getApplication()).getContentDatabase().query(null, null, null, null);
    }

    private static int count(Cursor cursor) {
        try {
            // The finally block closes the cursor even when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The saved material: its row, its MediaStore row, its PNG. */
    private static Bitmap savedMaterial(GarageActivity activity) {
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        Cursor row = materialRows(activity);
        // There must be exactly one material row, numbered 1, and its THUMBNAIL column holds the
        // PNG's file path.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex(MaterialDatabaseHelper.Columns.MATERIAL_NUM)));
        String png = row.getString(row.getColumnIndex(MaterialDatabaseHelper.Columns.THUMBNAIL));
        row.close();
        // That path must match exactly one MediaStore image row on its DATA column.
        assertEquals(1, count(activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[] {png}, null)));
        // the flow ends on the welcome menu
        assertEquals(1, activity.getStateManager().getStateCount());
        assertTrue(AppDriver.latestDialog().isShowing());
        return BitmapFactory.decodeFile(png);
    }

    private static ListView list(View view) {
        // Depth-first search for the first ListView at or below view, returning null if there is
        // none. The instanceof test in the loop condition ends the loop at once for a view that is
        // not a group.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static boolean opaque(Bitmap b, int x, int y) {
        // Only full alpha counts, so blended edge pixels count as not opaque.
        return Color.alpha(b.getPixel(x, y)) == 255;
    }

    @Test
    public void lassoCutIsSavedAsMaterial() throws Exception {
        GarageActivity activity = AppDriver.start();
        CropOnlyPage page = openPicture(activity);
        // easy mode asks how to cut out: free
        shadowOf(dialog(activity.getString(R.string.select_crop_type_title))).clickOnItem(1);
        AppDriver.frame(activity);
        // a triangle with its right angle at (40, 40) of the picture
        touch(activity, MotionEvent.ACTION_DOWN, screen(page, 40, 40));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 120, 40));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 40, 160));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 40, 40));
        touch(activity, MotionEvent.ACTION_UP, screen(page, 40, 40));
        bottom(activity, R.id.photopage_bottom_control_crop);
        save(activity, true);

        Bitmap png = savedMaterial(activity);
        // The triangle's legs are 80 and 120 picture pixels, so the PNG is about 80x120, within 4
        // px.
        assertEquals(80, png.getWidth(), 4);
        assertEquals(120, png.getHeight(), 4);
        int count = 0;
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                if (Color.alpha(png.getPixel(x, y)) != 0) count++;
            }
        }
        // About half of that box, 4800 pixels within 400, is not transparent.
        assertEquals(80 * 120 / 2, count, 400);
        // the lassoed part of the picture, nothing outside the lasso
        assertEquals(BLUE, png.getPixel(5, 5));
        assertEquals(RED, png.getPixel(70, 3));
        assertFalse(opaque(png, png.getWidth() - 5, png.getHeight() - 5));
        // the flow has ended: the activity's null flow goes nowhere
        assertFalse(activity.getStateFlow().goNext());
    }

    @Test
    public void heartCutIsSavedAfterACanceledSave() throws Exception {
        GarageActivity activity = AppDriver.start();
        CropOnlyPage page = openPicture(activity);
        shadowOf(dialog(activity.getString(R.string.select_crop_type_title))).clickOnItem(1);
        AppDriver.frame(activity);
        // the shape menu: heart
        bottom(activity, R.id.photopage_bottom_control_shape);
        // list finds the ListView inside the popup's content view.
        ListView list = list(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
        int heart = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The heart entry is found by comparing each item's string form with the shape_heart
            // text.
            if (activity.getString(R.string.shape_heart).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                heart = i;
            }
        }
        list.performItemClick(null, heart, heart);
        AppDriver.frame(activity);
        // the heart's box is centered, 0.6 of the screen high and wide; its fix button is under it
        int w = AppDriver.root(activity).getWidth(), h = AppDriver.root(activity).getHeight();
        Bitmap fix = BitmapFactory.decodeResource(activity.getResources(),
                com.selrato.glview.R.drawable.filtershow_addpoint);
        // The fix button sits half its bitmap width left of the box's right edge at 0.8 w, and
        // half its bitmap height below the box's bottom edge at 0.8 h.
        float[] button = {0.8f * w - fix.getWidth() / 2f, 0.8f * h + fix.getHeight() / 2f};
        touch(activity, MotionEvent.ACTION_DOWN, button);
        touch(activity, MotionEvent.ACTION_UP, button);
        bottom(activity, R.id.photopage_bottom_control_crop);

        // cancel writes nothing and stays on the page
        save(activity, false);
        assertTrue(activity.getStateManager().getTopState() instanceof CropOnlyPage);
        // After the cancel there is no material row and no MediaStore image at all.
        assertEquals(0, count(materialRows(activity)));
        assertEquals(0, count(activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)));

        save(activity, true);
        Bitmap png = savedMaterial(activity);
        // 0.6 of the screen is 96x124 px of the picture
        assertEquals(96, png.getWidth(), 4);
        assertEquals(124, png.getHeight(), 4);
        int cx = png.getWidth() / 2, ch = png.getHeight();
        // The centre and a point near the tip lie inside the heart.
        assertTrue(opaque(png, cx, ch / 2));
        assertTrue(opaque(png, cx, ch * 9 / 10));
        // the cleft between the lobes and the corners beside the tip are left out
        assertFalse(opaque(png, cx, ch / 10));
        assertFalse(opaque(png, 3, ch - 4));
        assertFalse(opaque(png, png.getWidth() - 4, ch - 4));
        // Near the top, at 28% and 72% of the width, each lobe keeps its own half's colour, so the
        // lobes lie on either side of the picture's split at x = 80.
        assertEquals(BLUE, png.getPixel(png.getWidth() * 28 / 100, ch / 10));
        assertEquals(RED, png.getPixel(png.getWidth() * 72 / 100, ch / 10));
    }

    @Test
    public void deletedRegionAndBackWithoutSaving() throws Exception {
        GarageActivity activity = AppDriver.start();
        CropOnlyPage page = openPicture(activity);
        shadowOf(dialog(activity.getString(R.string.select_crop_type_title))).clickOnItem(1);
        AppDriver.frame(activity);
        // A square lasso from (20, 20) to (60, 60) of the picture.
        touch(activity, MotionEvent.ACTION_DOWN, screen(page, 20, 20));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 60, 20));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 60, 60));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 20, 60));
        touch(activity, MotionEvent.ACTION_MOVE, screen(page, 20, 20));
        touch(activity, MotionEvent.ACTION_UP, screen(page, 20, 20));
        bottom(activity, R.id.photopage_bottom_control_delete);
        Bitmap left = page.mMaterial.getBitmap();
        // After delete, (40, 40) inside the square is no longer opaque, while points outside it
        // keep their colours.
        assertFalse(opaque(left, 40, 40));
        assertEquals(BLUE, left.getPixel(10, 100));
        assertEquals(RED, left.getPixel(120, 40));

        // back shows how to cut out again; back there asks to leave without saving
        activity.onBackPressed();
        AppDriver.frame(activity);
        AlertDialog type = dialog(activity.getString(R.string.select_crop_type_title));
        // The back key goes down and up on the crop type dialog itself, not on the activity.
        type.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        type.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.frame(activity);
        // Confirms leaving without saving, after which the welcome page must be on top.
        dialog(activity.getString(R.string.confirm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        // Nothing was written to the material table.
        assertEquals(0, count(materialRows(activity)));
    }
}

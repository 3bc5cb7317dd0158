/*
 * Robolectric tests that drive the fusion page through the real activity. newFusion starts the app
 * with AppDriver, picks new fusion in the welcome dialog and answers the background picker
 * (request 2) with a generated picture. Tests then add materials through the gallery picker
 * (request 4), send synthetic touches, clicks, menu items and dialog choices, and check the view,
 * the drawer, the database and the saved bitmap. The activity and page fields are shared by every
 * helper, and each helper runs pending main-looper work before the test asserts.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.state.ActivityState;
import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.MaterialDataAdapter;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fusion page from the welcome menu's "new fusion": background, materials added from the
 * gallery, touches, bottom controls, the drawer, change base, save and discard. The view is 320x414;
 * a 640x828 background is shown at half size, so the saved picture doubles what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionPageTest {
    /**
     * assertColor allows each channel to differ by less than 16, so these colours still match in
     * saved or re-encoded pictures.
     */
    private static final int BLUE = Color.BLUE, RED = Color.RED, GREEN = Color.GREEN;
    /**
     * Set by newFusion, or by AppDriver.start in the test that skips it.
     */
    private GarageActivity activity;
    /**
     * Reassigned whenever a test pushes a new FusionPage, so helpers always act on the page on
     * top.
     */
    private FusionPage page;

    // ---- job 1 ----

    @Test
    public void newFusionAsksForBackgroundFirstAndCancelLeaves() throws Exception {
        // At 640x828 the background is exactly twice the 320x414 view, so it is shown at half
        // size.
        newFusion(picture("bg", 640, 828, BLUE));
        assertTrue(page.fusionView.hasBaseImage());
        assertEquals(640, page.fusionView.getImageWidth());
        assertEquals(828, page.fusionView.getImageHeight());
        assertSame(page.fusionView, AppDriver.root(activity).getContentPane());

        // a new fusion whose background is not chosen leaves
        activity.onBackPressed();
        // The back press opens a confirm dialog, and its positive button returns to the welcome
        // menu.
        ok(R.string.confirm);
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
        AppDriver.click(AppDriver.latestDialog(), R.id.button_fusion);
        assertTrue(activity.getStateManager().getTopState() instanceof FusionPage);
        // The cancelled picker delivers no intent, and the page with no background pops itself.
        answer(2, Activity.RESULT_CANCELED, null);
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
    }

    // ---- job 2 ----

    @Test
    public void addOffersAlbumAndGalleryAndShowsThePicture() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        // The 40x20 picture has a 2:1 aspect, so fitting it into a 160x207 half view makes it 160
        // wide and 80 high.
        MaterialView m = addFromGallery(picture("red", 40, 20, RED));
        assertEquals(1, page.fusionView.getMaterialCount());
        assertEquals(RED, m.getBitmap().getPixel(20, 10));
        // fitted into half the view, at its centre, and selected
        assertEquals(160f, m.getRect().width(), 0.5f);
        // 160,207 is the centre of the 320x414 view.
        assertEquals(160f, m.getRect().centerX(), 0.5f);
        assertEquals(207f, m.getRect().centerY(), 0.5f);
        assertTrue(page.fusionView.selectedMaterial());
        // the drawer's selected row keeps its material when a row goes in before it
        MaterialDataAdapter rows = (MaterialDataAdapter) page.fusionView.getMaterialAdapter();
        // Row 0 is selected before the insert shifts it to position 1.
        rows.toggleSelect(0);
        GLView other = new GLView();
        rows.insert(other, 0);
        assertSame(m, rows.getSelectedItems().get(0));
        // The extra view is removed so the page again holds only m.
        rows.remove(other);

        // the album: MaterialAlbumPage for result 8
        click(R.id.fusion_bottom_control_add);
        // Item 0 of the load-from dialog is the album; the gallery is item 1, as used by
        // addFromGallery.
        choose(R.string.title_select_where_to_load_from, 0);
        AppDriver.frame(activity);
        assertTrue(activity.getStateManager().getTopState() instanceof MaterialAlbumPage);
    }

    // ---- job 3 ----

    @Test
    public void touchesSelectMoveScaleAndRotate() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        MaterialView m = addFromGallery(picture("red", 40, 20, RED));
        // a tap beside it unselects, a touch on it selects
        drag(10, 10, 10, 10);
        assertFalse(page.fusionView.selectedMaterial());
        // Pressing on the centre and moving to 100,127 shifts the material by -60,-80.
        drag(160, 207, 100, 127);
        assertTrue(page.fusionView.selectedMaterial());
        assertEquals(100f, m.getRect().centerX(), 0.5f);
        assertEquals(127f, m.getRect().centerY(), 0.5f);
        // two fingers 100 px apart closing to 50 halve it
        pinch(100, 127, 100, 50);
        assertEquals(80f, m.getRect().width(), 0.5f);
        assertEquals(100f, m.getRect().centerX(), 0.5f);
        // the rotate handle below its corner turns it round its centre
        float cx = m.getRect().centerX(), cy = m.getRect().centerY();
        float hx = m.getButtonRect().centerX(), hy = m.getButtonRect().centerY();
        // The handle's offset (dx, dy) from the centre is turned a quarter turn to (-dy, dx). The
        // target keeps the same distance from the centre, so only the angle changes.
        drag(hx, hy, cx - (hy - cy), cy + (hx - cx));
        float angle = m.getMaterialInfo().parameter.get(1);
        // Parameter 1 holds the angle in radians, and only its magnitude is checked.
        assertEquals(Math.PI / 2, Math.abs(angle), 0.01);
        // Parameter 0 of 2 matches 80 px shown for 40 px of bitmap.
        assertEquals(2f, m.getMaterialInfo().parameter.get(0), 0.01f);
    }

    // ---- job 4 ----

    @Test
    public void bottomControlsFollowTheModeAndCopyDeleteTheSelection() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        // assertShown checks all six controls, so with no material everything except add and draw
        // must be hidden.
        assertShown(R.id.fusion_bottom_control_add, R.id.fusion_bottom_control_draw);
        addFromGallery(picture("red", 40, 20, RED));
        assertShown(R.id.fusion_bottom_control_add, R.id.fusion_bottom_control_draw,
                R.id.fusion_bottom_control_edit, R.id.fusion_bottom_control_crop);
        // Tapping away from the material drops its selection, and edit and crop go again.
        drag(10, 10, 10, 10);
        assertShown(R.id.fusion_bottom_control_add, R.id.fusion_bottom_control_draw);

        // easy mode: copy and delete
        activity.onBackPressed();
        ok(R.string.confirm);
        // The preference is written after the first page has left and before the next one starts.
        MultiPreferences.getSharedPreference(activity).edit().putBoolean("enable_easy_mode", true).commit();
        AppDriver.click(AppDriver.latestDialog(), R.id.button_fusion);
        // A fresh FusionPage is on top, so the field is updated before answer and the waits use
        // it.
        page = (FusionPage) activity.getStateManager().getTopState();
        answer(2, Activity.RESULT_OK, picture("bg2", 640, 828, BLUE));
        assertTrue(AppDriver.waitFor(() -> page.fusionView.hasBaseImage()));
        MaterialView m = addFromGallery(picture("red", 40, 20, RED));
        // In easy mode, copy and delete take the place of edit and crop for a selection.
        assertShown(R.id.fusion_bottom_control_add, R.id.fusion_bottom_control_draw,
                R.id.fusion_bottom_control_copy, R.id.fusion_bottom_control_delete);
        click(R.id.fusion_bottom_control_copy);
        // The copy is appended at index 1 and is a separate view drawn from the same red picture.
        assertEquals(2, page.fusionView.getMaterialCount());
        MaterialView copy = page.fusionView.getMaterial(1);
        assertTrue(copy != m && copy.getBitmap().getPixel(5, 5) == RED);
        click(R.id.fusion_bottom_control_delete);
        ok(R.string.delete);
        assertEquals(1, page.fusionView.getMaterialCount());
        // After the confirmed delete, m alone remains at index 0, so the copy was removed.
        assertSame(m, page.fusionView.getMaterial(0));
    }

    // ---- job 5 ----

    @Test
    public void longPressOnADrawerRowOffersCopyBackgroundDeleteCenter() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        MaterialView m = addFromGallery(picture("red", 40, 20, RED));
        // The material is moved off centre to 60,100 so that the move to centre can be seen.
        drag(160, 207, 60, 100);
        // the row's picture: move to centre
        row(0).findViewById(R.id.materialImage).performLongClick();
        // Item 3 of the row picture's select dialog moves the material back to the view centre.
        choose(R.string.select, 3);
        assertEquals(160f, m.getRect().centerX(), 0.5f);
        assertEquals(207f, m.getRect().centerY(), 0.5f);
        // the row: copy, then delete the copy
        row(0).performLongClick();
        // The copy goes into row 0, because rows list the newest material first. Deleting row 0
        // with item 2 then leaves m.
        choose(R.string.select, 0);
        assertEquals(2, page.fusionView.getMaterialCount());
        row(0).performLongClick();
        choose(R.string.select, 2);
        assertEquals(1, page.fusionView.getMaterialCount());
        assertSame(m, page.fusionView.getMaterial(0));
        // set as background: the material's picture becomes the background
        row(0).performLongClick();
        choose(R.string.select, 1);
        // Item 1 loads the 40x20 picture as the background; the page loads it asynchronously, so
        // the test waits for the width.
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getImageWidth() == 40));
        // The material that became the background is no longer a material.
        assertEquals(0, page.fusionView.getMaterialCount());
    }

    // ---- job 6 ----

    @Test
    public void layersOpenFromTheActionBarAndHideMaterialsAndBackgroundInTheSavedPicture() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        MaterialView red = addFromGallery(picture("red", 40, 20, RED));
        // Red is left centred at 100,127; green, fitted to 160x160, goes to 250,330 below.
        drag(160, 207, 100, 127);
        MaterialView green = addFromGallery(picture("green", 40, 40, GREEN));
        drag(160, 207, 250, 330);
        // The count is taken before row() first opens the drawer, so the tutorial dialog shown
        // then sits at this index.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Each row's tag is its material, and the latest-added material comes first.
        assertSame(green, row(0).getTag());
        assertSame(red, row(1).getTag());
        assertTrue(activity.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        String step = android.text.Html.fromHtml(activity.getString(R.string.tutorial_step_navigation_drawer))
                .toString().substring(0, 20);
        assertTrue(AppDriver.shows(ShadowDialog.getShownDialogs().get(dialogs).getWindow().getDecorView(), step));

        CheckBox redSwitch = (CheckBox) row(1).findViewById(R.id.onoff);
        // Each row's onoff box hides or shows its own material.
        redSwitch.performClick();
        assertFalse(red.isVisible());
        assertTrue(green.isVisible());
        // The drawer footer, found by DRAWER_FOOTER_TAG, is the background switch.
        CheckBox background = (CheckBox) list().findViewWithTag(FusionPage.DRAWER_FOOTER_TAG);
        assertTrue(background.isChecked());
        background.performClick();
        assertFalse(page.fusionView.isBaseImageVisible());
        assertFalse(background.isChecked());
        // the editor, opened and left with the background hidden, leaves the page shown
        click(R.id.fusion_bottom_control_edit);
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.filtersPanel).isShown()));
        activity.onBackPressed();
        assertTrue(AppDriver.waitFor(() -> !page.fusionView.isInEditMode()));
        assertEquals(GLView.VISIBLE, page.fusionView.getVisibility());
        assertFalse(page.fusionView.isBaseImageVisible());
        // a row's item click selects its material, which moves on top
        list().performItemClick(row(1), 1, 1);
        assertSame(red, page.fusionView.getMaterial(1));

        // saved: green alone, on nothing
        shadowOf(activity).clickMenuItem(R.id.save);
        Bitmap saved = AppDriver.saved(activity);
        // Green's screen centre 250,330 doubles to 500,660 in the saved picture.
        assertColor(GREEN, saved.getPixel(500, 660));
        // Red's centre 100,127 doubles to 200,254; red is hidden, so the pixel is transparent
        // there.
        assertEquals(0, Color.alpha(saved.getPixel(200, 254)));
        // With the background hidden, areas with no material are fully transparent.
        assertEquals(0, Color.alpha(saved.getPixel(30, 30)));
    }

    // ---- job 7 ----

    @Test
    public void changeBaseTakesANewBackgroundUnderTheSameMaterials() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        MaterialView m = addFromGallery(picture("red", 40, 20, RED));
        shadowOf(activity).clickMenuItem(R.id.changeBase);
        // Item 0 of the load_background dialog opens the picker with request 2; item 1 is the
        // camera.
        choose(R.string.load_background, 0);
        answer(2, Activity.RESULT_OK, picture("bg2", 300, 200, GREEN));
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getImageWidth() == 300));
        assertEquals(200, page.fusionView.getImageHeight());
        assertEquals(1, page.fusionView.getMaterialCount());
        assertSame(m, page.fusionView.getMaterial(0));
        // Changing base keeps the same page rather than pushing another.
        assertTrue(activity.getStateManager().getTopState() == page);
        // the picker left without a choice keeps the background and loads nothing
        shadowOf(activity).clickMenuItem(R.id.changeBase);
        choose(R.string.load_background, 0);
        answer(2, Activity.RESULT_CANCELED, null);
        AppDriver.frame(activity);
        assertEquals(300, page.fusionView.getImageWidth());
        // After the cancelled pick, the load dialog is no longer showing.
        assertFalse(AppDriver.latestDialog().isShowing());

        // by camera: the background is hidden and no action mode is offered
        shadowOf(activity).clickMenuItem(R.id.changeBase);
        choose(R.string.load_background, 1);
        assertTrue(page.fusionView.isInCameraMode());
        // In camera mode only add is left among the bottom controls.
        assertShown(R.id.fusion_bottom_control_add);

        // a picture no region decoder reads (a GIF) is the background saved
        shadowOf(activity).clickMenuItem(R.id.changeBase);
        choose(R.string.load_background, 0);
        File gif = new File(picture("bg3", 200, 100, Color.YELLOW).getPath());
        File renamed = new File(gif.getParent(), "bg3.gif");
        // renameTo keeps the contents and changes only the name to end in .gif; the assert stops
        // the test if the rename fails.
        assertTrue(gif.renameTo(renamed));
        answer(2, Activity.RESULT_OK, Uri.fromFile(renamed));
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getImageWidth() == 200));
        shadowOf(activity).clickMenuItem(R.id.save);
        // The saved picture's corner is the yellow background.
        assertColor(Color.YELLOW, AppDriver.saved(activity).getPixel(5, 5));
    }

    // ---- job 8 ----

    @Test
    public void saveWritesTheFusedPictureItsInfoAndRows() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        MaterialView red = addFromGallery(picture("red", 40, 20, RED));
        drag(160, 207, 100, 127);
        // Red is now 80x40 on screen, centred at 100,127.
        pinch(100, 127, 100, 50);
        MaterialView green = addFromGallery(picture("green", 40, 40, GREEN));
        // Green, at 160x160 on screen, is centred at 220,287.
        drag(160, 207, 220, 287);
        CheckBox greenSwitch = (CheckBox) row(0).findViewById(R.id.onoff);
        greenSwitch.performClick();
        // Switching green off and on leaves it visible, so both materials are saved with
        // visibility 0.
        greenSwitch.performClick();
        // The on-screen placements are captured now to compare with what is read back from the
        // info file.
        ArrayList<FusionInfo.MaterialInfo> placed = page.fusionView.getFusionInformation();

        shadowOf(activity).clickMenuItem(R.id.save);
        ok(R.string.save_fusion_dialog_title);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        // result() reads, by reflection, the result the page set before it left.
        Intent result = result(page, Activity.RESULT_OK);

        // the picture, at the background's size: red at twice its on-screen offset and size, green likewise
        Bitmap saved = BitmapFactory.decodeFile(mediaPath(result.getData()));
        assertEquals(640, saved.getWidth());
        assertEquals(828, saved.getHeight());
        // This corner lies outside both materials, so it shows the background.
        assertColor(BLUE, saved.getPixel(30, 30));
        // Red's screen rect is 60..140 by 107..147, which doubles to 120..280 by 214..294; 200,254
        // is its centre.
        assertColor(RED, saved.getPixel(200, 254));
        assertColor(RED, saved.getPixel(125, 218));
        // y 205 lies just above red's doubled top edge at 214.
        assertColor(BLUE, saved.getPixel(200, 205));
        // Green's screen rect is 140..300 by 207..367, which doubles to 280..600 by 414..734;
        // 440,574 is its centre.
        assertColor(GREEN, saved.getPixel(440, 574));
        assertColor(GREEN, saved.getPixel(290, 420));
        // y 400 lies just above green's doubled top edge at 414.
        assertColor(BLUE, saved.getPixel(440, 400));

        // the info file and its row; read back it gives the same materials and placements
        Cursor c = new MaterialDatabaseHelper(activity).getReadableDatabase().query(
                MaterialDatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // MATERIAL_NUM records the two materials of this fusion.
        assertEquals(2, c.getInt(c.getColumnIndex(MaterialDatabaseHelper.Columns.MATERIAL_NUM)));
        File info = new File(c.getString(c.getColumnIndex(MaterialDatabaseHelper.Columns.DATA)));
        c.close();
        FusionInfo read = FusionInformation.loadFusionInformation(activity, info);
        assertEquals(2, read.getMaterialInfo().size());
        // The info file lists materials in the order they were added, red first, unlike the
        // drawer.
        int[] colors = {RED, GREEN};
        for (int i = 0; i < 2; i++) {
            FusionInfo.MaterialInfo r = read.getMaterialInfo().get(i);
            for (int k = 0; k < 4; k++) {
                // All four placement parameters must survive the write and the read within 1e-4.
                assertEquals(placed.get(i).parameter.get(k), r.parameter.get(k), 1e-4f);
            }
            assertEquals(0, r.visibility);
            // Each material's picture is written to its own file, which still shows its colour.
            assertEquals(colors[i], BitmapFactory.decodeFile(r.filename).getPixel(5, 5));
        }
    }

    // ---- job 9 ----

    @Test
    public void backWithChangesAsksToDiscard() throws Exception {
        newFusion(picture("bg", 640, 828, BLUE));
        addFromGallery(picture("red", 40, 20, RED));
        activity.onBackPressed();
        // The negative button of the discard confirm keeps the page open.
        dialog(R.string.confirm).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertSame(page, activity.getStateManager().getTopState());
        // cancel in the menu asks the same; yes leaves without saving
        shadowOf(activity).clickMenuItem(R.id.cancel);
        ok(R.string.confirm);
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // No picture reached the media store, so nothing was saved.
        assertEquals(0, c.getCount());
        c.close();
    }

    // ---- job 10 ----

    @Test
    public void savedFusionReopensWithItsBackgroundAndSavesTheSamePicture() throws Exception {
        // An 800x500 background differs in aspect from the 320x414 view.
        newFusion(picture("bg", 800, 500, BLUE));
        addFromGallery(picture("red", 40, 20, RED));
        drag(160, 207, 100, 127);
        addFromGallery(picture("green", 40, 40, GREEN));
        drag(160, 207, 220, 287);
        shadowOf(activity).clickMenuItem(R.id.save);
        // The first saved picture is kept to compare with the second save after reopening.
        Bitmap first = AppDriver.saved(activity);

        // material list, the fusion, edit
        AppDriver.click(AppDriver.latestDialog(), R.id.button_material_list);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof MaterialAlbumPage
                && ((MaterialAlbumPage) activity.getStateManager().getTopState()).getItems().size() > 0));
        AppDriver.frame(activity);
        AppDriver.touch(activity, MotionEvent.ACTION_DOWN, 5, 5);
        // A tap near the album's top-left corner opens the item there.
        AppDriver.touch(activity, MotionEvent.ACTION_UP, 5, 5);
        // the viewer shows its Edit button once its item has loaded
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.materialpage_bottom_control_edit).isShown()));
        AppDriver.frame(activity);
        activity.findViewById(R.id.materialpage_bottom_control_edit).performClick();
        AppDriver.frame(activity);
        // Edit pushes a new FusionPage, which reloads the saved fusion.
        page = (FusionPage) activity.getStateManager().getTopState();
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getMaterialCount() == 2));
        assertEquals(800, page.fusionView.getImageWidth());
        assertEquals(500, page.fusionView.getImageHeight());

        shadowOf(activity).clickMenuItem(R.id.save);
        ok(R.string.save_fusion_dialog_title);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() != page));
        // back in the viewer
        assertTrue(activity.getStateManager().getTopState() instanceof RemoteMaterialPage);
        // sameAs compares the two saved bitmaps pixel by pixel.
        assertTrue(first.sameAs(AppDriver.lastSaved(activity)));
    }

    // ---- job 11 ----

    @Test
    public void editOfAMaterialNoLongerThereLeaves() {
        activity = AppDriver.start();
        // the tutorial skipped: a page with nothing to show leaves
        activity.getTutorial().setEnabled(false);
        Bundle args = new Bundle();
        // No fusion is saved in this test before the page is started with that path.
        args.putString(FusionPage.KEY_EDIT_MODE_MATERIAL_PATH, LocalMaterial.getPathFromId(1).toString());
        activity.getStateManager().startState(FusionPage.class, args);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
    }

    // ---- driving ----

    private static Uri picture(String name, int w, int h, int color) throws Exception {
        // AppDriver.picture makes a w by h picture filled with one colour and returns its URI.
        return AppDriver.picture(name, w, h, c -> c.drawColor(color));
    }

    /** Welcome menu, new fusion; the background asked for first is answered with the picture. */
    private void newFusion(Uri background) throws Exception {
        activity = AppDriver.start();
        AppDriver.click(AppDriver.latestDialog(), R.id.button_fusion);
        page = (FusionPage) activity.getStateManager().getTopState();
        answer(2, Activity.RESULT_OK, background);
        // The background is decoded off the test thread, so the test polls until it arrives.
        assertTrue(AppDriver.waitFor(() -> page.fusionView.hasBaseImage()));
        // One frame is drawn so that later touches meet a laid-out view.
        AppDriver.frame(activity);
    }

    private void answer(int requestCode, int resultCode, Uri data) {
        // Only the latest started-for-result intent is inspected: it must carry the expected
        // request code and be a GET_CONTENT pick.
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // Null data delivers no intent at all, as a cancelled picker would.
        AppDriver.answer(activity, resultCode, data == null ? null : new Intent().setData(data));
    }

    /** Bottom control add, from the gallery; returns the new material once shown. */
    private MaterialView addFromGallery(Uri picture) throws Exception {
        // The count before adding is the index at which the new material is expected.
        int count = page.fusionView.getMaterialCount();
        click(R.id.fusion_bottom_control_add);
        choose(R.string.title_select_where_to_load_from, 1);
        // Gallery picks use request code 4, unlike request 2 for backgrounds.
        answer(4, Activity.RESULT_OK, picture);
        assertTrue(AppDriver.waitFor(() -> page.fusionView.getMaterialCount() == count + 1));
        AppDriver.frame(activity);
        return page.fusionView.getMaterial(count);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle runs the main-looper work the click posted.
        AppDriver.idle();
    }

    /** The showing dialog of that title (tutorial steps may show over it). */
    private AlertDialog dialog(int titleRes) {
        String title = activity.getString(titleRes);
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // The search goes newest first and skips dismissed dialogs, so a tutorial dialog shown
        // later does not hide the wanted one. If no dialog matches, an AssertionError is thrown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    private void choose(int titleRes, int which) {
        // clickOnItem picks the list item at that index, counted from 0.
        shadowOf(dialog(titleRes)).clickOnItem(which);
        AppDriver.idle();
    }

    private void ok(int titleRes) {
        dialog(titleRes).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private void assertShown(int... ids) {
        int[] all = {R.id.fusion_bottom_control_copy, R.id.fusion_bottom_control_delete, R.id.fusion_bottom_control_edit,
                R.id.fusion_bottom_control_crop, R.id.fusion_bottom_control_draw, R.id.fusion_bottom_control_add};
        for (int id : all) {
            boolean expected = false;
            // A control is expected to be shown exactly when its id is among those passed.
            for (int shown : ids) expected |= shown == id;
            // The failure message uses the resource entry name, so it says which control was
            // wrong.
            assertEquals(activity.getResources().getResourceEntryName(id), expected, activity.findViewById(id).isShown());
        }
    }

    /** One finger down at (x0, y0), moved to (x1, y1) and lifted. */
    private void drag(float x0, float y0, float x1, float y1) {
        touches(MotionEvent.ACTION_DOWN, x0, y0);
        touches(MotionEvent.ACTION_MOVE, x1, y1);
        // With equal start and end points this is a plain tap.
        touches(MotionEvent.ACTION_UP, x1, y1);
        AppDriver.frame(activity);
    }

    /** Two fingers across (cx, cy), from the distance apart to the other. */
    private void pinch(float cx, float cy, float from, float to) {
        touches(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        // Pointer index 1 is encoded in the action bits, so the second finger goes down while the
        // first stays at cx - from/2.
        touches(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - from / 2, cy, cx + from / 2, cy);
        // For pinch(100, 127, 100, 50) the fingers go from x 50 and 150 to x 75 and 125.
        touches(MotionEvent.ACTION_MOVE, cx - to / 2, cy, cx + to / 2, cy);
        // The second finger lifts first, then the first one lifts alone.
        touches(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - to / 2, cy, cx + to / 2, cy);
        touches(MotionEvent.ACTION_UP, cx - to / 2, cy);
        AppDriver.frame(activity);
    }

    private void touches(int action, float... xy) {
        // Coordinates come in x,y pairs; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0..n-1 and match the pointer indexes used in the action bits.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now; meta state, buttons, device, edges, source
        // and flags are 0, and the precision is 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        AppDriver.root(activity).dispatchTouchEvent(event);
        // The event is recycled only after dispatch has returned.
        event.recycle();
        AppDriver.idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /** The drawer's row, opened from the action bar and laid out. */
    private View row(int position) {
        AppDriver.menu(activity, R.id.image_list);
        // 500 ms of looper time lets the drawer open and lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = list();
        // getChildAt counts only visible children, so the first visible position is subtracted; a
        // row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void assertColor(int expected, int actual) {
        // Alpha is ignored; the message prints both colours in hex.
        assertTrue(String.format("%08x is not %08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    private String mediaPath(Uri uri) {
        // The content URI is resolved to a file path through the media store's DATA column.
        Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        String path = c.getString(0);
        c.close();
        return path;
    }

    /** The result the page handed to the welcome menu. */
    private static Intent result(ActivityState state, int expectedCode) throws Exception {
        // The private mResult of ActivityState holds the code and data the page set before
        // finishing.
        Field f = ActivityState.class.getDeclaredField("mResult");
        f.setAccessible(true);
        Object entry = f.get(state);
        Field code = entry.getClass().getDeclaredField("resultCode");
        Field data = entry.getClass().getDeclaredField("resultData");
        code.setAccessible(true);
        data.setAccessible(true);
        // A wrong code fails here before the data is returned; any field name that does not exist
        // throws NoSuchFieldException.
        assertEquals(expectedCode, code.getInt(entry));
        return (Intent) data.get(entry);
    }
}

/*
 * Drives the material album through AppDriver in Robolectric. setUp saves two single-material
 * pictures, then one fusion whose info points at their files. Each test then opens the album from
 * the welcome dialog and checks the titles, the garage filters, the viewer, editing and picking a
 * material. Pictures are saved with ImageSaveRequest and rows with MaterialSaveRequest, both run
 * directly with a JobContext that is never cancelled. Most helpers read the top ActivityState from
 * the activity's state manager, so they expect a MaterialAlbumPage on top when they run.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selrato.common.task.ThreadPool;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.state.ActivityState;
import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalMediaItem;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.io.ImageSaveRequest;
import com.selrato.tenmate.fusionpictures.data.io.MaterialSaveRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The material album from the welcome menu: two cut materials and one fusion saved as FusionImage
 * saves them (ImageSaveRequest, then MaterialSaveRequest with the fusion's info).
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialAlbumTest {
    /**
     * Placement parameters of a material, four floats each. The edit test expects them back
     * unchanged and in saving order: A's AT_LEFT first, then B's AT_RIGHT.
     */
    private static final Float[] AT_LEFT = {1f, 0f, -0.25f, 0f};
    private static final Float[] AT_RIGHT = {0.5f, 0f, 0.25f, 0.1f};
    private GarageActivity mActivity;
    /**
     * Row id and file path of the saved fusion, set in setUp. Tests use the id to mark the row as
     * a Drive upload and the path to reach the fusion's stored material information.
     */
    private long mFusionId;
    private String mFusionFile;

    @Before
    public void setUp() throws Exception {
        // a Google account type on the device enables sharing (the Drive filters)
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        // The activity has to exist before any save, because save and image reach the content
        // database through its application.
        mActivity = AppDriver.start();
        Bitmap red = solid(Color.RED, 40, 40), green = solid(Color.GREEN, 30, 60);
        // Both materials are saved without a background, and each info carries its own bitmap
        // rather than a file path.
        LocalMediaItem a = save("Material A", null, red, new MaterialInfo[] {info(red, AT_LEFT)});
        LocalMediaItem b = save("Material B", null, green, new MaterialInfo[] {info(green, AT_LEFT)});
        MediaItem bg = image(solid(Color.BLUE, 200, 100));
        // The fusion refers to A and B by their saved file paths, placed at AT_LEFT and AT_RIGHT.
        // It is saved last and heads the list, Fusion F, Material B, Material A, that the album
        // tests expect.
        LocalMediaItem f = save("Fusion F", bg, solid(Color.MAGENTA, 200, 100),
                new MaterialInfo[] {info(a.filePath, AT_LEFT), info(b.filePath, AT_RIGHT)});
        mFusionId = f.id;
        mFusionFile = f.filePath;
    }

    @Test
    public void albumListsNewestFirstWithHelp() {
        openAlbum();
        assertShows("Fusion F", "Material B", "Material A");
        shadowOf(mActivity).clickMenuItem(R.id.help);
        // The help dialog's text is gathered from every TextView under its decor view, so the
        // phrase may sit in any one of them.
        assertTrue(text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("Your saved materials"));
    }

    @Test
    public void garageFilterSwitchesAlbum() {
        // the rows after the first, by id, still to be read
        Cursor c = app().getContentDatabase().query(new String[] {"title"}, null, null, "_id", 1, 2);
        // the fusion was uploaded privately, as SaveFusions records a Drive upload
        app().getContentDatabase().updateGoogleDriveProperties(mFusionId, (short) 1, "drive-f", "me@example.com");
        // The cursor was opened before the Drive update. The && chain stops at the first failing
        // check, so this one assertTrue covers the row count, the move to the first row and its
        // title.
        assertTrue(c.getCount() == 2 && c.moveToFirst() && c.getString(0).equals("Material B"));
        c.close();
        openAlbum();
        assertShows("Fusion F", "Material B", "Material A");
        // filter(1) returns the entries the garage dialog offered and picks the second. The order
        // of all five names is part of the check.
        assertEquals(Arrays.asList("All materials", "On this device", "Private on Google Drive",
                "Public on Google Drive", "New materials"), filter(1));
        // Index 1 keeps A and B, index 2 only the fusion marked private on Drive, and index 3
        // nothing, since no row was made public. Index 0 brings all three back.
        assertShows("Material B", "Material A");
        filter(2);
        assertShows("Fusion F");
        filter(3);
        assertShows();
        filter(0);
        assertShows("Fusion F", "Material B", "Material A");
    }

    private void assertShows(String... titles) {
        // Waiting first lets the album's list settle. The result of waitFor is not checked, so the
        // assertEquals that follows is what reports both lists when they still differ.
        AppDriver.waitFor(() -> titles().equals(Arrays.asList(titles)));
        assertEquals(Arrays.asList(titles), titles());
    }

    @Test
    public void viewerSwipesShowsDetailsAndGoesBack() {
        openAlbum();
        tapFirst();
        assertEquals("Fusion F", mActivity.getSupportActionBar().getTitle());
        // The swipe runs from 80% to 10% of the root width at half its height; a 600-wide root
        // gives 480 to 60. It moves the viewer from Fusion F to the next item, Material B.
        int w = AppDriver.root(mActivity).getWidth(), h = AppDriver.root(mActivity).getHeight();
        AppDriver.touch(mActivity, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2);
        AppDriver.touch(mActivity, MotionEvent.ACTION_MOVE, w * 0.1f, h / 2);
        AppDriver.touch(mActivity, MotionEvent.ACTION_UP, w * 0.1f, h / 2);
        AppDriver.frame(mActivity);
        assertEquals("Material B", mActivity.getSupportActionBar().getTitle());
        android.view.View details = mActivity.findViewById(R.id.materialpage_bottom_control_detail);
        // The details start out visible, and the show-detail button hides them.
        assertEquals(android.view.View.VISIBLE, details.getVisibility());
        mActivity.findViewById(R.id.materialpage_bottom_control_show_detail).performClick();
        assertEquals(android.view.View.GONE, details.getVisibility());
        // Two backs are needed. The first returns to the album; the second reaches the welcome
        // page, whose dialog with the material list button shows again.
        mActivity.onBackPressed();
        AppDriver.frame(mActivity);
        assertTrue(top() instanceof MaterialAlbumPage);
        mActivity.onBackPressed();
        AppDriver.frame(mActivity);
        assertTrue(top() instanceof WelcomePage);
        assertTrue(AppDriver.latestDialog().isShowing());
        assertNotNull(AppDriver.latestDialog().findViewById(R.id.button_material_list));
    }

    @Test
    public void editReopensFusionWithItsMaterials() {
        openAlbum();
        tapFirst();
        mActivity.findViewById(R.id.materialpage_bottom_control_edit).performClick();
        AppDriver.frame(mActivity);
        assertTrue(top() instanceof FusionPage);
        FusionPage page = (FusionPage) top();
        // The materials load after the page opens, so the count is awaited before the info is
        // read.
        AppDriver.waitFor(() -> page.fusionView.getMaterialCount() == 2);
        AppDriver.frame(mActivity);
        ArrayList<FusionInfo.MaterialInfo> infos = page.fusionView.getFusionInformation();
        assertEquals(2, infos.size());
        assertEquals(Arrays.asList(AT_LEFT), infos.get(0).parameter);
        assertEquals(Arrays.asList(AT_RIGHT), infos.get(1).parameter);
    }

    @Test
    public void editReportsAMaterialWhosePictureIsBroken() throws Exception {
        // the fusion's second material no longer holds a picture
        String material = FusionInformation.loadFusionInformation(mActivity, new java.io.File(mFusionFile))
                .getMaterialInfo().get(1).filename;
        // Three bytes overwrite the file, so the path stays in place but no longer decodes as an
        // image.
        java.nio.file.Files.write(new java.io.File(material).toPath(), new byte[] {1, 2, 3});
        openAlbum();
        tapFirst();
        mActivity.findViewById(R.id.materialpage_bottom_control_edit).performClick();
        AppDriver.frame(mActivity);
        // The edit still opens the fusion page. The header reports the load failure, and only the
        // one readable material is placed.
        assertTrue(AppDriver.waitFor(() -> AppDriver.shows(mActivity.findViewById(R.id.header),
                mActivity.getString(R.string.fail_to_load_image))));
        assertEquals(1, ((FusionPage) top()).fusionView.getMaterialCount());
    }

    @Test
    public void chosenMaterialGoesBackToFusionPage() throws Exception {
        // The fusion is marked private on Drive so that filter index 2 lists it later in this
        // test.
        app().getContentDatabase().updateGoogleDriveProperties(mFusionId, (short) 1, "drive-f", "me@example.com");
        AppDriver.click(AppDriver.latestDialog(), R.id.button_fusion);
        AppDriver.frame(mActivity);
        android.net.Uri bg = AppDriver.picture("bg", 200, 100, c -> c.drawColor(Color.BLUE));
        // The fusion page asks for a background; the answer is a generated 200 by 100 blue
        // picture.
        AppDriver.answer(mActivity, android.app.Activity.RESULT_OK, new android.content.Intent().setData(bg));
        AppDriver.frame(mActivity);
        mActivity.findViewById(R.id.fusion_bottom_control_add).performClick();
        AppDriver.idle();
        // The add control opens a choice dialog. Its first item leads to the material album, which
        // is awaited until all three titles are listed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppDriver.waitFor(() -> top() instanceof MaterialAlbumPage && titles().size() == 3));
        AppDriver.frame(mActivity);
        // only the sets saved from this device, whose items the fusion page takes; each one shows
        assertEquals(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD,
                mActivity.getSupportActionBar().getNavigationMode());
        // Unlike the album opened from the welcome menu, this garage dialog has four entries,
        // without New materials.
        assertEquals(Arrays.asList("All materials", "On this device", "Private on Google Drive",
                "Public on Google Drive"), filter(1));
        assertShows("Material B", "Material A");
        filter(2);
        assertShows("Fusion F");
        // Tapping the fusion returns to FusionPage. The ListView under the gallery root then holds
        // two entries, as many as the fusion has materials.
        tapFirst();
        assertTrue(top() instanceof FusionPage);
        android.widget.ListView list = findList(mActivity.findViewById(R.id.gallery_root));
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree. It returns the first ListView met in child order, or
     * null when there is none.
     */
    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Taps the first cell of the album. */
    private void tapFirst() {
        // A cell is taken as a third of the root width, so the tap lands in the middle of the
        // top-left cell. A 600-wide root gives 200-pixel cells and a tap at (100, 100).
        int cell = AppDriver.root(mActivity).getWidth() / 3;
        AppDriver.touch(mActivity, MotionEvent.ACTION_DOWN, cell / 2, cell / 2);
        AppDriver.touch(mActivity, MotionEvent.ACTION_UP, cell / 2, cell / 2);
        AppDriver.frame(mActivity);
        // The wait ends once the top state is not a RemoteMaterialPage, or once the action bar
        // shows the title Fusion F.
        AppDriver.waitFor(() -> !(top() instanceof RemoteMaterialPage)
                || "Fusion F".equals(String.valueOf(mActivity.getSupportActionBar().getTitle())));
        AppDriver.frame(mActivity);
    }

    private void openAlbum() {
        AppDriver.click(AppDriver.latestDialog(), R.id.button_material_list);
        // The album counts as open only when it is on top and has listed at least one item.
        assertTrue(AppDriver.waitFor(() -> top() instanceof MaterialAlbumPage && titles().size() > 0));
        AppDriver.frame(mActivity);
    }

    /** Chooses the index-th entry of the garage dialog; returns the entries. */
    private ArrayList<String> filter(int index) {
        // Opens the garage dialog from the action bar's group-by item.
        shadowOf(mActivity).clickMenuItem(R.id.action_group_by);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<String> items = new ArrayList<String>();
        // The entries are copied as strings before the click picks one.
        for (CharSequence s : shadowOf(dialog).getItems()) items.add(s.toString());
        shadowOf(dialog).clickOnItem(index);
        AppDriver.frame(mActivity);
        return items;
    }

    private ActivityState top() {
        return mActivity.getStateManager().getTopState();
    }

    private ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<String>();
        // The cast fails with ClassCastException when another page is on top, including inside the
        // waitFor conditions.
        for (MediaItem item : ((MaterialAlbumPage) top()).getItems()) titles.add(item.getName());
        return titles;
    }

    private GalleryApp app() {
        return (GalleryApp) mActivity.getApplication();
    }

    private static Bitmap solid(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private MediaItem image(Bitmap bitmap) {
        // A background picture saved with the shorter ImageSaveRequest constructor, which takes no
        // title flag.
        return new ImageSaveRequest(app(), null, bitmap, "PNG", "bg").run(JOB);
    }

    /** Saves the picture and, with the info of its materials, the material row. */
    private LocalMediaItem save(String title, MediaItem background, Bitmap picture, MaterialInfo[] infos) {
        LocalMediaItem output = (LocalMediaItem) new ImageSaveRequest(app(), background, picture, "PNG", title,
                false).run(JOB);
        ArrayList<FusionInfo.MaterialInfo> list = new ArrayList<FusionInfo.MaterialInfo>(Arrays.asList(infos));
        // A dynamic proxy stands in for the fusion view. MaterialSaveRequest gets the infos, their
        // count and the picture's size from it, and null from every other method.
        SaveFusions.MaterialFusionInterface fusion = (SaveFusions.MaterialFusionInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SaveFusions.MaterialFusionInterface.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFusionInformation": return list;
                        case "getMaterialCount": return list.size();
                        case "getImageWidth": return picture.getWidth();
                        case "getImageHeight": return picture.getHeight();
                        default: return null;
                    }
                });
        // background != null is passed as a flag, so only the fusion, which has a background, sets
        // it.
        return (LocalMediaItem) new MaterialSaveRequest(app(), background, fusion, output, background != null, title,
                title + " described", null).run(JOB);
    }

    /**
     * Empty subclass, used only as the element type of the info arrays given to save.
     */
    private static class MaterialInfo extends FusionInfo.MaterialInfo {
    }

    private static MaterialInfo info(Object picture, Float[] parameter) {
        MaterialInfo info = new MaterialInfo();
        // A Bitmap is stored as the picture itself; any other argument is cast to String and
        // stored as a file path, so another type fails the cast.
        if (picture instanceof Bitmap) info.bitmap = (Bitmap) picture; else info.filename = (String) picture;
        // The parameters are copied into a new list, so the shared AT_ arrays are never written
        // through it.
        info.parameter = new ArrayList<Float>(Arrays.asList(parameter));
        return info;
    }

    /**
     * A TextView gives its own text, and a group joins its children's text, each followed by a
     * newline. Any other view gives an empty string.
     */
    private static String text(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Never cancelled, ignores cancel listeners and accepts every mode. The save requests
     * therefore run to the end on the calling test thread.
     */
    private static final ThreadPool.JobContext JOB = new ThreadPool.JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelListener(ThreadPool.CancelListener listener) {
        }

        @Override
        public boolean setMode(int mode) {
            return true;
        }
    };
}

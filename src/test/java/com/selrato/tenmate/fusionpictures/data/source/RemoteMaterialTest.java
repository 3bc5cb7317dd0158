/*
 * Tests the remote material album against a local MaterialListServer. The server builds its list
 * from materials.properties and serves two PNG pictures from a temp folder. Before each test,
 * RemoteMaterialSource's static cache fields are reset by reflection, a GarageActivity starts, and
 * the pictures and properties are rewritten. The server is started once for the whole class, so a
 * test that stops it starts it again. Navigation goes through the material list button, the
 * group-by dialog and touches on the GL grid, and state is read back by reflection from the
 * content pane's fields and from the state manager's top state.
 */
package com.selrato.tenmate.fusionpictures.data.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selrato.common.task.ThreadPool;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.state.ActivityState;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.server.MaterialListServer;
import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.state.FusionPage;
import com.selrato.tenmate.fusionpictures.state.MaterialAlbumPage;
import com.selrato.tenmate.fusionpictures.state.RemoteMaterialPage;
import com.selrato.tenmate.fusionpictures.ui.FusionView;
import com.selrato.tenmate.ui.view.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The "New materials" album of the material album's garage filter, read from the material list
 * stand-in (stubs/com/selrato/server/MaterialListServer) serving two pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMaterialTest {
    /**
     * Shared across tests, like the server, so all tests write their pictures into one folder.
     */
    private static File sFolder;
    private static MaterialListServer sServer;
    private GarageActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // a new process: the source's list and loader are made again
        for (String field : new String[] {"jsonLoader", "newMaterials", "refreshFuture", "createdTime"}) {
            // Nulling these static fields makes the next RemoteMaterialSource build its list and
            // loader anew, so no test sees another test's cached list.
            ReflectionHelpers.setStaticField(RemoteMaterialSource.class, field, null);
        }
        // a Google account type on the device enables sharing, which the shared list needs
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        // The log is cleared so that logged() sees only this test's messages.
        ShadowLog.clear();
        mActivity = AppDriver.start();
        // The folder and the server are made only on the first setUp of the class.
        if (sServer == null) {
            sFolder = Files.createTempDirectory("materials").toFile();
            startServer();
        }
        picture("a", 40, 30, Color.RED);
        picture("b", 30, 50, Color.BLUE);
        // Keys are <name>.<field>, where the name matches the PNG file; each picture has a title,
        // owner, description and driveId.
        try (FileOutputStream out = new FileOutputStream(new File(sFolder, "materials.properties"))) {
            out.write(("a.title=Red fox\na.owner=Ann\na.description=Seen at dawn\na.driveId=drive-a\n"
                    + "b.title=Blue jay\nb.owner=Ben\nb.description=On the fence\nb.driveId=drive-b\n").getBytes("UTF-8"));
        }
    }

    /** On the port the app reads the list from (AppDriver sets it). */
    private static void startServer() throws Exception {
        // The port comes from Constant.JSON_LIST_URL, and the assertion requires the server's
        // whole list URL to equal it, not just the port.
        sServer = new MaterialListServer(Uri.parse(Constant.JSON_LIST_URL).getPort(), sFolder);
        assertEquals(Constant.JSON_LIST_URL, sServer.getListUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Set to null after stopping, so the next class to run starts a server of its own.
        if (sServer != null) sServer.stop();
        sServer = null;
    }

    @Test
    public void albumListsTheMaterialsAndFetchesTheListWhenOld() throws Exception {
        // The count is read first, because earlier tests have already fetched from the shared
        // server.
        int requests = sServer.getListRequests();
        openRemoteAlbum();
        // Each thumbnail is null until its texture has loaded.
        assertTrue(AppDriver.waitFor(() -> thumbnail(0) != null && thumbnail(1) != null));
        // Pixel (5,5) lies inside both pictures, which are 40×30 and 30×50.
        assertEquals(Color.RED, thumbnail(0).getPixel(5, 5));
        assertEquals(Color.BLUE, thumbnail(1).getPixel(5, 5));
        assertEquals(requests + 1, sServer.getListRequests());

        // shown again within ten minutes: the cached list
        filter(0);
        // Choosing 0 and then 4 in the group-by dialog leaves the remote album and shows it again.
        filter(4);
        assertShows("Red fox", "Blue jay");
        // Within ten minutes no new request is made.
        assertEquals(requests + 1, sServer.getListRequests());
        // older: fetched again
        ageDownloads();
        // ageDownloads sets every cached file back 11 minutes, past the ten-minute limit, so
        // showing the album again fetches the list.
        filter(0);
        filter(4);
        // the load ends (its dialog closes) before the cache is aged again
        assertTrue(AppDriver.waitFor(() -> sServer.getListRequests() == requests + 2 && loading() == null));
        assertShows("Red fox", "Blue jay");

        // a slow load the user cancels
        sServer.setDelay(10000);
        // The 10000 ms delay set just above keeps the load running long enough for its progress
        // dialog to be found and cancelled.
        try {
            ageDownloads();
            filter(0);
            filter(4);
            assertTrue(AppDriver.waitFor(() -> loading() != null));
            loading().cancel();
            AppDriver.idle();
            // Cancelling shows the cancel toast.
            assertEquals("ロードをキャンセルしました", ShadowToast.getTextOfLatestToast());
        } finally {
            // The delay is reset in finally, so a failed test leaves no delay for later ones.
            sServer.setDelay(0);
        }
    }

    @Test
    public void aLoadEndingBeforeItsSubmitReturnsTellsItsListener() {
        // the pool runs the load at once, before submit returns
        ThreadPool pool = ((GalleryApp) mActivity.getApplication()).getThreadPool();
        // The pool's executor is swapped by reflection for one whose execute runs the task on the
        // calling thread, so the load ends inside submit.
        Object executor = ReflectionHelpers.getField(pool, "mExecutor");
        ReflectionHelpers.setField(pool, "mExecutor", new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        JSONObject[] told = {null};
        try {
            // The listener gets a future; a non-null told[0] shows it was still called although
            // the load ended before submit returned.
            new RemoteMaterialSource((GalleryApp) mActivity.getApplication()).refreshListIfNeeded(f -> told[0] = f.get());
        } finally {
            // The original executor is restored in finally, so later work runs on the pool again.
            ReflectionHelpers.setField(pool, "mExecutor", executor);
        }
        assertNotNull(told[0]);
    }

    @Test
    public void viewerShowsEachPictureAndItsDetails() throws Exception {
        openRemoteAlbum();
        int[] colors = {Color.RED, Color.BLUE};
        // For each picture, the title, the owner line and the description from the properties.
        String[][] details = {{"Red fox", "by Ann", "Seen at dawn"}, {"Blue jay", "by Ben", "On the fence"}};
        for (int i = 0; i < 2; i++) {
            openViewer(i);
            // Pixel (3,3) lies inside both pictures.
            assertEquals(colors[i], photo().getPixel(3, 3));
            String text = ((TextView) mActivity.findViewById(R.id.materialpage_bottom_control_detail)).getText().toString();
            // Each detail must appear in the single detail text, which is also the message shown
            // on failure.
            for (String detail : details[i]) assertTrue(text, text.contains(detail));
            // Back returns from the viewer to the album.
            mActivity.onBackPressed();
            AppDriver.frame(mActivity);
            assertTrue(top() instanceof MaterialAlbumPage);
        }
    }

    @Test
    public void editTakesTheSharedMaterialsAndASaveRecordsTheDriveIdAsParent() throws Exception {
        // "b" as shared: the picture carrying its fusion info and one green material
        Bitmap green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A 10×10 green bitmap with parameters 1, 0, 0, 0 is the single material.
        green.eraseColor(Color.GREEN);
        FusionInfo.MaterialInfo material = new FusionInfo.MaterialInfo();
        material.bitmap = green;
        material.parameter = new ArrayList<Float>(Arrays.asList(1f, 0f, 0f, 0f));
        File b = new File(sFolder, "b.png");
        // A dynamic proxy implements MaterialFusionInterface: getFusionInformation returns the one
        // material, methods returning int return 30, and all others return null.
        File shared = FusionInformation.saveFusionInformation(mActivity, "shared", (SaveFusions.MaterialFusionInterface)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SaveFusions.MaterialFusionInterface.class},
                        (proxy, method, args) -> method.getName().equals("getFusionInformation")
                                ? new ArrayList<FusionInfo.MaterialInfo>(Arrays.asList(material))
                                : method.getReturnType() == int.class ? 30 : null), b, null);
        // The result replaces b.png, so the server now serves picture b with its fusion
        // information.
        Files.copy(shared.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);

        openRemoteAlbum();
        // Index 1 is the second cell, picture b.
        openViewer(1);
        mActivity.findViewById(R.id.materialpage_bottom_control_edit).performClick();
        assertTrue(AppDriver.waitFor(() -> top() instanceof FusionPage));
        FusionPage page = (FusionPage) top();
        // fusionView is private and read by reflection; the wait covers the material's loading.
        FusionView view = ReflectionHelpers.getField(page, "fusionView");
        assertTrue(AppDriver.waitFor(() -> view.getMaterialCount() == 1));
        // The loaded material is the green one.
        assertEquals(Color.GREEN, view.getMaterial(0).getBitmapToDraw().getPixel(5, 5));

        shadowOf(mActivity).clickMenuItem(R.id.save);
        // The dialogs are iterated over a copy, since a click can show new dialogs during the
        // loop.
        for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && mActivity.getString(R.string.save_fusion_dialog_title).equals(shadowOf(dialog).getTitle())) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // After the save the viewer is back on top.
        assertTrue(AppDriver.waitFor(() -> top() instanceof RemoteMaterialPage));
        Cursor c = new MaterialDatabaseHelper(mActivity).getReadableDatabase().query(
                MaterialDatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The saved row takes the remote picture's title.
        assertEquals("Blue jay", c.getString(c.getColumnIndex(MaterialDatabaseHelper.Columns.TITLE)));
        FusionInfo saved = FusionInformation.loadFusionInformation(mActivity,
                new File(c.getString(c.getColumnIndex(MaterialDatabaseHelper.Columns.DATA))));
        c.close();
        // The parent id stored in the fusion information is picture b's driveId from the
        // properties.
        assertEquals("drive-b", saved.getParentId());
        assertEquals(1, saved.getMaterialInfo().size());
    }

    @Test
    public void abuseOpensTheViolationPage() throws Exception {
        openRemoteAlbum();
        openViewer(0);
        shadowOf(mActivity).clickMenuItem(R.id.action_abuse);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The abuse link replaces materials.json with violation/<driveId> of the first picture.
        assertEquals(sServer.getListUrl().replace("materials.json", "violation/drive-a"), intent.getDataString());
    }

    @Test
    public void stoppedServerIsReportedAndTheAppGoesOn() throws Exception {
        // The server stops before the album opens; finally starts it again because later tests
        // share it.
        sServer.stop();
        try {
            AppDriver.click(AppDriver.latestDialog(), R.id.button_material_list);
            assertTrue(AppDriver.waitFor(() -> top() instanceof MaterialAlbumPage));
            AppDriver.frame(mActivity);
            filter(4);
            // The failure is recognised by its log line.
            assertTrue(AppDriver.waitFor(() -> logged("download failed")));
            AppDriver.frame(mActivity);
            // Without a list, the album shows no titles.
            assertShows();
            // the loading dialog stays until the user gives up
            assertNotNull(loading());
            loading().cancel();
            AppDriver.idle();
            assertEquals("ロードをキャンセルしました", ShadowToast.getTextOfLatestToast());
            // Leaving the album after the failure keeps the activity alive.
            filter(0);
            assertTrue(top() instanceof MaterialAlbumPage);
            assertFalse(mActivity.isFinishing());
        } finally {
            startServer();
        }
    }

    /**
     * Index 4 of the group-by dialog is the remote album; it counts as open once both titles show
     * and the loading dialog has closed.
     */
    private void openRemoteAlbum() {
        AppDriver.click(AppDriver.latestDialog(), R.id.button_material_list);
        assertTrue(AppDriver.waitFor(() -> top() instanceof MaterialAlbumPage));
        AppDriver.frame(mActivity);
        filter(4);
        assertShows("Red fox", "Blue jay");
        assertTrue(AppDriver.waitFor(() -> loading() == null));
    }

    /** Taps the index-th cell of the album's grid (three columns); waits for the picture. */
    private void openViewer(int index) {
        // Cells are square, a third of the pane's width: with a width of 300, cell is 100, and
        // index 1 taps (150, 50) in the first row.
        int cell = AppDriver.root(mActivity).getContentPane().getWidth() / 3;
        AppDriver.touch(mActivity, MotionEvent.ACTION_DOWN, cell * index + cell / 2, cell / 2);
        AppDriver.touch(mActivity, MotionEvent.ACTION_UP, cell * index + cell / 2, cell / 2);
        assertTrue(AppDriver.waitFor(() -> top() instanceof RemoteMaterialPage && photo() != null));
        AppDriver.frame(mActivity);
    }

    /** The picture the viewer shows, or null. */
    private Bitmap photo() {
        GLView pane = AppDriver.root(mActivity).getContentPane();
        // Null unless the pane's first component is a PhotoView with a model; the screen nail is
        // then read as a BitmapScreenNail.
        if (pane == null || pane.getComponentCount() == 0 || !(pane.getComponent(0) instanceof PhotoView)) return null;
        PhotoView view = (PhotoView) pane.getComponent(0);
        return view.getModel() == null ? null : ((BitmapScreenNail) view.getModel().getScreenNail()).getBitmap();
    }

    /** The progress dialog while it shows. */
    private Dialog loading() {
        Dialog dialog = AppDriver.latestDialog();
        // Only a showing ProgressDialog counts, so a closed dialog or any other kind gives null.
        return dialog instanceof ProgressDialog && dialog.isShowing() ? dialog : null;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A substring match over every message logged since the last clear.
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    /** The downloads were made eleven minutes ago. */
    private void ageDownloads() {
        age(mActivity.getExternalCacheDir());
        age(mActivity.getCacheDir());
    }

    private static void age(File file) {
        // There may be no external cache directory. Children are aged before the directory itself.
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) age(child);
        // 11 × 60 × 1000 = 660000 ms before now.
        file.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
    }

    private void filter(int index) {
        shadowOf(mActivity).clickMenuItem(R.id.action_group_by);
        // Clicks the item at index in the group-by dialog just opened; the tests use 0 and 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppDriver.frame(mActivity);
    }

    private void assertShows(String... titles) {
        // The wait's result is ignored, so that assertEquals can report the actual list when it
        // differs.
        AppDriver.waitFor(() -> titles().equals(Arrays.asList(titles)));
        assertEquals(Arrays.asList(titles), titles());
    }

    private ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<String>();
        // mItems holds MediaItems, and a title is an item's name.
        for (Object item : cells("mItems")) titles.add(((MediaItem) item).getName());
        return titles;
    }

    /** The thumbnail the album shows in its index-th cell, or null. */
    private Bitmap thumbnail(int index) {
        List<?> textures = cells("mTextures");
        // Null when the index is past the list or that cell's texture has not loaded.
        return index < textures.size() && textures.get(index) != null
                ? ((BitmapTexture) textures.get(index)).getBitmap() : null;
    }

    /** A list of the album's grid (its items or their thumbnails), as the GL root shows it. */
    private List<?> cells(String name) {
        try {
            // The fields are read from the content pane by reflection and copied. Any
            // RuntimeException, such as when the pane is not the album, gives an empty list.
            return new ArrayList<Object>((List<?>) ReflectionHelpers.getField(
                    AppDriver.root(mActivity).getContentPane(), name));
        } catch (RuntimeException e) {
            return new ArrayList<Object>();
        }
    }

    private ActivityState top() {
        return mActivity.getStateManager().getTopState();
    }

    private static void picture(String name, int w, int h, int color) throws Exception {
        // A solid-colour bitmap saved as PNG, which is lossless, so pixel colours survive the
        // server round trip.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(sFolder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.selrato.tenmate.fusionpictures.data.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrato.server.DriveServer;
import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper.Columns;
import com.selrato.tenmate.fusionpictures.state.SaveMaterialPage;
import com.selrato.tenmate.fusionpictures.state.WelcomePage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Saves to Google Drive (the stand-in DriveServer) from the filter flow's save dialog, and deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.SignInShadow.class)
public class GoogleDriveTest {
    private static final String USER = "user@example.com";
    private DriveServer mDrive;

    @Before
    public void setUp() throws Exception {
        mDrive = new DriveServer(AppDriver.drivePort());
        mDrive.addUser("token-1", USER);
    }

    @After
    public void tearDown() {
        mDrive.stop();
    }

    /** USER signed in on the device and chosen in the welcome menu's account chooser. */
    private static GarageActivity startWithAccount() {
        AppDriver.googleAccount(USER, GoogleDriveData.sServiceType, "token-1");
        GarageActivity activity = AppDriver.start();
        choose(activity, USER);
        return activity;
    }

    private static void choose(GarageActivity activity, String account) {
        AppDriver.menu(activity, R.id.choose_account);
        AppDriver.answer(activity, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A picture through the filter flow, saved with the Drive choice (closed or public). */
    private static void save(GarageActivity activity, boolean closed) throws Exception {
        AppDriver.click(AppDriver.latestDialog(), R.id.button_filter);
        AppDriver.answer(activity, Activity.RESULT_OK, new Intent().setData(
                AppDriver.picture("drive", 40, 30, c -> c.drawColor(Color.rgb(200, 40, 40)))));
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.filtersPanel) != null));
        AppDriver.frame(activity);
        shadowOf(activity).clickMenuItem(R.id.okButton);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof SaveMaterialPage));
        AppDriver.frame(activity);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && activity.getString(R.string.save_fusion_dialog_title)
                    .contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                View root = d.getWindow().getDecorView();
                ((CheckBox) find(root, activity.getString(R.string.save_fusion_dialog_save_google_drive))).setChecked(true);
                ((CheckBox) find(root, activity.getString(R.string.save_fusion_dialog_closed))).setChecked(closed);
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
        }
        AppDriver.idle();
    }

    /** The material rows: title, data, place on Drive, Drive file id, account. */
    private static List<String[]> rows(Activity activity) {
        List<String[]> rows = new ArrayList<String[]>();
        try (Cursor c = new MaterialDatabaseHelper(activity).query(new String[] {Columns.TITLE, Columns.DATA,
                Columns.ON_GOOGLE_DRIVE, Columns.GOOGLE_DRIVE_FILE_ID, Columns.GOOGLE_DRIVE_ACCOUNT}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        }
        return rows;
    }

    private static List<String> permissions(List<JsonObject> permissions) {
        List<String> result = new ArrayList<String>();
        for (JsonObject p : permissions) {
            result.add(p.get("type").getAsString() + ":" + p.get("role").getAsString()
                    + (p.has("emailAddress") ? ":" + p.get("emailAddress").getAsString() : ""));
        }
        return result;
    }

    @Test
    public void closedSaveGoesToTheAppFolderOfThePickedAccountAndDeleteRemovesIt() throws Exception {
        // two accounts on the device: the chooser's pick is the one Drive uses
        String bob = "bob@example.com";
        mDrive.addUser("token-2", bob);
        AppDriver.googleAccount(bob, GoogleDriveData.sServiceType, "token-2");
        GarageActivity activity = startWithAccount();
        save(activity, true);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        String[] row = rows(activity).get(0);
        assertEquals("1", row[2]);
        assertEquals(USER, row[4]);
        assertEquals("com.selrato.tenmate/" + row[0], mDrive.path(row[3]));
        assertArrayEquals(Files.readAllBytes(new File(row[1]).toPath()), mDrive.content(row[3]));
        assertEquals(List.of("user:owner:" + USER), permissions(mDrive.permissions(row[3])));

        // GoogleDriveOperation's delete, which blocks: run off the main thread
        GoogleDriveOperation operation = new GoogleDriveOperation(activity);
        Bundle file = new Bundle();
        file.putString(GoogleDriveOperation.KEY_FILE_ID, row[3]);
        Boolean[] deleted = new Boolean[1];
        new Thread(() -> deleted[0] = operation.delete(file)).start();
        assertTrue(AppDriver.waitFor(() -> deleted[0] != null));
        assertTrue(deleted[0]);
        assertNull(mDrive.path(row[3]));

        // bob picked: the next save is bob's
        choose(activity, bob);
        save(activity, true);
        assertTrue(AppDriver.waitFor(() -> rows(activity).size() == 2 && rows(activity).get(1)[3] != null));
        row = rows(activity).get(1);
        assertEquals(bob, row[4]);
        assertEquals(List.of("user:owner:" + bob), permissions(mDrive.permissions(row[3])));
    }

    @Test
    public void publicSaveIsReadableByAnyoneAndTheSystemAccountAndDeleteRemovesIt() throws Exception {
        // a second account on the device, unknown to Drive: the chosen one is used
        AppDriver.googleAccount("other@example.com", GoogleDriveData.sServiceType, "token-2");
        GarageActivity activity = startWithAccount();
        save(activity, false);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        String[] row = rows(activity).get(0);
        assertEquals("2", row[2]);
        assertEquals("com.selrato.tenmate/public/" + row[0], mDrive.path(row[3]));
        assertEquals(List.of("user:owner:" + USER, "anyone:reader", "user:reader:" + Constant.GOOGLE_API_SYSTEM_ACCOUNT),
                permissions(mDrive.permissions(row[3])));

        Bundle file = new Bundle();
        file.putString(GoogleDriveData.KEY_FILE_ID, row[3]);
        String[] result = new String[1];
        ((GalleryApp) activity.getApplication()).getGoogleDrive().delete(file, new GoogleDriveData.OnResultHandler() {
            public void onResult(Map<String, Object> r) {
                result[0] = "deleted";
            }

            public void onErrorResult(Map<String, Object> r) {
                result[0] = "error";
            }
        });
        assertTrue(AppDriver.waitFor(() -> result[0] != null));
        assertEquals("deleted", result[0]);
        assertNull(mDrive.path(row[3]));
    }

    @Test
    public void withNoAccountTheLocalSaveStays() throws Exception {
        // the device knows Google accounts but has none: the sign-in is cancelled, nothing is sent
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        GarageActivity activity = AppDriver.start();
        save(activity, true);
        assertTrue(AppDriver.waitFor(() -> rows(activity).size() == 1));
        AppDriver.frame(activity);
        String[] row = rows(activity).get(0);
        assertNull(row[3]);
        assertTrue(new File(row[1]).isFile());
        assertTrue(activity.getStateManager().getTopState() instanceof SaveMaterialPage);
        assertTrue(mDrive.find(null).isEmpty());
    }

    @Test
    public void withARefusingDriveTheErrorShowsAndTheLocalSaveStays() throws Exception {
        // Drive refuses the upload (quota): the Drive error is shown, the material stays local
        mDrive.setQuota(10);
        GarageActivity activity = startWithAccount();
        save(activity, true);
        String error = activity.getString(R.string.save_error_to_net);
        assertTrue(AppDriver.waitFor(() -> find(activity.findViewById(R.id.header), error) != null));
        String[] row = rows(activity).get(0);
        assertNull(row[3]);
        assertTrue(new File(row[1]).isFile());
        assertTrue(mDrive.find("mimeType != '" + DriveServer.MIME_FOLDER + "'").isEmpty());
    }
}

/*
 * Saves a picture from the filter flow to a local Drive server and deletes it again, through three
 * client layers: the app-wide GoogleDriveData from GalleryApp, the blocking GoogleDriveOperation,
 * and the GoogleDrive web service used directly. Each test starts a new DriveServer with one user
 * and token and stops it afterwards. Accounts and their tokens are put on the device, and the
 * welcome menu's chooser picks the account that is used. Results are checked both on the server
 * (path, bytes, permissions) and in the material database rows. Blocking calls run on threads of
 * their own while the test thread waits with AppDriver.waitFor.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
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

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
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
import com.selrato.webapi.service.GoogleDrive;
import com.selrato.webapi.service.OAuth2Client;
import com.selrato.webapi.service.WebServiceClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saves to Google Drive (the stand-in DriveServer) from the filter flow's save dialog, and deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.SignInShadow.class)
public class GoogleDriveTest {
    /**
     * The account the server knows under token-1; the rows' account column and the owner
     * permission must carry this name.
     */
    private static final String USER = "user@example.com";
    /**
     * Made fresh for each test, so files and users do not carry over between tests.
     */
    private DriveServer mDrive;

    @Before
    public void setUp() throws Exception {
        // The server listens on AppDriver.drivePort(); addUser pairs token-1 with USER.
        mDrive = new DriveServer(AppDriver.drivePort());
        mDrive.addUser("token-1", USER);
    }

    @After
    public void tearDown() {
        mDrive.stop();
    }

    /** USER signed in on the device and chosen in the welcome menu's account chooser. */
    private static GarageActivity startWithAccount() {
        // The account and its token for GoogleDriveData.sServiceType are put on the device before
        // the activity starts.
        AppDriver.googleAccount(USER, GoogleDriveData.sServiceType, "token-1");
        GarageActivity activity = AppDriver.start();
        choose(activity, USER);
        return activity;
    }

    private static void choose(GarageActivity activity, String account) {
        // The chooser is opened from the menu and answered with the name under KEY_ACCOUNT_NAME,
        // the extra Android's account picker returns.
        AppDriver.menu(activity, R.id.choose_account);
        AppDriver.answer(activity, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /**
     * A CheckBox is a TextView, which is how the save dialog's boxes are found by the text of
     * their labels.
     */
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
        // The steps: the filter button in the welcome dialog, a picker answered with a 40×30 red
        // picture, a wait for the filters panel, OK, then a wait for SaveMaterialPage.
        AppDriver.click(AppDriver.latestDialog(), R.id.button_filter);
        AppDriver.answer(activity, Activity.RESULT_OK, new Intent().setData(
                AppDriver.picture("drive", 40, 30, c -> c.drawColor(Color.rgb(200, 40, 40)))));
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.filtersPanel) != null));
        AppDriver.frame(activity);
        shadowOf(activity).clickMenuItem(R.id.okButton);
        // The save dialog exists only once SaveMaterialPage is on top, so this wait comes before
        // the dialog search.
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof SaveMaterialPage));
        AppDriver.frame(activity);
        // Only a showing AlertDialog with the save title is used. The Drive box is always checked,
        // the closed box takes the parameter, and break keeps any second match from being clicked.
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
        // Idling runs the work posted by the click; callers wait for the upload themselves.
        AppDriver.idle();
    }

    /** The material rows: title, data, place on Drive, Drive file id, account. */
    private static List<String[]> rows(Activity activity) {
        // The columns come back in the array's order, so indexes 0 to 4 are title, data path,
        // Drive place, Drive file id and account; try-with-resources closes the cursor.
        List<String[]> rows = new ArrayList<String[]>();
        try (Cursor c = new MaterialDatabaseHelper(activity).query(new String[] {Columns.TITLE, Columns.DATA,
                Columns.ON_GOOGLE_DRIVE, Columns.GOOGLE_DRIVE_FILE_ID, Columns.GOOGLE_DRIVE_ACCOUNT}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        }
        return rows;
    }

    /** What a Drive call reports: "ok" or "error" each time, and the last result. */
    private static class Results implements GoogleDriveData.OnResultHandler, GoogleDriveOperation.OnResultHandler {
        /**
         * A copy-on-write list and a volatile field, because the tests call the handlers from
         * their own threads and read them from the test thread.
         */
        final List<String> mSeen = new CopyOnWriteArrayList<String>();
        volatile Map<String, Object> mLast;

        public void onResult(Map<String, Object> result) {
            mLast = result;
            mSeen.add("ok");
        }

        /**
         * An error leaves mLast unchanged, so it always holds the last success.
         */
        public void onErrorResult(Map<String, Object> result) {
            mSeen.add("error");
        }
    }

    /**
     * A bundle carrying only the file id under GoogleDriveData.KEY_FILE_ID.
     */
    private static Bundle fileId(String id) {
        Bundle file = new Bundle();
        file.putString(GoogleDriveData.KEY_FILE_ID, id);
        return file;
    }

    /**
     * Each permission becomes type:role, plus :email when present, such as anyone:reader. The
     * order is kept, so the assertions check order as well as content.
     */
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
        // The second account is known to both the server and the device, yet the first save must
        // use the one the chooser picked.
        mDrive.addUser("token-2", bob);
        AppDriver.googleAccount(bob, GoogleDriveData.sServiceType, "token-2");
        GarageActivity activity = startWithAccount();
        save(activity, true);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        String[] row = rows(activity).get(0);
        // "1" in the Drive column marks a closed save; a public save gives "2".
        assertEquals("1", row[2]);
        assertEquals(USER, row[4]);
        // A closed save sits at com.selrato.tenmate/<title>, and its bytes equal the local file's.
        assertEquals("com.selrato.tenmate/" + row[0], mDrive.path(row[3]));
        assertArrayEquals(Files.readAllBytes(new File(row[1]).toPath()), mDrive.content(row[3]));
        // Only the owner's permission: nothing is shared.
        assertEquals(List.of("user:owner:" + USER), permissions(mDrive.permissions(row[3])));

        // GoogleDriveOperation's delete, which blocks: run off the main thread
        GoogleDriveOperation operation = new GoogleDriveOperation(activity);
        Bundle file = new Bundle();
        file.putString(GoogleDriveOperation.KEY_FILE_ID, row[3]);
        Boolean[] deleted = new Boolean[1];
        new Thread(() -> deleted[0] = operation.delete(file)).start();
        assertTrue(AppDriver.waitFor(() -> deleted[0] != null));
        assertTrue(deleted[0]);
        // After the delete the server has no path for that id.
        assertNull(mDrive.path(row[3]));

        // bob picked: the next save is bob's
        choose(activity, bob);
        // Choosing the second account switches the next save to it without restarting the
        // activity.
        save(activity, true);
        // The second save adds a second row, and that row's file id is filled in only after the
        // upload, so the wait checks both.
        assertTrue(AppDriver.waitFor(() -> rows(activity).size() == 2 && rows(activity).get(1)[3] != null));
        row = rows(activity).get(1);
        assertEquals(bob, row[4]);
        assertEquals(List.of("user:owner:" + bob), permissions(mDrive.permissions(row[3])));
    }

    @Test
    public void publicSaveIsReadableByAnyoneAndTheSystemAccountAndDeleteRemovesIt() throws Exception {
        // a second account on the device, unknown to Drive: the chosen one is used
        AppDriver.googleAccount("other@example.com", GoogleDriveData.sServiceType, "token-2");
        // The extra device account has a token the server does not know; the chooser still picks
        // USER, so the save succeeds.
        GarageActivity activity = startWithAccount();
        save(activity, false);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        String[] row = rows(activity).get(0);
        // "2" marks a public save, which lands in the public subfolder.
        assertEquals("2", row[2]);
        assertEquals("com.selrato.tenmate/public/" + row[0], mDrive.path(row[3]));
        // A public save from the app-wide client grants the owner, then anyone as reader, then the
        // system account as reader, in that order.
        assertEquals(List.of("user:owner:" + USER, "anyone:reader", "user:reader:" + Constant.GOOGLE_API_SYSTEM_ACCOUNT),
                permissions(mDrive.permissions(row[3])));

        Bundle file = new Bundle();
        file.putString(GoogleDriveData.KEY_FILE_ID, row[3]);
        // The app-wide client's delete reports through its handler, so the outcome is recorded
        // here and polled.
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

        // GoogleDriveOperation's public save, which blocks: run off the main thread
        Bundle args = new Bundle();
        // A public save needs the output file, a title and the shared flag.
        args.putSerializable(GoogleDriveOperation.KEY_OUTPUTFILE, new File(row[1]));
        args.putString(GoogleDriveOperation.KEY_TITLE, "again");
        args.putBoolean(GoogleDriveOperation.KEY_IS_SHARED, true);
        Results saved = new Results();
        GoogleDriveOperation operation = new GoogleDriveOperation(activity);
        new Thread(() -> operation.saveToGoogleDrive(args, saved)).start();
        assertTrue(AppDriver.waitFor(() -> !saved.mSeen.isEmpty()));
        String id = (String) saved.mLast.get("id");
        assertEquals("com.selrato.tenmate/public/again", mDrive.path(id));
        // Same three permissions as the app-wide save, but GoogleDriveOperation grants the system
        // account before anyone, so the expected order differs.
        assertEquals(List.of("user:owner:" + USER, "user:reader:" + Constant.GOOGLE_API_SYSTEM_ACCOUNT, "anyone:reader"),
                permissions(mDrive.permissions(id)));
    }

    @Test
    public void withNoAccountTheLocalSaveStays() throws Exception {
        // the device knows Google accounts but has none: the sign-in is cancelled, nothing is sent
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        // Registering a com.google authenticator with no accounts lets the device handle Google
        // accounts while having none.
        GarageActivity activity = AppDriver.start();
        save(activity, true);
        // The row is written locally although nothing reaches Drive.
        assertTrue(AppDriver.waitFor(() -> rows(activity).size() == 1));
        AppDriver.frame(activity);
        String[] row = rows(activity).get(0);
        // No Drive id, the local file is still there, and the save page stays on top.
        assertNull(row[3]);
        assertTrue(new File(row[1]).isFile());
        assertTrue(activity.getStateManager().getTopState() instanceof SaveMaterialPage);
        // The server holds nothing at all, folders included.
        assertTrue(mDrive.find(null).isEmpty());

        // GoogleDriveOperation (blocking, off the main thread): says there is no account, and fails
        GoogleDriveOperation operation = new GoogleDriveOperation(activity);
        Boolean[] deleted = new Boolean[1];
        new Thread(() -> deleted[0] = operation.delete(fileId("gone"))).start();
        assertTrue(AppDriver.waitFor(() -> deleted[0] != null));
        // Without an account the delete returns false and shows the account_is_null toast; the
        // toast is posted, hence the idle.
        assertFalse(deleted[0]);
        AppDriver.idle();
        assertEquals(activity.getString(R.string.account_is_null), ShadowToast.getTextOfLatestToast());
        Bundle args = new Bundle();
        args.putSerializable(GoogleDriveOperation.KEY_OUTPUTFILE, new File(row[1]));
        Results saved = new Results();
        new Thread(() -> operation.saveToGoogleDrive(args, saved)).start();
        assertTrue(AppDriver.waitFor(() -> !saved.mSeen.isEmpty()));
        // The save reports exactly one error and no success.
        assertEquals(List.of("error"), saved.mSeen);
    }

    @Test
    public void deletesBesideASaveReportOnlyToTheirCallerAndFreeTheLock() throws Exception {
        GarageActivity activity = startWithAccount();
        GalleryApp app = (GalleryApp) activity.getApplication();
        save(activity, true);
        // a delete while the save uploads: the save's result still reaches the save
        assertTrue(AppDriver.waitFor(() -> !mDrive.find(null).isEmpty()));
        Results deleted = new Results();
        app.getGoogleDrive().delete(fileId("gone"), deleted);
        assertTrue(AppDriver.waitFor(() -> activity.getStateManager().getTopState() instanceof WelcomePage));
        assertNotNull(rows(activity).get(0)[3]);
        // The delete's success reaches only its own handler, and the save still ends with a Drive
        // id in its row.
        assertEquals(List.of("ok"), deleted.mSeen);

        // a client that has no account name: the delete fails and frees the lock, the save fails
        Results failed = new Results();
        // Built directly rather than taken from GalleryApp, this client has no account name.
        GoogleDriveData nameless = new GoogleDriveData(activity);
        nameless.delete(fileId("gone"), failed);
        AppDriver.idle();
        // operationLock is a static semaphore shared by all GoogleDriveData clients; one free
        // permit after the failed delete shows it gave back what it took.
        assertEquals(1, GoogleDriveData.operationLock.availablePermits());
        Bundle args = new Bundle();
        args.putSerializable(GoogleDriveData.KEY_OUTPUTFILE, new File(rows(activity).get(0)[1]));
        // The nameless client's save fails as well.
        nameless.saveToGoogleDrive(args, failed);
        // the client of an activity that has ended: the delete frees the lock, the save fails
        ActivityController<GarageActivity> ended =
                Robolectric.buildActivity(GarageActivity.class).setup();
        // The app's client is taken while a second activity is alive, then that activity is
        // destroyed, so the calls below go through the client of an ended activity.
        GoogleDriveData gone = app.getGoogleDrive();
        ended.pause().stop().destroy();
        gone.delete(fileId("gone"), failed);
        AppDriver.idle();
        assertEquals(1, GoogleDriveData.operationLock.availablePermits());
        // An empty bundle; this save fails too.
        gone.saveToGoogleDrive(new Bundle(), failed);
        // Four calls went to failed, and together they reported exactly three errors and no
        // success.
        assertEquals(List.of("error", "error", "error"), failed.mSeen);
    }

    @Test
    public void theDriveServiceListsEachFolderAndTextAndPassesOnErrors() throws Exception {
        // GoogleDrive is used with no OAuth2Client; init supplies the account, the token and the
        // scope.
        GoogleDrive drive = new GoogleDrive((OAuth2Client) null);
        drive.init(USER, "token-1", GoogleDriveData.sServiceType);
        String[] folders = new String[2];
        // Two folders, each holding one text/plain note.
        for (int i = 0; i < 2; i++) {
            Bundle b = new Bundle();
            b.putString(GoogleDrive.KEY_TITLE, "folder" + i);
            folders[i] = drive.operations().createFolder(b).getId();
            b = new Bundle();
            b.putString(GoogleDrive.KEY_TITLE, "note" + i);
            b.putString(GoogleDrive.KEY_PARENT_ID, folders[i]);
            b.putString(GoogleDrive.KEY_MIME_TYPE, "text/plain");
            drive.operations().insertFile(b);
        }
        Bundle both = new Bundle();
        // Given both folders under "parent_ids", the in-folder list finds the two notes; the text
        // list finds the same two without any bundle.
        both.putStringArray("parent_ids", folders);
        assertEquals(2, drive.operations().listAllFiles(new GoogleDrive.ListRequestInFolderBuilder(), both).size());
        assertEquals(2, drive.operations().listAllFiles(new GoogleDrive.TextListRequestBuilder(), null).size());
        // a token Drive no longer takes: the list job hands back Drive's error, not an empty list
        drive.init(USER, "expired", GoogleDriveData.sServiceType);
        // With a token the server refuses, the list job returns Drive's error as the first entry,
        // code 401, rather than an empty list.
        List<GenericJson> list = drive.getOperationJob("listAllFiles", new Bundle()).run(null);
        assertEquals(401, ((GoogleJsonError) list.get(0)).getCode());
    }

    @Test
    public void eachScopeOfTheClientGetsItsOwnToken() throws Exception {
        GarageActivity activity = startWithAccount();
        // The same account gets a different token for the drive-app scope.
        AccountManager.get(activity).setAuthToken(new Account(USER, "com.google"),
                GoogleDrive.AUTH_TOKEN_TYPE_DRIVE_APP, "token-2");
        OAuth2Client client = new OAuth2Client();
        // One client holds two services on different scopes, and each must end up with its own
        // scope's token.
        WebServiceClient all = client.addService(GoogleDrive.class, GoogleDriveData.sServiceType);
        WebServiceClient app = client.addService(GoogleDrive.class, GoogleDrive.AUTH_TOKEN_TYPE_DRIVE_APP);
        // The client is a fragment; commitNow attaches it right away, before startAuthorize runs.
        activity.getSupportFragmentManager().beginTransaction().add(client, "scopes").commitNow();
        client.startAuthorize();
        AppDriver.idle();
        assertEquals("token-1", all.getToken());
        assertEquals("token-2", app.getToken());
    }

    @Test
    public void withARefusingDriveTheErrorShowsAndTheLocalSaveStays() throws Exception {
        // Drive refuses the upload (quota): the Drive error is shown, the material stays local
        mDrive.setQuota(10);
        // A quota of 10 on the server makes it refuse the picture's upload.
        GarageActivity activity = startWithAccount();
        save(activity, true);
        String error = activity.getString(R.string.save_error_to_net);
        // The error shows as text inside the header view.
        assertTrue(AppDriver.waitFor(() -> find(activity.findViewById(R.id.header), error) != null));
        String[] row = rows(activity).get(0);
        assertNull(row[3]);
        assertTrue(new File(row[1]).isFile());
        // Folders may still have been created, so only files that are not folders must be absent.
        assertTrue(mDrive.find("mimeType != '" + DriveServer.MIME_FOLDER + "'").isEmpty());
    }
}

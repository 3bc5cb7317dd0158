package com.selrato.tenmate;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selrato.device.MediaStoreProvider;
import com.selrato.device.Mp4Video;
import com.selrato.glview.gl.GLRootView;
import com.selrato.glview.gl.StubGL;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.state.WelcomePage;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its users do, under Robolectric: starts GarageActivity, draws GL frames through
 * the GL11 stand-in as the GL thread would, and hands in touches, clicks and activity results.
 */
public final class AppDriver {
    private static final WeakHashMap<GLRootView, GL11> sSurfaces = new WeakHashMap<GLRootView, GL11>();

    // The material list is read from a free port of this machine, where a test may start its
    // stand-in (stubs/com/selrato/server); set before the app first reads Constant.
    static {
        if (System.getProperty("tenmate.json_list_url") == null) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("tenmate.json_list_url",
                        "http://127.0.0.1:" + socket.getLocalPort() + "/tenmate/materials.json");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // likewise Google Drive (GoogleDrive), whose stand-in is stubs/com/selrato/server/DriveServer
        if (System.getProperty("tenmate.drive_root_url") == null) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("tenmate.drive_root_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The port of tenmate.drive_root_url, where a test starts the Drive stand-in. */
    public static int drivePort() {
        return URI.create(System.getProperty("tenmate.drive_root_url")).getPort();
    }

    /**
     * Signs the device into a Google account, as the sign-in service leaves it: the account type's
     * authenticator, the account and its access token for the scope, in the AccountManager.
     */
    public static Account googleAccount(String email, String scope, String token) {
        AccountManager am = AccountManager.get(
                RuntimeEnvironment.getApplication());
        Account account = new Account(email, "com.google");
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, scope, token);
        return account;
    }

    private AppDriver() {
    }

    public static GarageActivity start() {
        return start(null);
    }

    /** Starts GarageActivity with the given launch intent (null: the launcher's). */
    public static GarageActivity start(Intent intent) {
        // croutons of a former test's activity are not on this screen
        Crouton.cancelAllCroutons();
        // the device's media provider
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // a new process has no material database open (the connection is static: a former test's)
        new MaterialDatabaseHelper(
                RuntimeEnvironment.getApplication()).closeDatabase();
        GarageActivity activity = Robolectric.buildActivity(GarageActivity.class, intent).setup().get();
        frame(activity);
        return activity;
    }

    /**
     * The app started again in a new process after the activity ended: pending preference writes
     * are flushed and the preferences are read again from their files.
     */
    public static GarageActivity restart(Activity old) throws Exception {
        old.finish();
        idle();
        QueuedWork.waitToFinish();
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"),
                "sSharedPrefsCache", null);
        return start(old.getIntent());
    }

    /** Picks an item of the action bar's menu, as a tap on it does; returns the item. */
    public static MenuItem menu(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(id, 0);
        idle();
        return menu.findItem(id);
    }

    public static GLRootView root(Activity activity) {
        return (GLRootView) activity.findViewById(R.id.gl_root_view);
    }

    /** Lets the main looper run, then draws one frame. */
    public static void frame(Activity activity) {
        idle();
        GLRootView root = root(activity);
        GL11 gl = sSurfaces.get(root);
        if (gl == null) {
            gl = StubGL.create();
            sSurfaces.put(root, gl);
            root.onSurfaceCreated(gl, null);
            root.onSurfaceChanged(gl, root.getWidth() > 0 ? root.getWidth() : 480,
                    root.getHeight() > 0 ? root.getHeight() : 800);
        }
        root.onDrawFrame(gl);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (jobs run on worker threads), 20 s at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (SystemClock.uptimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
        idle();
    }

    /** A touch at (x, y) of the GL root, as the view system hands it over. */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root(activity).dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** One finger down at the first point of the GL root, moved through the others and lifted. */
    public static void stroke(Activity activity, float... xy) {
        touch(activity, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(activity, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
            frame(activity);
        }
        touch(activity, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        frame(activity);
    }

    /** Taps the item at that position of the popup menu last shown. */
    public static void popupItem(int position) {
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        ((ListView) list).performItemClick(null, position, 0);
        idle();
    }

    /** OK in the save dialog once shown; back at the welcome menu, the PNG saved last (MediaStore). */
    public static Bitmap saved(GarageActivity activity) {
        String title = activity.getString(R.string.save_fusion_dialog_title);
        Supplier<AlertDialog> dialog = () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog
                        && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                    return (AlertDialog) d;
                }
            }
            return null;
        };
        if (!waitFor(() -> dialog.get() != null)) throw new AssertionError("no save dialog");
        dialog.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (!waitFor(() -> activity.getStateManager().getTopState()
                instanceof WelcomePage)) {
            throw new AssertionError("not back at the welcome menu");
        }
        frame(activity);
        return lastSaved(activity);
    }

    /** The PNG saved last (MediaStore). */
    public static Bitmap lastSaved(Activity activity) {
        try (Cursor c = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null,
                "_id DESC")) {
            if (!c.moveToFirst()) throw new AssertionError("nothing saved");
            return BitmapFactory.decodeFile(c.getString(0));
        }
    }

    /** Whether a text view in the view (or below it) holds the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView
                && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Answers the last activity started for a result, as Android hands the result back. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    /** A PNG picture file painted by the given painter, as the gallery would hand it over. */
    public static Uri picture(String name, int width, int height, Consumer<Canvas> painter)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        painter.accept(new Canvas(bitmap));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** An mp4 video file of the given duration, as a camera would leave it. */
    public static Uri video(String name, int durationMs) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4");
        Mp4Video.write(file, durationMs);
        return Uri.fromFile(file);
    }

    /**
     * Starts the activity Android finds for ACTION_VIEW of the video (MovieActivity), with the saved
     * state of an earlier one or none. Callers run with @Config(shadows = VideoShadow.class).
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<MovieActivity> movie(Uri video, Bundle saved) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(
                (Class<MovieActivity>) Class.forName(info.name), intent);
        if (saved == null) controller.setup(); else controller.setup(saved);
        // the player shows its video view after half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /** A tap at (x, y) of the screen, as the window hands it to the activity. */
    public static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Robolectric's VideoView, which plays nothing, given the duration the device reads from the file. */
    @Implements(VideoView.class)
    public static class VideoShadow extends ShadowVideoView {
        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            setDuration("file".equals(uri.getScheme()) ? Mp4Video.durationMs(new File(uri.getPath())) : 0);
        }
    }

    /**
     * Google sign-in as a device's AccountManager gives it, for @Config(shadows = ...): a request by
     * features gets the token of the only account of the type; with none (or several, whose chooser
     * this stand-in does not show) it ends as cancelled, as when the user backs out.
     */
    @Implements(AccountManager.class)
    public static class SignInShadow extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType,
                String authTokenType, String[] features, Activity activity, Bundle addAccountOptions,
                Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
                Handler handler) {
            Account[] accounts = getAccountsByType(accountType);
            if (accounts.length == 1) {
                return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
            }
            AccountManagerFuture<Bundle> cancelled = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean interrupt) { return false; }
                public boolean isCancelled() { return true; }
                public boolean isDone() { return true; }
                public Bundle getResult() throws OperationCanceledException {
                    throw new OperationCanceledException();
                }
                public Bundle getResult(long timeout, TimeUnit unit)
                        throws OperationCanceledException {
                    return getResult();
                }
            };
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper()))
                        .post(() -> callback.run(cancelled));
            }
            return cancelled;
        }
    }
}

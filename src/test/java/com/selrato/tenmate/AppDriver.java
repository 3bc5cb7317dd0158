package com.selrato.tenmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selrato.device.MediaStoreProvider;
import com.selrato.glview.gl.GLRootView;
import com.selrato.glview.gl.StubGL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its users do, under Robolectric: starts GarageActivity, draws GL frames through
 * the GL11 stand-in as the GL thread would, and hands in touches, clicks and activity results.
 */
public final class AppDriver {
    private static final WeakHashMap<GLRootView, GL11> sSurfaces = new WeakHashMap<GLRootView, GL11>();

    private AppDriver() {
    }

    public static GarageActivity start() {
        // the device's media provider
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        GarageActivity activity = Robolectric.buildActivity(GarageActivity.class).setup().get();
        frame(activity);
        return activity;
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
            if (System.currentTimeMillis() > 0 && SystemClock.uptimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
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

    /** Answers the last activity started for a result, as Android hands the result back. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    /** A PNG picture file painted by the given painter, as the gallery would hand it over. */
    public static Uri picture(String name, int width, int height, java.util.function.Consumer<Canvas> painter)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        painter.accept(new Canvas(bitmap));
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}

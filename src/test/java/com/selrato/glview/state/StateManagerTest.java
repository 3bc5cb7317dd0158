/*
 * Runs ActivityState pages on a Robolectric HostActivity's StateManager and records their
 * lifecycle calls in the static LOG. PageA sets its own pane as the GL root's content on each
 * resume. PageB logs its argument, returns RESULT_OK with an extra when backed out, and logs its
 * destruction. The test pushes A, pushes B for a result, backs out, and checks the exact call
 * order and that A gets both the result and its pane back. It then pushes B again, clears it,
 * resumes, and backs out of A so that the activity finishes.
 */
package com.selrato.glview.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.glview.gl.GLRootView;
import com.selrato.glview.gl.GLView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateManagerTest {
    /**
     * Static, because the manager creates the pages from their classes; it is cleared at the start
     * of the test.
     */
    static final ArrayList<String> LOG = new ArrayList<String>();

    public static class HostActivity extends AbstractGLActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The GLRootView in this frame is the surface that the pages set their content panes
            // on.
            frame.addView(new GLRootView(this, null));
            setContentView(frame);
        }
    }

    public static class PageA extends ActivityState {
        final GLView pane = new GLView();

        @Override
        protected void onResume() {
            LOG.add("A resume");
            // The pane is set on every resume, which is how A's pane returns after B is popped.
            setContentPane(pane);
        }

        @Override
        protected void onPause() {
            LOG.add("A pause");
        }

        @Override
        protected void onStateResult(int requestCode, int resultCode, Intent data) {
            LOG.add("A result " + requestCode + " " + resultCode + " " + data.getStringExtra("k"));
        }
    }

    public static class PageB extends ActivityState {
        @Override
        protected void onCreate(Bundle data, Bundle storedState) {
            LOG.add("B create " + data.getString("arg"));
        }

        @Override
        protected void onResume() {
            LOG.add("B resume");
            setContentPane(new GLView());
        }

        @Override
        protected void onBackPressed() {
            // The result is set before super.onBackPressed pops this page, so it can be passed on
            // to A.
            setStateResult(Activity.RESULT_OK, new Intent().putExtra("k", "v"));
            super.onBackPressed();
        }

        @Override
        protected void onDestroy() {
            LOG.add("B destroy");
        }
    }

    @Test
    public void stackRunsPagesAndHandsBackResults() {
        LOG.clear();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        StateManager manager = activity.getStateManager();
        manager.startState(PageA.class, new Bundle());
        PageA a = (PageA) manager.getTopState();
        assertTrue(a.isResumed());
        assertSame(a.pane, activity.getGLRoot().getContentPane());

        Bundle args = new Bundle();
        args.putString("arg", "x");
        manager.startStateForResult(PageB.class, 5, args);
        assertTrue(manager.getTopState() instanceof PageB);
        activity.onBackPressed();
        assertSame(a, manager.getTopState());
        assertSame(a.pane, activity.getGLRoot().getContentPane());
        // -1 is RESULT_OK. A pauses before B is created, and B is destroyed before A receives the
        // result and resumes.
        assertEquals("[A resume, A pause, B create x, B resume, B destroy, A result 5 -1 v, A resume]",
                LOG.toString());

        manager.startState(PageB.class, args);
        // clearTasks drops the B pushed just before, leaving A on top.
        manager.clearTasks();
        assertSame(a, manager.getTopState());
        manager.resume();
        assertTrue(a.isResumed());
        manager.dumpStack();

        activity.onBackPressed();
        // Backing out of the last page empties the stack and finishes the activity.
        assertNull(manager.getTopState());
        assertTrue(activity.isFinishing());
        // The controller takes the finishing activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }
}

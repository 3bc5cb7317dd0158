/*
 * Checks that GLActionBar, built on a Robolectric-started activity whose theme has no action bar,
 * reports a height of zero and accepts home indicator changes, both by resource id and by a null
 * drawable, without throwing.
 */
package com.selrato.glview.app;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GLActionBarTest {
    public static class BareActivity extends AbstractGLActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The no-action-bar theme is set before super.onCreate, so the activity is created
            // with no action bar for GLActionBar to find.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void homeIndicatorDoesNothingWithoutAnActionBar() {
        GLActionBar bar = new GLActionBar(Robolectric.buildActivity(BareActivity.class).setup().get());
        assertEquals(0, bar.getHeight());
        bar.setHomeAsUpIndicator(0);
        bar.setHomeAsUpIndicator((Drawable) null);
    }
}

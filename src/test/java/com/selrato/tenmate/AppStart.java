/*
 * Launches GarageActivity through AppDriver and prints, without asserting anything, the action bar
 * title, each options menu item with a mark for hidden ones, and the text of any dialog on screen.
 * print walks the view tree depth-first, skips views that are not visible along with their
 * children, and prints every non-empty TextView at one flat indent.
 */
package com.selrato.tenmate;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric (README): launches GarageActivity and prints what the screen
 * shows. Run with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        GarageActivity activity = AppDriver.start();
        System.out.println("== " + activity.getClass().getSimpleName() + " started");
        System.out.println("action bar: " + activity.getSupportActionBar().getTitle());
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // The menu may be null, and the loop then prints nothing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        Dialog dialog = AppDriver.latestDialog();
        // The latest dialog may already be dismissed, so only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of a view that is not visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

package com.selrato.common.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Short notices shown as croutons at the top of a view group.
 */
public class InfoNotice {

    public static void showCrouton(Activity activity, String text, Style style, int parentViewGroupId) {
        Crouton.makeText(activity, text, style, parentViewGroupId).show();
    }

    /**
     * Shows an HTML string resource whose links go to the link listener. A click on the notice
     * itself hides it and calls onClick. Without autoHide the notice stays until it is clicked.
     */
    public static void showHtmlCrouton(Activity activity, int htmlRes, ViewGroup parent,
            Widget.OnLinkClickListener link, final View.OnClickListener onClick, boolean autoHide) {
        final int padding = (int) Widget.getPixelsFromDip(activity, 10);
        final TextView view = new TextView(activity);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(0xee33b5e5);
        view.setTextColor(0xffffffff);
        Widget.setHtmlText(view, Widget.getHtmlText(activity, htmlRes), link);

        final Crouton crouton = (parent != null) ? Crouton.make(activity, view, parent)
                : Crouton.make(activity, view);
        crouton.setConfiguration(new Configuration.Builder()
                .setDuration(autoHide ? Configuration.DURATION_LONG : Configuration.DURATION_INFINITE)
                .build());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crouton.hide(crouton);
                if (onClick != null) {
                    onClick.onClick(v);
                }
            }
        });
        crouton.show();
    }
}

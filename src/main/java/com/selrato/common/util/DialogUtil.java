/*
 * Builds and immediately shows alert dialogs for confirmations, item lists and HTML notices. All
 * HTML variants with a check box go through the private showHtmlDialog. It puts Widget-rendered
 * HTML and a "don't show again" box in a padded scroll view from createHtmlView, and on OK passes
 * the box's state to the caller. The list variants report cancellation in different ways.
 * showSelectDialog maps a cancel to a negative click. showListDialog intercepts the back key so
 * the caller can keep the dialog open. Only showCustumDialog and showListDialog return the dialog
 * for later dismissal.
 */
package com.selrato.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrato.tenmate.R;

import java.util.List;

/**
 * Builds and shows the common alert dialogs. Every method shows the dialog before it returns.
 */
public class DialogUtil {

    /** OK/Cancel dialog; the listener gets both buttons (BUTTON_POSITIVE / BUTTON_NEGATIVE). */
    public static void showConfirmDialog(Activity activity, int titleRes, int messageRes,
            DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons; it tells them apart by its which argument.
        showDialog(activity, activity.getString(titleRes), activity.getString(messageRes),
                listener, listener);
    }

    public static void showDialog(Context context, String title, String message,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // The shown dialog is not returned, so the caller cannot dismiss it in code.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }

    /**
     * Dialog around a custom view. Null title or message are left out; an OK button is added only
     * with a listener.
     */
    public static Dialog showCustumDialog(Context activity, CharSequence title, CharSequence message,
            View content, DialogInterface.OnClickListener ok) {
        // Null parts are skipped. With a null ok there is no button, and the dialog can then only
        // be closed by cancelling it or through the returned Dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (content != null) {
            builder.setView(content);
        }
        if (ok != null) {
            builder.setPositiveButton(android.R.string.ok, ok);
        }
        return builder.show();
    }

    /** Items dialog; picking an item calls onSelect with its index and closes the dialog. */
    public static void showSelectDialog(Activity activity, String title, List<String> items,
            DialogInterface.OnClickListener onSelect) {
        // Without a button or cancel listener, back or an outside touch closes the dialog and the
        // caller hears nothing.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items.toArray(new String[items.size()]), onSelect)
                .show();
    }

    /** As above with a Cancel button; onCancel is also called when the dialog is cancelled. */
    public static void showSelectDialog(Activity activity, String title, List<String> items,
            DialogInterface.OnClickListener onSelect, final DialogInterface.OnClickListener onCancel) {
        // The Cancel button and a cancel by back or outside touch both reach onCancel as a
        // BUTTON_NEGATIVE click, so callers handle one path.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items.toArray(new String[items.size()]), onSelect)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // onCancel may be null; the Cancel button then just closes the dialog.
                        if (onCancel != null) {
                            onCancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                })
                .show();
    }

    /**
     * Items dialog with one extra (positive) button. The back key reaches onCancel while the
     * dialog still shows, so the caller decides whether it closes.
     */
    public static Dialog showListDialog(Activity activity, String title, String[] items,
            DialogInterface.OnClickListener onItem, int positiveTextRes,
            DialogInterface.OnClickListener onPositive, final DialogInterface.OnCancelListener onCancel) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, onItem)
                .setPositiveButton(positiveTextRes, onPositive)
                .setOnCancelListener(onCancel)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Other keys, and back when no onCancel is given, get the default
                        // handling, so back then cancels the dialog normally.
                        if (keyCode != KeyEvent.KEYCODE_BACK || onCancel == null) return false;
                        // Only a completed release counts, so one press calls onCancel once and a
                        // cancelled gesture not at all.
                        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            onCancel.onCancel(dialog);
                        }
                        // The back key down is consumed as well, which stops the dialog from
                        // cancelling itself; closing it is left to onCancel.
                        return true;
                    }
                })
                .show();
    }

    /** HTML dialog with OK and a "don't show again" box, unchecked. */
    public static void showHtmlDialog(Context activity, int htmlRes, Widget.OnLinkClickListener link,
            Widget.OnClickWithCheckedListener l) {
        showHtmlDialog(activity, htmlRes, android.R.string.ok, false, link, l, null);
    }

    /** As above; checked is the initial state of the "don't show again" box. */
    public static void showHtmlDialog(Context activity, int htmlRes, boolean checked,
            Widget.OnLinkClickListener link, Widget.OnClickWithCheckedListener l) {
        showHtmlDialog(activity, htmlRes, android.R.string.ok, checked, link, l, null);
    }

    /**
     * Custom OK text, box unchecked, no Skip button.
     */
    public static void showHtmlDialog(Context activity, int htmlRes, int okTextRes,
            Widget.OnLinkClickListener link, Widget.OnClickWithCheckedListener l) {
        showHtmlDialog(activity, htmlRes, okTextRes, false, link, l, null);
    }

    /** As showHtmlDialog plus a Skip button that calls skip. */
    public static void showSkippableHtmlDialog(Context activity, int htmlRes,
            Widget.OnLinkClickListener link, Widget.OnClickWithCheckedListener l,
            DialogInterface.OnClickListener skip) {
        // A null skip still gets a Skip button, because NO_OP is passed in its place; the button
        // then only closes the dialog.
        showHtmlDialog(activity, htmlRes, android.R.string.ok, false, link, l,
                skip != null ? skip : NO_OP);
    }

    /** HTML dialog without the check box; the listener may be null. */
    public static void showHtmlDialogForce(Context activity, int htmlRes, int okTextRes,
            Widget.OnLinkClickListener link, DialogInterface.OnClickListener l) {
        // Not cancelable, without a check box: OK is the only way out, and with a null l it just
        // closes.
        new AlertDialog.Builder(activity)
                .setView(createHtmlView(activity, htmlRes, link, null))
                .setPositiveButton(okTextRes, l)
                .setCancelable(false)
                .show();
    }

    /**
     * A listener that does nothing, so a button only closes the dialog.
     */
    private static final DialogInterface.OnClickListener NO_OP = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Not cancelable, so the caller's flow always goes on through one of the buttons.
     */
    private static void showHtmlDialog(Context activity, int htmlRes, int okTextRes, boolean checked,
            Widget.OnLinkClickListener link, final Widget.OnClickWithCheckedListener l,
            DialogInterface.OnClickListener skip) {
        // The box is created here so the OK listener can read its state when clicked.
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(R.string.dialog_util_do_not_show_again);
        checkBox.setChecked(checked);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(createHtmlView(activity, htmlRes, link, checkBox))
                .setCancelable(false)
                .setPositiveButton(okTextRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // l may be null; OK still closes the dialog.
                        if (l != null) {
                            l.onClick(dialog, which, checkBox.isChecked());
                        }
                    }
                });
        // The private method adds Skip only for a non-null listener, which is why the public
        // skippable form replaces null with NO_OP.
        if (skip != null) {
            builder.setNegativeButton(R.string.dialog_util_skip, skip);
        }
        builder.show();
    }

    private static View createHtmlView(Context context, int htmlRes, Widget.OnLinkClickListener link,
            CheckBox checkBox) {
        // The padding is 16 dp turned into pixels, so it looks the same across screen densities.
        final int padding = (int) Widget.getPixelsFromDip(context, 16);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        final TextView text = new TextView(context);
        Widget.setHtmlText(text, Widget.getHtmlText(context, htmlRes), link);
        layout.addView(text);
        if (checkBox != null) {
            layout.addView(checkBox);
        }
        // The scroll view lets long HTML scroll inside the dialog, with the check box scrolling
        // along below the text.
        final ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return scroll;
    }
}

package com.selrato.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Small view helpers: display metrics and HTML text whose links are handed to a listener.
 */
public class Widget {

    /** Receives the clicks on the links of an HTML text. */
    public interface OnLinkClickListener {
        void onClick(TextView v, URLSpan span);
    }

    /** A dialog button click that also reports the state of the dialog's check box. */
    public interface OnClickWithCheckedListener {
        void onClick(DialogInterface dialog, int which, boolean checked);
    }

    /** Receives the action links ("action:NAME") handled by OnStandardLinkClickListener. */
    public interface OnActionTypeListener {
        void onAction(String label, String action);
    }

    /** Scheme of the in-app action links. */
    public static final String ACTION_SCHEME = "action:";

    /**
     * Links of the form "action:NAME" (or "action://NAME") go to the action listener with the
     * link text as label; any other URL is opened in a viewer.
     */
    public static class OnStandardLinkClickListener implements OnLinkClickListener {
        private final Activity mActivity;
        private final OnActionTypeListener mListener;

        public OnStandardLinkClickListener(Activity activity, OnActionTypeListener l) {
            mActivity = activity;
            mListener = l;
        }

        @Override
        public void onClick(TextView v, URLSpan span) {
            final String url = span.getURL();
            if (url == null) {
                return;
            }
            if (url.startsWith(ACTION_SCHEME)) {
                String action = url.substring(ACTION_SCHEME.length());
                while (action.startsWith("/")) {
                    action = action.substring(1);
                }
                if (mListener != null) {
                    mListener.onAction(getSpanText(v, span), action);
                }
            } else {
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    LogUtil.w("Widget", "no viewer for " + url, e);
                }
            }
        }
    }

    public static Point getDisplaySize(Context context) {
        final Point size = new Point();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static float getPixelsFromDip(Context context, int dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Text of an HTML string resource. A string already styled by the resource compiler is kept;
     * a string holding markup as text (escaped or CDATA) is parsed as HTML.
     */
    public static CharSequence getHtmlText(Context context, int htmlRes) {
        final CharSequence text = context.getText(htmlRes);
        if (text instanceof Spanned) {
            return text;
        }
        return Html.fromHtml(text.toString().trim());
    }

    /**
     * Shows the HTML text in the view. With a listener, its links call it instead of opening
     * the URL.
     */
    public static void setHtmlText(final TextView view, CharSequence html,
            final OnLinkClickListener listener) {
        final SpannableString text = new SpannableString(html);
        if (listener != null) {
            for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                final int start = text.getSpanStart(span);
                final int end = text.getSpanEnd(span);
                final int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(view, span);
                    }
                }, start, end, flags);
                // kept without effect so the link text can still be found from the span
                text.setSpan(new SpanHolder(span), start, end, flags);
            }
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Text the span covers in the view, or its URL when it cannot be found. */
    static String getSpanText(TextView v, URLSpan span) {
        if (v != null && v.getText() instanceof Spanned) {
            final Spanned text = (Spanned) v.getText();
            for (SpanHolder h : text.getSpans(0, text.length(), SpanHolder.class)) {
                if (h.mSpan == span) {
                    return text.subSequence(text.getSpanStart(h), text.getSpanEnd(h)).toString();
                }
            }
            final int start = text.getSpanStart(span);
            if (start >= 0) {
                return text.subSequence(start, text.getSpanEnd(span)).toString();
            }
        }
        return span.getURL();
    }

    /** Marks the range of a replaced URLSpan. */
    private static class SpanHolder {
        final URLSpan mSpan;

        SpanHolder(URLSpan span) {
            mSpan = span;
        }
    }
}

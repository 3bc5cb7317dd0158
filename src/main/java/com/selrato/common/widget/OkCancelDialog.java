package com.selrato.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An OK/Cancel alert built on show(). The setters chain; a listener returning false from a
 * button click keeps the dialog open.
 */
public class OkCancelDialog {

    public interface OkCancelClickListener {
        /** @return true to close the dialog */
        boolean onOkClicked(DialogInterface dialog);

        /** @return true to close the dialog */
        boolean onCancelClicked(DialogInterface dialog);

        /** The dialog went away without OK or Cancel (back key, touch outside). */
        void onDismiss(DialogInterface dialog);
    }

    protected final Context mContext;
    private int mTitleRes;
    private final int mMessageRes;
    private View mView;
    private OkCancelClickListener mListener;
    private AlertDialog mDialog;
    private boolean mAnswered;

    /** A title or message of 0 is left out. */
    public OkCancelDialog(Context context, int titleRes, int messageRes) {
        mContext = context;
        mTitleRes = titleRes;
        mMessageRes = messageRes;
    }

    public OkCancelDialog setOnClickListener(OkCancelClickListener l) {
        mListener = l;
        return this;
    }

    public OkCancelDialog setTitle(int titleRes) {
        mTitleRes = titleRes;
        if (mDialog != null) {
            mDialog.setTitle(titleRes);
        }
        return this;
    }

    /** Content shown under the message; for subclasses, set before show(). */
    protected void setView(View view) {
        mView = view;
    }

    public void show() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mTitleRes != 0) {
            builder.setTitle(mTitleRes);
        }
        if (mMessageRes != 0) {
            builder.setMessage(mMessageRes);
        }
        if (mView != null) {
            builder.setView(mView);
        }
        // the buttons are rebound after show() so that a false answer keeps the dialog open
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        mAnswered = false;
        mDialog = builder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mAnswered && mListener != null) {
                    mListener.onDismiss(dialog);
                }
            }
        });
        mDialog.show();
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null || mListener.onOkClicked(mDialog)) {
                    close();
                }
            }
        });
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null || mListener.onCancelClicked(mDialog)) {
                    close();
                }
            }
        });
    }

    private void close() {
        mAnswered = true;
        mDialog.dismiss();
    }
}

package com.selrato.glview.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrato.glview.gl.GLRoot;

/**
 * Main-thread Handler whose messages are handled with the GL root's render thread locked, so they
 * can change the view tree safely.
 */
public class SynchronizedHandler extends Handler {
    private final GLRoot mRoot;

    public SynchronizedHandler(GLRoot root) {
        super(Looper.getMainLooper());
        mRoot = root;
    }

    @Override
    public void dispatchMessage(Message message) {
        GLRoot root = mRoot;
        if (root == null) {
            super.dispatchMessage(message);
            return;
        }
        root.lockRenderThread();
        try {
            super.dispatchMessage(message);
        } finally {
            root.unlockRenderThread();
        }
    }
}

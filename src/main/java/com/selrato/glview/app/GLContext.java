/*
 * Declares the services the GL view layer shares: a thread pool, the Android context, the main
 * looper and resources.
 */
package com.selrato.glview.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.selrato.common.task.ThreadPool;

/**
 * Contains all common interfaces 
 */
public interface GLContext {

	public ThreadPool getThreadPool();

	public Context getAndroidContext();

	public Looper getMainLooper();

	public Resources getResources();
}

/*
 * Caches panorama metadata for a single media object and fans one background lookup out to every
 * waiting callback. The first request with no cached value submits a PanoramaMetadataJob to the
 * application's thread pool and queues its callback. Later requests join that queue until
 * onFutureDone stores the result and answers each one. A single lock guards all state, and
 * clearCachedValues either forgets the cached value or cancels a lookup in flight.
 */
package com.selrato.tenmate.app;

import com.selrato.common.data.MediaObject;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.tenmate.data.PanoramaMetadataJob;
import com.selrato.tenmate.util.LightCycleHelper;

import java.util.ArrayList;

// This is a cache for panorama supporting information. This information is cached per media
// object, so it must be cleared when the underlying media objects change.
public class PanoramaMetadataSupport implements FutureListener<LightCycleHelper.PanoramaMetadata> {
    private MediaObject mediaObject;
    private Future<LightCycleHelper.PanoramaMetadata> future;
    private LightCycleHelper.PanoramaMetadata metadata;
    /**
     * Non-null only while a lookup is pending; when it is null and nothing is cached, the next
     * request submits a new job.
     */
    private ArrayList<MediaObject.PanoramaSupportCallback> callbacks;

    /**
     * Guards every field, because callers and onFutureDone can run on different threads.
     */
    private Object lock = new Object();

    public PanoramaMetadataSupport(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void getPanoramaSupport(GalleryApp application,
                                   MediaObject.PanoramaSupportCallback callback) {
        synchronized (lock) {
            if (metadata != null) {
                callback.panoramaInfoAvailable(mediaObject, metadata.mUsePanoramaViewer,
                        metadata.mIsPanorama360);
            } else {
                if (callbacks == null) {
                    callbacks = new ArrayList<MediaObject.PanoramaSupportCallback>();
                    future = application.getThreadPool().submit(
                            new PanoramaMetadataJob(application.getAndroidContext(),
                                    mediaObject.getContentUri()), this);
                }
                callbacks.add(callback);
            }
        }
    }

    public void clearCachedValues() {
        synchronized (lock) {
            // A cached value is simply forgotten so the next request looks it up again. A pending
            // lookup is cancelled, and every waiting callback gets false, false so none is left
            // waiting.
            if (metadata != null) {
                metadata = null;
            } else if (future != null) {
                future.cancel();
                for (MediaObject.PanoramaSupportCallback cb : callbacks) {
                    cb.panoramaInfoAvailable(mediaObject, false, false);
                }
                future = null;
                callbacks = null;
            }
        }
    }

    @Override
    public void onFutureDone(Future<LightCycleHelper.PanoramaMetadata> future) {
        synchronized (lock) {
            metadata = future.get();
            if (metadata == null) {
                // Set to nonpanorama.
                metadata = LightCycleHelper.NOT_PANORAMA;
            }
            for (MediaObject.PanoramaSupportCallback cb : callbacks) {
                cb.panoramaInfoAvailable(mediaObject, metadata.mUsePanoramaViewer,
                        metadata.mIsPanorama360);
            }
            // Resetting both fields marks that no lookup is pending.
            this.future = null;
            callbacks = null;
        }
    }
}

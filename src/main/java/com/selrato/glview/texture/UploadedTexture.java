/*
 * Takes content from onGetBitmap on demand and caches it in mBitmap only until it is uploaded;
 * freeBitmap then hands it to onFreeBitmap, so each subclass decides whether to recycle it. The
 * first upload allocates a power-of-two GL texture and copies the bitmap into its top-left corner.
 * After invalidateContent, the next updateContent rewrites that corner in place under the same
 * texture id. Size queries may load the bitmap early just to learn its dimensions.
 */
package com.selrato.glview.texture;

import android.graphics.Bitmap;

import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

/**
 * A texture whose content is a bitmap given by onGetBitmap(); the bitmap is uploaded when the
 * texture is bound and whenever the content was invalidated.
 */
public abstract class UploadedTexture extends BasicTexture {
    private Bitmap mBitmap;
    /**
     * Starts true, but isContentValid also requires isLoaded, so a new texture counts as invalid
     * until uploaded.
     */
    private boolean mContentValid = true;
    private boolean mOpaque = true;

    protected abstract Bitmap onGetBitmap();

    protected abstract void onFreeBitmap(Bitmap bitmap);

    public UploadedTexture setOpaque(boolean opaque) {
        mOpaque = opaque;
        return this;
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    private Bitmap loadBitmap() {
        if (mBitmap == null) {
            mBitmap = onGetBitmap();
            // Only fills in a size still unknown; subclasses that set it in their constructor keep
            // theirs.
            if (mBitmap != null && mWidth == UNSPECIFIED) {
                setSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
        return mBitmap;
    }

    private void freeBitmap() {
        if (mBitmap != null) {
            onFreeBitmap(mBitmap);
            mBitmap = null;
        }
    }

    @Override
    public int getWidth() {
        // May decode content just to answer a size query, e.g. for ResourceTexture; the bitmap
        // then stays cached until upload.
        if (mWidth == UNSPECIFIED) loadBitmap();
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mWidth == UNSPECIFIED) loadBitmap();
        return mHeight;
    }

    /** The content changed: it is uploaded again on the next updateContent/bind. */
    protected void invalidateContent() {
        // Dropping the cached bitmap makes the next load call onGetBitmap for fresh content.
        if (mBitmap != null) freeBitmap();
        mContentValid = false;
    }

    public boolean isContentValid() {
        return isLoaded() && mContentValid;
    }

    /**
     * Uploads the bitmap when the texture is not loaded or its content is stale.
     */
    public void updateContent(GLCanvas canvas) {
        if (!isLoaded()) {
            uploadToCanvas(canvas);
        } else if (!mContentValid) {
            Bitmap bitmap = loadBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                GL11 gl = canvas.getGLInstance();
                // Rebinds the existing id and overwrites only the content corner, keeping the
                // allocated storage.
                gl.glBindTexture(GL11.GL_TEXTURE_2D, mId);
                gl.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels(bitmap));
            }
            freeBitmap();
            mContentValid = true;
        }
    }

    private void uploadToCanvas(GLCanvas canvas) {
        Bitmap bitmap = loadBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            // No upload and no id, so onBind reports false and the next bind tries again.
            mBitmap = null;
            return;
        }
        // Recomputes the texture size, e.g. a 100x60 bitmap gives a 128x64 texture.
        setSize(bitmap.getWidth(), bitmap.getHeight());
        GL11 gl = canvas.getGLInstance();
        int[] ids = new int[1];
        GLId.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, ids[0]);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Null data only reserves the whole power-of-two storage; the next call fills the bitmap's
        // corner, leaving the rest undefined.
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, mTextureWidth, mTextureHeight, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        gl.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels(bitmap));
        freeBitmap();
        // The id is set only after upload, so isLoaded stays false until the pixels are in place.
        mId = ids[0];
        mContentValid = true;
        // Lets recycle() and yield() unload the texture from this canvas.
        setAssociatedCanvas(canvas);
    }

    // RGBA bytes of the bitmap, the layout GL_RGBA/GL_UNSIGNED_BYTE reads.
    private static ByteBuffer pixels(Bitmap bitmap) {
        // Other configs are converted to ARGB_8888 so the bytes match GL_RGBA/GL_UNSIGNED_BYTE;
        // the temporary copy is recycled below.
        Bitmap src = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Four bytes per pixel: 100x60 needs 24000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(src.getWidth() * src.getHeight() * 4)
                .order(ByteOrder.nativeOrder());
        src.copyPixelsToBuffer(buffer);
        // Rewound so GL reads from the first pixel, not from where copyPixelsToBuffer stopped.
        buffer.position(0);
        if (src != bitmap) src.recycle();
        return buffer;
    }

    @Override
    public boolean onBind(GLCanvas canvas) {
        updateContent(canvas);
        // False when no bitmap could be loaded, so callers skip drawing.
        return isContentValid();
    }

    @Override
    public void recycle() {
        // The GL texture is unloaded first, then any cached bitmap goes through onFreeBitmap.
        super.recycle();
        freeBitmap();
    }
}

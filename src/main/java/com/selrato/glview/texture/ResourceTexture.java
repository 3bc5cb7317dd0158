/*
 * Decodes a drawable resource into an ARGB_8888 bitmap each time the texture needs content, and
 * recycles that bitmap after upload because only this texture holds it.
 */
package com.selrato.glview.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Texture of a drawable resource, decoded whenever it is uploaded.
 */
public class ResourceTexture extends UploadedTexture {
    protected final Context mContext;
    protected final int mResId;

    public ResourceTexture(Context context, int resId) {
        mContext = context;
        mResId = resId;
        // Non-opaque because isOpaque() otherwise returns true.
        setOpaque(false);
    }

    @Override
    protected Bitmap onGetBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(mContext.getResources(), mResId, options);
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // The bitmap came from onGetBitmap alone.
        bitmap.recycle();
    }
}

/*
 * Draws one image on a GL canvas under a transform built from an offset, a uniform scale and a
 * rotation about the canvas center, and lets the user move, pinch-scale and rotate it by touch.
 * The image is either a bitmap-backed screen nail from the model or, when an image-show editor is
 * attached, that editor's filtered bitmap. Touch events go through TouchManager into
 * onTouchManagerUpdated, which changes mPosition, mScale and mAngle. render then marks the cached
 * transform stale, so updateTransform rebuilds the matrices, bounding rects and rotate-button rect
 * on next use. setModel or notifyModelInvalidated supply the image size, and setCanvasSize (run by
 * initialize) sets the center that every transform uses.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.selrato.common.Utils;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.gestures.TouchManager;
import com.selrato.common.math.Vector2D;
import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.anim.Animation;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.glview.texture.ResourceTexture;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.ui.BitmapTileProvider;
import com.selrato.tenmate.ui.TileImageViewAdapter;
import com.selrato.tenmate.ui.view.TileImageView;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class GLScaleView extends GLView {

  /**
   * Compared against mImageHeight in initialize, and as the literal -1 in calculateTarget, to skip
   * animation setup while the size is unknown.
   */
  public static final int SIZE_UNKNOWN = -1;
  /**
   * When non-null, getBitmap and drawBitmap(GLCanvas) use this editor's filtered bitmap instead of
   * mScreenNail.
   */
  protected ImageShowInterface mRefImageShow = null;
  protected TileImageView.Model mModel;
  protected BitmapScreenNail mScreenNail;

  /**
   * Keeps its own pan and scale values, separate from mPosition and mScale; initialize and
   * startAnimationTo drive it.
   */
  private AnimationController animation = new AnimationController();

  /**
   * Snapshot taken by storeOriginal so that restoreOriginal can put the unfiltered nail back.
   */
  protected BitmapScreenNail mOriginalNail;
  
  /**
   * Maps image pixel coordinates to canvas coordinates; rebuilt by updateTransform.
   */
  protected Matrix mTransform = new Matrix();
  /**
   * Same as mTransform, plus a prescale that compensates for a drawn bitmap whose size differs
   * from mImageWidth x mImageHeight.
   */
  protected Matrix mScaledTransform = new Matrix();
  /**
   * Offset of the image center from the canvas center, in canvas pixels; drags add to it.
   */
  protected Vector2D mPosition = new Vector2D();
  protected float mScale = 1;
  /**
   * Angles are kept in radians; getRotate and getOriginalRotate convert them to degrees.
   */
  protected float mOriginalAngle = 0;
  protected float mAngle = 0;
  protected int mCanvasWidth;
  protected int mCanvasHeight;
  protected int mImageWidth, mImageHeight;
  /**
   * Half the canvas size, from integer division in setCanvasSize: a width of 1081 gives 540, and
   * getCanvasSize then reports 1080.
   */
  private int centerX = 0;
  private int centerY = 0;
  /**
   * onTouchManagerUpdated reads one or two pointers from it.
   */
  protected TouchManager mTouchManager = new TouchManager(2);
  private int touchState = 0;
  /**
   * The next three rects are written by updateTransform and returned by the getters as the same
   * objects, not copies.
   */
  RectF rect = new RectF();
  RectF scaledRect = new RectF();
  RectF buttonRect = new RectF();
  /**
   * Refreshed only when getInvertMatrix is called with compOnly false.
   */
  Matrix invertMatrix = new Matrix();
  Matrix scaledInvertMatrix = new Matrix();
  /**
   * Cleared after every render and set at the end of updateTransform; getters rebuild the matrices
   * while it is false. volatile makes a write on one thread visible to reads on others.
   */
  private volatile boolean transformValid = false;
  private final AbstractGalleryActivity activity;
  private boolean texturesReleased;
  
  /**
   * Minimum gap in pixels between the rotate button and the display edges.
   */
  int margin = 5;

  /**
   * Static, so all instances share them; the first constructor call loads them.
   */
  static ResourceTexture cropTexture, rotateTexture;
  protected boolean mSelected = false;

  /**
   * Applied to the GL canvas before the image is drawn.
   */
  private float alpha = 1f;

  /**
   * The image center captured when a press starts on the rotate button. It is passed to
   * mTouchManager.update and makes onTouchManagerUpdated take the scale/rotate branch even with
   * one finger.
   */
  private Vector2D forcePoint = null;
  /**
   * GL texture made from the editor's filtered bitmap; drawBitmap rebuilds it when the bitmap
   * changes.
   */
  BitmapTexture filteredTexture;

  /**
   * Loads the shared button textures on first construction and starts from an identity transform.
   */
  public GLScaleView(final AbstractGalleryActivity ag) {
    activity = ag;
    if(cropTexture==null) {
      cropTexture = new ResourceTexture(activity.getAndroidContext(), R.drawable.camera_crop_holo);
    }
    if(rotateTexture==null) {
      rotateTexture = new ResourceTexture(activity.getAndroidContext(), R.drawable.ic_action_rotation);
    }
    mTransform.reset();
  }

  /**
   * With isDeep, the nails, model, matrices, rects and touch manager are duplicated. Otherwise
   * they are shared by reference, so rebuilding one view's transform writes into the matrix
   * objects the other view reads. Scalar state and mPosition are copied in both cases.
   */
  public GLScaleView(GLScaleView org, boolean isDeep) {
    activity = org.activity;
    if(org==null) {
      LogUtil.w("GLScaleView","try to copy null object");
      return;
    }
    if(isDeep) {
      mOriginalNail = (org.mOriginalNail!=null) ? new BitmapScreenNail(org.mOriginalNail) : null;
      mModel = org.mModel.clone();
      // The deep copy shows the cloned model's nail, not org.mScreenNail.
      mScreenNail = (BitmapScreenNail) mModel.getScreenNail();
      mTransform = new Matrix(org.mTransform);
      mScaledTransform = new Matrix(org.mScaledTransform);
      invertMatrix = new Matrix(org.invertMatrix);
      scaledInvertMatrix = new Matrix(org.scaledInvertMatrix);
      mTouchManager = new TouchManager(org.mTouchManager);
      rect = new RectF(org.rect);
      scaledRect = new RectF(org.scaledRect);
      buttonRect = new RectF(org.buttonRect);
      mRefImageShow = org.mRefImageShow;
    } else {
      mScreenNail = org.mScreenNail;
      mOriginalNail = org.mOriginalNail;
      mRefImageShow = org.mRefImageShow;
      mModel = org.mModel;
      mTransform = org.mTransform;
      mScaledTransform = org.mScaledTransform;
      invertMatrix = org.invertMatrix;
      scaledInvertMatrix = org.scaledInvertMatrix;
      mTouchManager = org.mTouchManager;
      rect = org.rect;
      scaledRect = org.scaledRect;
      buttonRect = org.buttonRect;
    }
    // Always a fresh vector, even in a shallow copy, so dragging one view does not move the
    // other's offset.
    mPosition = new Vector2D(org.mPosition);
    mCanvasWidth = org.mCanvasWidth;
    mCanvasHeight = org.mCanvasHeight;
    mScale = org.mScale;
    mAngle = org.mAngle;
    mOriginalAngle = org.mOriginalAngle;
    centerX = org.centerX;
    centerY = org.centerY;
    texturesReleased = org.texturesReleased;
    touchState = org.touchState;
    mImageWidth = org.mImageWidth;
    mImageHeight = org.mImageHeight;
    transformValid =  org.transformValid;
  }

  // Debug logging hook; intentionally does nothing.
  private static void debug(String msg) {
  }

  /**
   * With recycleBitmap and a BitmapTexture nail, only the Android bitmap is recycled, and only if
   * it is not already recycled; in every other case the nail's own recycle runs.
   */
  protected void releaseModel(boolean recycleBitmap) {
    ScreenNail nail = mModel.getScreenNail();
    if(nail instanceof BitmapTexture && recycleBitmap) {
      if(!((BitmapTexture)nail).getBitmap().isRecycled()) ((BitmapTexture)nail).getBitmap().recycle();
    } else {
      nail.recycle();
    }
  }

  /**
   * A null model returns early and leaves the old nail and size in place; a non-null model passes
   * through notifyModelInvalidated.
   */
  public void setModel(TileImageView.Model model) {
    mModel = model;
    if(mModel==null) return;
    notifyModelInvalidated();
  }
  
  /**
   * The previous snapshot is recycled with recycle(true) before a new one is taken from the
   * current nail.
   */
  public void storeOriginal() {
    if(mOriginalNail!=null) {
      mOriginalNail.recycle(true);
    }
    if(mScreenNail != null) {
      mOriginalNail = new BitmapScreenNail(mScreenNail);
    }
  }
  
  /**
   * The current nail is released with recycle(false), the stored original becomes current, and the
   * slot is emptied, so a second call does nothing.
   */
  public void restoreOriginal() {
    if(mOriginalNail != null) {
      if(mScreenNail != null) {
        mScreenNail.recycle(false);
      }
      mScreenNail = mOriginalNail;
      mOriginalNail = null;
    }
  }
  
  public void discardOriginal(boolean recycleBitmap) {
    if(mOriginalNail !=null) {
      mOriginalNail.recycle(recycleBitmap);
      mOriginalNail = null;
    }
  }
  
  /**
   * Swaps between an editor's filtered preview and the plain image while holding the render lock.
   * With an editor and isToOriginalImageShow, the current nail is saved as the original and
   * replaced by the filtered bitmap. With null, a fresh nail is built from the previous editor's
   * applied original when isToOriginalImageShow is set or nothing is stored; otherwise the stored
   * original is restored. mRefImageShow is assigned last, exceptions are logged, and the lock is
   * always released.
   */
  public void setImageShow(ImageShowInterface imageShow, boolean isToOriginalImageShow) {
    lockRendering();
    try{
      if(imageShow!=null) {
        debug("setImageShow:"+imageShow.getName());
        // Asks the editor to produce its filtered images before one is read.
        imageShow.requestFilteredImages();

        Bitmap bitmap = imageShow.getFilteredImage();
        if(bitmap!=null && !bitmap.isRecycled() && isToOriginalImageShow) {
          storeOriginal();
          debug("setImageShow: imageshow has bitmap:"+bitmap);
          if(mScreenNail!=null && !mScreenNail.isEmpty()) {
            mScreenNail.recycle(false);
          }
          mScreenNail = new BitmapScreenNail(bitmap).setOpaque(false);
          debug(String.format("setImageShow: ImageSize: (%d, %d) -> (%d, %d)", mImageWidth, mImageHeight, bitmap.getWidth(), bitmap.getHeight()));
          invalidate();
        } else {
          LogUtil.w("GLScaleView","no filtered image from image show");
        }
      } else {
        if(isToOriginalImageShow || mOriginalNail == null) {
          discardOriginal(true);
          // generate new screennail
          if(mRefImageShow != null) {
            // Applies pending panel edits so the filtered original reflects them; the size of that
            // bitmap becomes the new image size.
            mRefImageShow.getPanelController().apply();
            Bitmap originalBmp = mRefImageShow.getFilteredOriginalImage();
            if(mScreenNail!=null && !mScreenNail.isEmpty()) {
              mScreenNail.recycle(false);
            }
            mScreenNail = new BitmapScreenNail(originalBmp).setOpaque(false);
            debug(String.format("unsetImageShow: ImageSize: (%d, %d) -> (%d, %d)", mImageWidth, mImageHeight, originalBmp.getWidth(), originalBmp.getHeight()));
            mImageWidth = originalBmp.getWidth();
            mImageHeight = originalBmp.getHeight();
          }
        } else {
          restoreOriginal();
        }
        // The editor's cached texture is recycled because the editor no longer drives drawing.
        if(filteredTexture!=null) {
          filteredTexture.recycle();
        }
        invalidate();
      }
      mRefImageShow = imageShow;
    } catch(Exception e) {
      LogUtil.e("GLScaleView","setImageShow",e);
    } finally{
      unlockRendering();
    }
  }
  
  public BitmapScreenNail getScreenNail() {
    return mScreenNail;
  }


  /**
   * Returns the editor's filtered bitmap whenever an editor is attached and returns one; otherwise
   * the nail's bitmap, or null if there is no non-empty nail.
   */
  public Bitmap getBitmap() {
    Bitmap bitmap = null;
    if(mScreenNail!=null && !mScreenNail.isEmpty()) bitmap = mScreenNail.getBitmap();
    if(mRefImageShow!=null) {
      Bitmap fimage = mRefImageShow.getFilteredImage();
      if(fimage!=null) {
        debug(String.format("size : imgshow: (%d, %d), texture: (%d, %d)",
            fimage.getWidth(), fimage.getHeight(),
            bitmap==null ? -1 : bitmap.getWidth(), bitmap==null ? -1 : bitmap.getHeight()));
        bitmap = fimage;
      } else {
        LogUtil.w("GLScaleView", "getBitmap: null bitmap from imageshow");        
      }
    }
    return bitmap;
  }
  
  /**
   * Ratio of the drawn bitmap to the image size: a 500x250 filtered bitmap over a 1000x500 image
   * gives {0.5, 0.5}. Returns null when there is no bitmap, which leaves mScaledTransform equal to
   * mTransform.
   */
  @Nullable
  protected float[] getScaleXY() {
    float[] ret = new float[2];
    Bitmap bitmap = getBitmap();
    if(bitmap==null) return null;
    ret[0] = (float)bitmap.getWidth() / (float)mImageWidth;
    ret[1] = (float)bitmap.getHeight() / (float)mImageHeight;
    debug("scaleXY:" + ret[0]+", "+ret[1]);
    return ret;
  }
  
  /**
   * Frees the current texture and the old model's nails, then wraps a new nail sized to newBitmap
   * in a fresh TileImageViewAdapter. A null bitmap, or the one already shown, returns early.
   * mImageWidth and mImageHeight are left unchanged here.
   */
  public void replaceBitmap(Bitmap newBitmap) {
    if(newBitmap==null || newBitmap==mScreenNail.getBitmap()) return;
    // free current texture regardless of old new bitmap state
    mScreenNail.recycle(false);
    if(mModel!=null && mModel instanceof BitmapTileProvider) {
      ((BitmapTileProvider)mModel).recycle(true);
    }
    if(mModel!=null && mModel instanceof TileImageViewAdapter) {
      ScreenNail nail = mModel.getScreenNail();
      if(nail instanceof BitmapScreenNail) {
        ((BitmapScreenNail)nail).recycle(true); 
      } else {
        nail.recycle();
      }
      ((TileImageViewAdapter)mModel).clear();
    }

    // create new model
    mModel = new TileImageViewAdapter();
    // create texture from the new bitmap which is not opaque
    BitmapScreenNail nail = new BitmapScreenNail(newBitmap);
    ((TileImageViewAdapter)mModel).setScreenNail(nail,newBitmap.getWidth(),newBitmap.getHeight());
    // set the created screen nail to use in drawing
    mScreenNail = nail;
    mScreenNail.setOpaque(false);
    invalidate();
  }
  
  /**
   * Undoes freeTextures by rebinding mScreenNail to the model's nail; it does nothing unless
   * textures were released. A BitmapTileProvider model was set to null on release, so the nail
   * stays null.
   */
  public void prepareTextures() {
    if(texturesReleased) {
      debug("prepareTextures from model:"+(mModel==null ? null : ((BitmapScreenNail) mModel.getScreenNail()).getBitmap()));
      texturesReleased = false;
      mScreenNail = mModel==null ? null : (BitmapScreenNail) mModel.getScreenNail();
    }
  }
  
  /**
   * The texturesReleased flag makes repeat calls skip everything but discardOriginal until
   * prepareTextures clears it. A BitmapTileProvider model is recycled and dropped. A
   * TileImageViewAdapter model is kept, and its nail is recycled only when isToRecycleBitmap is
   * set.
   */
  public void freeTextures(boolean isToRecycleBitmap) {
    synchronized (this) {
      lockRendering();
      try {
        discardOriginal(isToRecycleBitmap);
        if(!texturesReleased) {
          texturesReleased = true;
          if(mModel!=null && mModel instanceof BitmapTileProvider) {
            ((BitmapTileProvider)mModel).recycle(isToRecycleBitmap);
            mModel = null;
          } else if(mModel!=null && mModel instanceof TileImageViewAdapter) {
            ScreenNail nail = mModel.getScreenNail();
            if(isToRecycleBitmap && nail instanceof BitmapScreenNail) {
              ((BitmapScreenNail)nail).recycle(isToRecycleBitmap);
            } else if(isToRecycleBitmap) {
              LogUtil.w("GLScaleView", "freeTextures: unknown nail:" +nail);
              nail.recycle();
            }              
          }    
          if(mScreenNail!=null) {
            mScreenNail.recycle(isToRecycleBitmap);
          }
          mScreenNail = null;
        }
      } catch(Exception e) {
        LogUtil.e("GLScaleView","freeTexture:"+isToRecycleBitmap, e);
      } finally {
        unlockRendering();
      }
    }
  }
  
  /**
   * A null model frees everything with bitmaps recycled and sets the size to 0x0. Otherwise the
   * model's nail, cast to BitmapScreenNail, becomes the drawn nail and sets the image size.
   */
  public void notifyModelInvalidated() {
    if(mModel==null) {
      freeTextures(true);
      mImageWidth=0;mImageHeight=0;
    } else {
      BitmapScreenNail nail = (BitmapScreenNail) mModel.getScreenNail();
      nail.setOpaque(false); // don't want to draw background
      mScreenNail = nail;
      mImageWidth = nail.getWidth();
      mImageHeight = nail.getHeight();
      debug("ModelInvalidated:" + mImageWidth + "," + mImageHeight);
    }
    invalidate();
  }

  private static float toDegrees(float radian) {
    return (float) (radian * 180.0 / Math.PI);
  }

  private static float toRadians(float degree) {
    return (float) (degree * Math.PI / 180.0);
  }

  /**
   * Expands the 3x3 matrix into a column-major 4x4: the 2D translation goes to indices 12 and 13,
   * z passes through with 1 at index 10, and the perspective terms values[6] and values[7] are
   * dropped.
   */
  public static float[] matrixToArray(Matrix m) {
    float[] da = new float[16];
    float[] values = new float[9];
    m.getValues(values);
    da[0] = values[0];//Xscale
    da[4] = values[1];//Xskew
    da[8] = 0;//0
    da[12] = values[2];//X
    da[1] = values[3];//Yskew
    da[5] = values[4];//Yscale
    da[9] = 0;//0
    da[13] = values[5];//Y
    da[2] = 0;//0
    da[6] = 0;//0
    da[10] = 1;//1
    da[14] = 0;//0
    da[3] = 0;//unused
    da[7] = 0;//unused
    da[11] = 0;//unused
    da[15] = values[8];//1
    return da;
  }
  
  /**
   * With compOnly true, a stale transform is rebuilt but the previous inverse is returned
   * unchanged. With false, the inverse is recomputed; if mTransform cannot be inverted (for
   * example mScale 0), Matrix.invert leaves invertMatrix as it was.
   */
  public Matrix getInvertMatrix(boolean compOnly) {
    try {
      if(!transformValid) updateTransform();
      if(!compOnly) mTransform.invert(invertMatrix);
    } catch (Exception e) {
      LogUtil.e("GLScaleView","getInvertMatrix",e);
    }
    return invertMatrix;
  }
  
  public Matrix getScaledInvertMatrix(boolean compOnly) {
    try {
      if(!transformValid) {
        updateTransform();
      }
      if(!compOnly) mScaledTransform.invert(scaledInvertMatrix);
    } catch (Exception e) {
      LogUtil.e("GLScaleView","getScaledInvertMatrix",e);
    }
    return scaledInvertMatrix;
  }
  
  public Matrix getTransform() {
    return mTransform;
  }
  
  public Matrix getScaledTransform() {
    return mScaledTransform;
  }
  
  /**
   * Maps the canvas point back into image space, so a rotated image is tested against its true
   * outline. The right and bottom edges are exclusive: on a 100x50 image, a point mapping to (100,
   * 10) is outside.
   */
  public boolean inRect(float x, float y) {
    if(!transformValid) updateTransform();
    float[] pnt = new float[] {x,y};
    getInvertMatrix(false).mapPoints(pnt);
    return pnt[0]>=0 && pnt[1]>=0 && pnt[0]<mImageWidth && pnt[1]<mImageHeight;
  }
  
  public RectF getRect() {
    if(!transformValid) updateTransform();
    return rect;
  }

  public RectF getButtonRect() {
    if(!transformValid) updateTransform();
    return buttonRect;
  }

  public RectF getScaledRect() {
    if(!transformValid) updateTransform();
    return scaledRect;
  }
  
  /**
   * Returns the axis-aligned bounds of an image-pixel rect in canvas coordinates, so a rotated
   * rect gets larger.
   */
  public RectF transRect(RectF rect) {
    if(rect==null) return null;
    if(!transformValid) updateTransform();
    
    RectF ret = new RectF();
    mTransform.mapRect(ret, rect);
    return ret;
  }

  public float getOriginalRotate() {
    return toDegrees(mOriginalAngle);
  }

  public float getRotate() {
    return toDegrees(mAngle);
  }

  /**
   * Builds the matrix in this order: move the image center to the origin, rotate, scale, move
   * back, then shift the center to the canvas center plus mPosition. Example: image 200x100,
   * center (540, 960), position (10, 0). Pixel (100, 50) goes to (0, 0), stays there through
   * rotate and scale, becomes (100, 50), then ends at (550, 960).
   */
  private void updateTransform() {
    float angle = toDegrees(mAngle);
    float w = mImageWidth;
    float h = mImageHeight;
    float hw = w / 2.0f;
    float hh = h / 2.0f;
    mTransform.reset();
    mScaledTransform.reset();
    mTransform.postTranslate(-hw, -hh);
    mTransform.postRotate(angle);
    mTransform.postScale(mScale, mScale);
    mTransform.postTranslate(hw, hh);
    mTransform.postTranslate(centerX + mPosition.getX() - hw, centerY + mPosition.getY() - hh);

    mScaledTransform.postTranslate(centerX + mPosition.getX(),centerY + mPosition.getY());
    // mScaledTransform ends as a copy of mTransform. The prescale by the inverse ratio then places
    // a downsampled bitmap where the full image would be: at ratio 0.5, bitmap pixel (50, 25) maps
    // like image pixel (100, 50).
    mScaledTransform.set(mTransform);

    float[] scaleXY = getScaleXY();
    if(scaleXY!=null) {
      mScaledTransform.preScale(1.0f/scaleXY[0], 1.0f/scaleXY[1]);
    }

    rect.set(0, 0, w, h);
    scaledRect.set(0, 0, w, h);
    mTransform.mapRect(rect);
    mScaledTransform.mapRect(scaledRect);

    // The button sits under scaledRect's bottom-right corner, sized to the rotate icon. The checks
    // below shift it back inside margin of the display size, not the canvas, handling each axis
    // separately; the left edge wins if the button cannot fit.
    buttonRect.set(scaledRect.right - rotateTexture.getWidth(), scaledRect.bottom, scaledRect.right, scaledRect.bottom + rotateTexture.getHeight());

    Point size = DeviceUtil.getDisplaySize(activity);
    int width = size.x;
    int height = size.y;

    if(buttonRect.left < margin) {
      buttonRect.offset(margin - buttonRect.left, 0);
    } else if(buttonRect.right > width - margin) {
      buttonRect.offset(width - margin - buttonRect.right, 0);
    }
    if(buttonRect.top < margin) {
      buttonRect.offset(0, margin - buttonRect.top);
    } else if(buttonRect.bottom > height - margin) {
      buttonRect.offset(0, height - margin - buttonRect.bottom);
    }

    // Set only after every step, so an exception partway through leaves the flag false and the
    // next getter tries again.
    transformValid = true;
    debug("transform9:" +mTransform.toShortString());
  }

  /**
   * Requires w*h > 0; the center is taken as integer halves.
   */
  public void setCanvasSize(int w, int h) {
    MyDebugUtils.assertTrue(w*h>0);
    centerX = w / 2;
    centerY = h / 2;
    mCanvasWidth = w;
    mCanvasHeight = h;
    debug(String.format("setCanvasSize: center (%d, %d), canvas(%d,%d)",centerX, centerY, mCanvasWidth, mCanvasHeight));
  }

  public int[] getCanvasSize() {
    return new int[] { 2 * centerX, 2 * centerY };
  }

  public void initialize(int w, int h, float angle)
  {
    initialize(w, h, angle, 0.5f);
  }
  
  /**
   * Fits the image into ratio of the canvas on the tighter axis, capped at 10x, resets rotation to
   * angle and the offset to zero. Example: canvas 1080x1920, image 2000x1000, ratio 0.5 gives
   * min(0.27, 0.96) = 0.27. With a known size, the animation controller starts at that scale and,
   * when visible, snaps to a target.
   */
  public void initialize(int w, int h, float angle, float ratio) {
    debug(String.format("initialize: (%d, %d), rot: %f, ratio:%f", w, h, angle,ratio));
    setCanvasSize(w, h);
    mScale = Math.min(Math.min( Math.abs((float)mCanvasWidth*ratio/(float)mImageWidth), 10.0f),
               Math.min(Math.abs((float)mCanvasHeight*ratio/(float)mImageHeight), 10.0f));
    mOriginalAngle = toRadians(angle);
    mAngle = mOriginalAngle;
    mPosition.set(0, 0);
    if(this.mImageHeight!=SIZE_UNKNOWN) {
      animation.setCurrentValues(0, 0, mScale);
      if (getVisibility() == GLView.VISIBLE) {
        animation.snapToTarget(getRect());
      }
    }

    debug("initialize: scale:"+mScale);
  }

  /**
   * Restores saved parameters instead of fitting. mOriginalAngle comes from angle but mAngle comes
   * from params, so getRotate and getOriginalRotate can differ.
   */
  public void initialize(int w, int h, float angle, ArrayList<Float> params, boolean isParamsAbsolute) {
    setCanvasSize(w, h);
    if(params!=null) setParameters(params, isParamsAbsolute);
    mOriginalAngle = toRadians(angle);
    if(this.mImageHeight!=SIZE_UNKNOWN) {
      animation.setCurrentValues(Math.round(mPosition.x), Math.round(mPosition.y), mScale);
      if (getVisibility() == GLView.VISIBLE) {
        animation.snapToTarget(getRect());
      }
    }
  }

  /**
   * @return ArrayList<scale, rotate, tx, ty>
   */
  final ArrayList<Float> getParameters() {
    // The angle here is in radians, unlike getRotate.
    MyArrayList<Float> ret = new MyArrayList<Float>(mScale, mAngle, mPosition.getX(), mPosition.getY());
    debug("params:"+ret.toString());
    return ret;
  }

  /**
   * @param params ArrayList<scale, rotate, tx, ty>
   */
  protected void setParameters(ArrayList<Float> params, boolean isParamsAbsolute) {
    MyDebugUtils.assertTrue(params.size()>=4);
    debug("setParameters:"+params);
    mScale = params.get(0);
    mAngle = params.get(1);
    if(isParamsAbsolute) {
      mPosition.set(mImageWidth*params.get(2), mImageHeight*params.get(3));
    } else {
      mPosition.set(params.get(2), params.get(3));
    }
    debug("setParameters:real translate:"+mPosition);
    invalidate();
  }
  
  public void onUpdateParentModel(int newCenterX, int newCenterY) {
    debug(String.format("onUpdateParentPosition: Center:(%d, %d)",newCenterX, newCenterY));
  }
  
  /**
   * rect is normalized to the image. Nothing happens if the rect already fills 40–80% of the view
   * on both axes and lies more than 64 pixels inside every edge. Otherwise the animation restarts
   * from its current values toward a new target.
   */
  public void startAnimationTo(RectF rect) {
    if(animation!=null) {
      RectF sr = animation.toScreenRect(rect, new RectF());
      int w = getWidth(), h=getHeight();
      float rr = sr.width()/(float)w, rh=sr.height()/(float)h;
      if(rr>=0.4f && rr<0.8f && rh>=0.4f && rh<0.8f &&
         sr.left>=64 && sr.right<w-64 && sr.top>=64 && sr.bottom<h-64) {
        return; // no need to change
      }
      animation.startX = animation.currentX;
      animation.startY = animation.currentY;
      animation.startScale = animation.currentScale;

      animation.calculateTarget(rect);
      animation.start();
    }
  }
  
  /**
   * Animates the pan offset (pixels from the image center) and the scale along a decelerating
   * curve; Animation calls onCalculate with the eased progress.
   */
  final class AnimationController extends Animation {

    private int targetX;
    private int targetY;
    private float targetScale;

    int startX;
    int startY;
    float startScale;

    int currentX;
    int currentY;
    float currentScale;

    public AnimationController() {
      setDuration(1250);
      setInterpolator(new DecelerateInterpolator(4f));
    }

    public final void setCurrentValues(int x, int y, float scale) {
      this.currentX = x;
      this.currentY = y;
      this.currentScale = scale;
    }

    /**
     * Moves to the target immediately, with no animation, and stops any running one.
     */
    public final void snapToTarget(RectF target) {
      calculateTarget(target);
      forceStop();
      startX = currentX = targetX;
      startY = currentY = targetY;
      startScale = currentScale = targetScale;
    }
    
    /**
     * View position = view center + (image point − pan-shifted image center) × scale. Example:
     * view 1000 wide, image 2000 wide, currentX 0, scale 0.5, rect.left 0.25 gives 500 + (500 −
     * 1000) × 0.5 = 250.
     */
    public final RectF toScreenRect(RectF rect, RectF ret) {
      float hw = getWidth() * 0.5f;
      float hh = getHeight() * 0.5f;
      // the offset is from the image center
      int tx = currentX + mImageWidth / 2, ty = currentY + mImageHeight / 2;
      float sc = currentScale;
      ret.set(hw + (rect.left * mImageWidth - tx) * sc,
              hh + (rect.top * mImageHeight - ty) * sc,
              hw + (rect.right * mImageWidth - tx) * sc,
              hh + (rect.bottom * mImageHeight - ty) * sc);
      return ret;
    }

    /**
     * Blends linearly from the start values to the targets, rounding the offsets to ints, and
     * stops early once all three values equal their targets.
     */
    @Override
    protected final void onCalculate(float progress) {
      currentX = Math.round(startX + (targetX - startX) * progress);
      currentY = Math.round(startY + (targetY - startY) * progress);
      currentScale = startScale + (targetScale - startScale) * progress;
      if (currentX == targetX && currentY == targetY && currentScale == targetScale) {
        forceStop();
      }
    }

    /**
     * Since w = mScale × mImageWidth, the scale works out to clamp(0.6 × mScale / max(rect width,
     * rect height), mScale, 50). With mScale 0.5 and a 0.25 × 0.25 rect, that gives 1.2. The
     * center follows the rect only on an axis where the zoomed image exceeds w or h, clamped so
     * the view stays inside the image; otherwise that axis stays centered.
     */
    final void calculateTarget(RectF rect) { // rect position [0.0 < 1.0]
      debug("calculateTarget:"+rect);
      float w = mScale * mImageWidth;
      float h = mScale * mImageHeight;
      debug(String.format("size: (%f, %f), image: (%d, %d)", w, h, mImageWidth, mImageHeight));
      if(mImageWidth==-1) {
        LogUtil.w("AnimationController","ImageSize is unknown");
        return;
      }

      float minScale = Math.min(w / mImageWidth, h / mImageHeight);

      float scale = Utils.clamp((Math.min(w / (rect.width() * mImageWidth), h / (rect.height() * mImageHeight)) * 0.6f), minScale, 50);
      debug("scale :"+scale+", min:"+minScale);
      int cx = Math.round(mImageWidth * (rect.left + rect.right) * 0.5f);
      int cy = Math.round(mImageHeight * (rect.top + rect.bottom) * 0.5f);

      if (Math.round(mImageWidth * scale) > w) {
        int bound = Math.round((w * 0.5f) / scale);
        cx = Utils.clamp(Math.round(mImageWidth * (rect.left + rect.right) / 2), bound, mImageWidth - bound);
      } else {
        cx = mImageWidth / 2;
      }
      if (Math.round(mImageHeight * scale) > h) {
        int bound = Math.round((h * 0.5f) / scale);
        cy = Utils.clamp(Math.round(mImageHeight * (rect.top + rect.bottom) / 2), bound, mImageHeight - bound);
      } else {
        cy = mImageHeight / 2;
      }
      targetX = cx - mImageWidth / 2;
      targetY = cy - mImageHeight / 2;
      targetScale = scale;
      debug("calculated:"+targetScale+ ", "+ targetX +"," + targetY );
    }
  }

  /**
   * Invalidates the transform after drawing, so the next frame or getter applies any change to
   * position, scale or angle.
   */
  @Override
  public void render(GLCanvas canvas) {
    drawBitmap(canvas);
    transformValid  = false; // need to reset to fit next frame
    super.render(canvas);
  }

  /**
   * Software-canvas path: always rebuilds the transform and applies zoomCenter in image space
   * after mTransform. It draws getBitmap's bitmap at its own pixel size, and only when mScreenNail
   * is set.
   */
  public void drawBitmap(Canvas canvas, PointF zoomCenter) {
    updateTransform();

    canvas.save();
    canvas.concat(mTransform); // should multiply current matrix
    if(zoomCenter!=null) {
      canvas.translate(zoomCenter.x, zoomCenter.y);
    }

    try {
      if(mScreenNail!=null) {
        Bitmap bmp = getBitmap();
        canvas.drawBitmap(bmp, 0,0, new Paint(Paint.FILTER_BITMAP_FLAG));
      }
    } finally {
      canvas.restore();
    }
  }

  public void setSelected(boolean selected) {
    mSelected = selected;
  }
  
  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }
  
  /**
   * GL path: with an editor attached, the filtered bitmap is cached as filteredTexture and
   * stretched to mImageWidth x mImageHeight; otherwise the screen-nail texture is drawn. The
   * rotate button is drawn after restore, in canvas coordinates, only while selected and with no
   * first pointer pressed.
   */
  public void drawBitmap(GLCanvas canvas) {
    if(!transformValid) {
      updateTransform();
    }
    
    canvas.save(GLCanvas.SAVE_FLAG_ALL); // save all state
    canvas.multiplyMatrix(GLScaleView.matrixToArray(mTransform), 0);

    try {
      canvas.setAlpha(alpha);
      if(mRefImageShow!=null) {
        mRefImageShow.requestFilteredImages();
        Bitmap bmp = getBitmap();
        if(bmp!=null && !bmp.isRecycled()) {
          if(filteredTexture==null) {
            filteredTexture = (BitmapTexture) new BitmapTexture(bmp).setOpaque(false);
          } else if(!filteredTexture.getBitmap().equals(bmp)){
            filteredTexture.recycle();
            filteredTexture = (BitmapTexture) new BitmapTexture(bmp).setOpaque(false);
          }
          canvas.drawTexture(filteredTexture, 0,0, mImageWidth, mImageHeight);
        } else {
          LogUtil.e("GLScaleView","drawBitmap: material bitmap is null");
        }
      } else if(mScreenNail!=null && !mScreenNail.isEmpty()){
        debug("drawBitmap:" + mScreenNail +", width="+mImageWidth+", height="+mImageHeight);
        canvas.drawTexture(mScreenNail.getBitmapTexture(), 0,0, mImageWidth, mImageHeight);
      } else {
        LogUtil.e("GLScaleView","drawBitmap",new NullPointerException("screen nail is null"));
      }
    } catch(Exception e) {
      LogUtil.e("GLScaleView","drawBitmap",e);
    } finally {
      canvas.restore();
    }
    
    if(mSelected && !mTouchManager.isPressed(0)) {
      drawRotateButton(canvas);
    }
  }

  protected void drawRotateButton(GLCanvas canvas) {
    // A translucent dark backdrop behind the icon, given as an ARGB color.
    canvas.fillRect(buttonRect, 0xA00F0F0F);
    rotateTexture.draw(canvas, Math.round(buttonRect.left), Math.round(buttonRect.top));
  }

  /**
   * A press that starts inside the rotate button fixes forcePoint at the image center for the
   * whole gesture, and ACTION_UP clears it. Errors during gesture handling are swallowed and the
   * method returns false; otherwise it redraws.
   */
  @Override
  protected boolean onTouch(MotionEvent event) {
    boolean ret=false;
    if(event.getActionMasked()==MotionEvent.ACTION_UP) {
      touchState = 0;
      forcePoint = null;
    } else if(event.getActionMasked()==MotionEvent.ACTION_DOWN) {
      mTouchManager.clear();
      debug("onTouch down: pnt cnt:"+event.getPointerCount());
      if(getButtonRect().contains(event.getX(), event.getY())) {
        RectF rect = getRect();
        forcePoint = new Vector2D(rect.centerX(),rect.centerY());
        debug("forcePoint:"+forcePoint);
      } else {
        forcePoint = null;
      }
    }
    try {
      mTouchManager.update(event, forcePoint);
      ret = onTouchManagerUpdated(event);
      invalidate();
    } catch(Throwable t) {

    }
    return ret;
  }
  
  /**
   * One finger without forcePoint pans by its move delta. Two fingers, or one with forcePoint, pan
   * by how far the pointers' center moves (ignored under 1 pixel). They also scale by the ratio of
   * the current to the previous pointer distance and rotate by the signed angle change: pointers
   * moving from 100 to 150 apart multiply mScale by 1.5.
   */
  public boolean onTouchManagerUpdated(MotionEvent et) {
    Vector2D translate = null;
    debug("onTouchManagerUpdated: press:"+mTouchManager.getPressCount()+", forcepnt:"+forcePoint);
    if(mTouchManager.getPressCount()==1 && forcePoint==null) {
      translate = mTouchManager.moveDelta(0);
      mPosition.add(translate);
      debug(String.format("move from %d, %d to %f,%f",centerX, centerY, centerX+translate.getX(),centerY+translate.getY()));
    } else if(mTouchManager.getPressCount()==2 || forcePoint!=null) {
      Vector2D pnt1 = mTouchManager.getVector(0, 1);
      Vector2D pnt0 = mTouchManager.getPreviousVector(0, 1);
      float sc1 = pnt1.getLength();
      float sc0 = pnt0.getLength();
      
      Vector2D cn1 = mTouchManager.getCenter();
      Vector2D cn0 = mTouchManager.getPreviousCenter();
      
      if(cn1!=null && cn0!=null) {
        Vector2D trsDelta = Vector2D.subtract(cn1, cn0);
        if(trsDelta.getLength()>=1) {
          mPosition.x += trsDelta.x;
          mPosition.y += trsDelta.y;
        }

      }

      // Skips scaling when the previous pointer distance is zero, avoiding a division by zero.
      if(sc0!=0) {
        debug("scale changed: from "+mScale +" to " + sc1/sc0);
        mScale = (sc1/sc0) * mScale;
      }
      float delta = Vector2D.getSignedAngleBetween(pnt1, pnt0);
      mAngle = mAngle - delta;
    }
    return true;
  }

  /**
   * Scales the offset and scale for a new parent center, using the larger center ratio times
   * normalizedParentScale. Centers going from (540, 960) to (1080, 1920) with parent scale 1 give
   * s = 2, which doubles both.
   */
  public void setParentParamForSave(int newCenterX, int newCenterY, float normalizedParentScale, int canvasRatation) {
    debug(String.format("setParentParamForSave: Center:(%d, %d) => (%d, %d), s: %f, cs: %f, rot:%d",
        centerX, centerY, newCenterX, newCenterY, mScale, normalizedParentScale, canvasRatation));
    float sx = newCenterX / (float) centerX;
    float sy = newCenterY / (float) centerY;
    float s = Math.max(sx, sy)*normalizedParentScale;
    debug("parent scale change ratio:"+sx+", "+sy + ", use:"+s);
    mPosition.set(mPosition.getX()*s, mPosition.getY()*s); // update scale of translation
    mScale *= s;
  }

  /**
   * Carries the angle in degrees, the bounds in image pixels and the scale; the offset is not
   * included.
   */
  public GeometryMetadata getGeometry() {
    GeometryMetadata geo = new GeometryMetadata();
    geo.setStraightenRotation(getRotate());
    geo.setPhotoBounds(new RectF(0, 0, mImageWidth, mImageHeight));
    geo.setScaleFactor(mScale);
    return geo;
  }
}

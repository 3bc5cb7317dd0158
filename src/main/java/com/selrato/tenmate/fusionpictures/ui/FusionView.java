package com.selrato.tenmate.fusionpictures.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.swipeablelistview.SwipeableListView;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.editor.MaterialFilterShow;
import com.selrato.tenmate.fusionpictures.state.HasBackground;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.view.TileImageView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

/**
 * The fusion canvas: the base image at the bottom, fitted into the view, and the Materials above
 * it. It also runs the three action modes of the fusion page, one at a time: crop (a cut overlay
 * on the selected material), edit (only the selected material is shown, in the filter editor)
 * and draw (a drawing overlay whose result becomes new materials).
 */
public class FusionView extends GLView implements SaveFusions.MaterialFusionInterface {
    private static final String TAG = "FusionView";

    private final AbstractGalleryActivity mActivity;
    private final TileImageView mBaseView = new TileImageView();
    private final Materials mMaterials;
    private final OverlayPane mOverlay = new OverlayPane();
    private final EditModeManager mEditModeManager;

    private MediaItem mMediaItem;
    private ActionBarManager mActionBarManager;
    private PhotoPageBottomControls mBottomControls;
    /** Visibility of the base image as the user chose it, GLView.VISIBLE or INVISIBLE. */
    private int mBaseVisibility = GLView.VISIBLE;
    private boolean mCameraMode;
    private boolean mModified = false;
    /** The base model still has to be handed to the Materials (waiting for a layout). */
    private boolean mParentModelPending = false;
    private boolean mLoadMaterial = false;

    private FreeDivideMaterialView mCropView;
    private int mCropStartCount;
    private DrawableMaterialView mDrawView;
    private MaterialFilterShow mFilterShow;

    private float mDownX, mDownY;
    private long mDownTime;

    /** The fusion page has no preview icon; previewing shows only in the overlay itself. */
    private final HasPreviewIcon mPreviewIcon = new HasPreviewIcon() {
        @Override
        public void setPreviewIcon(boolean isPreview) {
            LogUtil.d(TAG, "preview:" + isPreview);
        }
    };

    /**
     * @param cameraMode whether the view starts in camera mode (base image hidden).
     */
    public FusionView(AbstractGalleryActivity activity, HasBackground background,
            SwipeableListView list, boolean cameraMode) {
        mActivity = activity;
        mCameraMode = cameraMode;
        mMaterials = new Materials(activity, background, list);
        mMaterials.setOnAfterClickListener(new Materials.OnAfterClickListener() {
            @Override
            public void onAfterClick(int materialIndex) {
                refreshBottomControls();
            }
        });
        mEditModeManager = new EditModeManager(activity);
        mEditModeManager.setAutoLeaveEditMode(false);
        mEditModeManager.setEditListener(new EditModeManager.EditListener() {
            @Override
            public boolean onEditModeChange(int modeChanged) {
                MaterialView m = mMaterials.getLastTargetMaterial();
                if (modeChanged == EditModeManager.ENTER_EDIT_MODE) {
                    if (m == null) return false;
                    // the editor takes target mode; its finish job leaves it and restores these
                    mMaterials.storeVisibilityForOnlyShowMode(m, false);
                    mFilterShow = new MaterialFilterShow(mActivity);
                    mFilterShow.setMaterial(m);
                    if (!mFilterShow.startFilterShow(mActivity.getOptionsMenu())) {
                        mMaterials.restoreVisibilityForOnlyShowMode();
                        mFilterShow = null;
                        return false;
                    }
                } else if (mFilterShow != null) {
                    // applies the open effect, or goes back to the last applied one when cancelled
                    mFilterShow.finishFilterShow();
                    mFilterShow = null;
                }
                return true;
            }

            @Override
            public boolean onEditChange(MaterialView item, boolean alreadySelected) {
                return false;
            }
        });
        addComponent(mBaseView);
        addComponent(mMaterials);
        updateBaseView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left, h = bottom - top;
        mBaseView.layout(0, 0, w, h);
        mMaterials.layout(0, 0, w, h);
        if (mOverlay.getParentComponent() == this) {
            mOverlay.layout(0, 0, w, h);
        }
        if (changed) {
            mParentModelPending = true;
        }
        applyParentModel();
    }

    /** Tells the Materials the size of the base image, once the view has a size. */
    private void applyParentModel() {
        TileImageView.Model model = mBaseView.getModel();
        if (!mParentModelPending || model == null || mMaterials.getWidth() <= 0) return;
        mParentModelPending = false;
        if (mLoadMaterial) {
            mMaterials.setParentDataModel(model, mBaseView.getRotation());
        } else {
            mMaterials.updateParentDataModel(model, mBaseView.getRotation());
        }
    }

    // ---- base image ----

    /**
     * @param loadMaterial true when materials are to be loaded for this base (a fusion being
     *            opened); false when the base of the current fusion is replaced.
     */
    public void setDataModel(TileImageView.Model model, int rotation, boolean loadMaterial) {
        lockRendering();
        try {
            mBaseView.setModel(model, rotation);
            mLoadMaterial = loadMaterial;
            mParentModelPending = true;
            applyParentModel();
            if (!loadMaterial) mModified = true;
        } finally {
            unlockRendering();
        }
        invalidate();
    }

    public void setMediaItem(MediaItem item) {
        mMediaItem = item;
    }

    @Override
    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean hasBaseImage() {
        return mBaseView.getModel() != null;
    }

    @Override
    public boolean isBaseImageVisible() {
        return hasBaseImage() && mBaseVisibility == GLView.VISIBLE;
    }

    /** @param visibility GLView.VISIBLE (0) or INVISIBLE (1). */
    public void setBaseImageVisibility(int visibility) {
        mBaseVisibility = visibility;
        updateBaseView();
        invalidate();
    }

    private void updateBaseView() {
        mBaseView.setVisibility(mCameraMode ? GLView.INVISIBLE : mBaseVisibility);
    }

    public boolean isInCameraMode() {
        return mCameraMode;
    }

    /** Camera mode hides the base image and allows no action mode. */
    public void setCameraMode(boolean on) {
        if (mCameraMode == on) return;
        if (on) finishActionModes(false);
        mCameraMode = on;
        updateBaseView();
        refreshBottomControls();
        invalidate();
    }

    public void setAspectRatio(float ratio) {
        mMaterials.setAspectRatio(ratio);
    }

    public void setActionBarManager(ActionBarManager manager) {
        mActionBarManager = manager;
    }

    public void setBottomControl(PhotoPageBottomControls controls) {
        mBottomControls = controls;
    }

    private void refreshBottomControls() {
        if (mBottomControls != null) mBottomControls.refresh();
    }

    // ---- materials ----

    public ListAdapter getMaterialAdapter() {
        return mMaterials.getListAdapter();
    }

    /** Materials that arrive without fusion information were added by the user. */
    public void addMaterial(MediaItem item, TileImageView.Model model, FusionInfo.MaterialInfo info, int rotation) {
        mMaterials.addItem(item, model, info, (float) rotation);
        if (info == null) mModified = true;
        refreshBottomControls();
    }

    public boolean copyMaterial() {
        MaterialView m = mMaterials.getLastTargetMaterial();
        if (m == null) return false;
        mMaterials.copyItem(m);
        refreshBottomControls();
        return true;
    }

    public boolean removeSelectedMaterial() {
        MaterialView m = mMaterials.removeLastPressedMaterial();
        if (m != null) m.freeTextures(true);
        refreshBottomControls();
        return m != null;
    }

    public void removeAllMaterials() {
        mMaterials.removeAllMaterials();
    }

    public boolean selectedMaterial() {
        return mMaterials.materialIsSelected();
    }

    public boolean isModified() {
        return mModified || mMaterials.isModified();
    }

    public void resume() {
        mMaterials.resume();
        if (mCropView != null) mCropView.resume();
        if (mFilterShow != null) mFilterShow.resume();
        invalidate();
    }

    public void pause() {
        mMaterials.pause();
        if (mCropView != null) mCropView.pause();
        if (mFilterShow != null) mFilterShow.pause();
    }

    public void destroy() {
        finishActionModes(true);
        mMaterials.destroy();
        mBaseView.setModel(null, 0);
    }

    // ---- action modes ----

    public boolean isInCropMode() {
        return mCropView != null;
    }

    public boolean isInEditMode() {
        return mEditModeManager.inCropMode();
    }

    public boolean isInDrawMode() {
        return mDrawView != null;
    }

    public boolean isInActionMode() {
        return isInCropMode() || isInEditMode() || isInDrawMode();
    }

    /**
     * Whether the current action mode holds work not done yet: a selection not cut, an effect
     * open in the editor. Leaving a mode otherwise keeps its result (the drawing becomes
     * materials).
     */
    public boolean isEditingInActionMode() {
        if (mCropView != null) {
            return mCropView.hasMask();
        }
        return isInEditMode() && mFilterShow != null && mFilterShow.isEditing();
    }

    /** @param discard true drops what was done in the mode, false keeps it. */
    public void finishActionModes(boolean discard) {
        boolean was = isInActionMode();
        finishCropMode(discard);
        finishEditMode(discard);
        finishDrawMode(discard);
        if (was) onActionModeChanged();
    }

    private void onActionModeChanged() {
        if (mActionBarManager != null) mActionBarManager.showBars();
        refreshBottomControls();
        invalidate();
    }

    /** Ends the other modes and gives the selected material, or says that none is selected. */
    private MaterialView targetForMode() {
        finishActionModes(false);
        MaterialView m = mMaterials.getLastTargetMaterial();
        if (m == null) mActivity.showCrouton(Style.ALERT, R.string.fail_no_select);
        return m;
    }

    /** @return true when crop mode was entered, false when it was left or could not start. */
    public boolean toggleCropMode() {
        if (mCropView != null) {
            finishCropMode(false);
            onActionModeChanged();
            return false;
        }
        MaterialView m = targetForMode();
        if (m == null) return false;
        mCropStartCount = mMaterials.getMaterialCount();
        mMaterials.setTargetMode(true);
        final FreeDivideMaterialView view;
        try {
            view = new FreeDivideMaterialView(mPreviewIcon, mMaterials, m);
        } catch (Exception e) {
            LogUtil.e(TAG, "toggleCropMode", e);
            mMaterials.setTargetMode(false);
            return false;
        }
        lockRendering();
        try {
            m.addComponent(view);
            mMaterials.setOnTouchMaterialListener(view.getTouchMaterialListener());
            mCropView = view;
        } finally {
            unlockRendering();
        }
        view.setSelectedMode(R.id.crop_menu_autofit);
        onActionModeChanged();
        return true;
    }

    private void finishCropMode(boolean discard) {
        FreeDivideMaterialView view = mCropView;
        if (view == null) return;
        mCropView = null;
        if (discard) {
            view.resetMaterial();
        } else if (view.canUndo() || mMaterials.getMaterialCount() != mCropStartCount) {
            mModified = true;
        }
        lockRendering();
        try {
            // a crop outside the selection may have moved the overlay to a new material
            GLView parent = view.getParentComponent();
            if (parent != null) parent.removeComponent(view);
            mMaterials.setOnTouchMaterialListener(null);
            mMaterials.setTargetMode(false);
        } finally {
            unlockRendering();
        }
        view.destroy();
    }

    public boolean toggleEditMode() {
        if (isInEditMode()) {
            finishEditMode(false);
            onActionModeChanged();
            return false;
        }
        MaterialView m = targetForMode();
        if (m == null) return false;
        mEditModeManager.select(m);
        onActionModeChanged();
        return isInEditMode();
    }

    private void finishEditMode(boolean discard) {
        if (!isInEditMode()) return;
        if (mFilterShow != null) mFilterShow.setCancel(discard);
        if (!discard) mModified = true;
        mEditModeManager.leaveCropMode();
    }

    public boolean toggleDrawMode() {
        if (mDrawView != null) {
            finishDrawMode(false);
            onActionModeChanged();
            return false;
        }
        finishActionModes(false);
        if (mMaterials.getWidth() <= 0 || mMaterials.getHeight() <= 0) {
            LogUtil.w(TAG, "toggleDrawMode: no size yet");
            return false;
        }
        mMaterials.setStopMode(true);
        DrawableMaterialView view = new DrawableMaterialView(mMaterials);
        lockRendering();
        try {
            mOverlay.setTarget(view, view.getTouchListener());
            mOverlay.addComponent(view);
            addComponent(mOverlay);
            mOverlay.layout(0, 0, getWidth(), getHeight());
            mDrawView = view;
        } finally {
            unlockRendering();
        }
        onActionModeChanged();
        return true;
    }

    private void finishDrawMode(boolean discard) {
        DrawableMaterialView view = mDrawView;
        if (view == null) return;
        mDrawView = null;
        // leave stop mode first so the drawing, added as a material, becomes the selection
        mMaterials.setStopMode(false);
        if (!discard) {
            if (view.canUndo()) mModified = true;
            view.addDrawAsMaterial();
        }
        lockRendering();
        try {
            mOverlay.removeComponent(view);
            mOverlay.setTarget(null, null);
            removeComponent(mOverlay);
        } finally {
            unlockRendering();
        }
        view.destroy();
    }

    // ---- touch ----

    /**
     * Reached when no material took the touch. A tap on the empty canvas shows or hides the bars.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTime = event.getEventTime();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
                boolean tap = Math.abs(event.getX() - mDownX) < slop
                        && Math.abs(event.getY() - mDownY) < slop
                        && event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout();
                if (tap && !isInActionMode() && mActionBarManager != null) {
                    mActionBarManager.toggleBars();
                }
                // the press may have cleared the selection
                refreshBottomControls();
                break;
            default:
                break;
        }
        return true;
    }

    // ---- SaveFusions.MaterialFusionInterface ----

    @Override
    public int getMaterialCount() {
        return mMaterials.getMaterialCount();
    }

    @Override
    public MaterialView getMaterial(int index) {
        return mMaterials.getMaterial(index);
    }

    @Override
    public ArrayList<FusionInfo.MaterialInfo> getFusionInformation() {
        return mMaterials.getFusionInformation();
    }

    @Override
    public Bitmap draw(Canvas canvas, boolean skipImage) {
        return mMaterials.draw(canvas, skipImage);
    }

    @Override
    public SaveFusions.MaterialFusionInterface getMaterials() {
        return mMaterials;
    }

    @Override
    public RectF getUnionRect() {
        return mMaterials.getUnionRect();
    }

    /** Width of the base image as shown (after rotation); -1 without a base image. */
    @Override
    public int getImageWidth() {
        return mMaterials.getImageWidth();
    }

    @Override
    public int getImageHeight() {
        return mMaterials.getImageHeight();
    }

    /** Full-size layer over the canvas whose touches go to one listener (the draw overlay). */
    private static final class OverlayPane extends GLView {
        private GLView mTarget;
        private GLView.OnTouchListener mListener;

        void setTarget(GLView target, GLView.OnTouchListener listener) {
            mTarget = target;
            mListener = listener;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).layout(0, 0, right - left, bottom - top);
            }
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            return mListener != null && mListener.onTouch(mTarget, event);
        }
    }
}

/*
 * Overlays a material image with a GL selection layer and lets the user cut the selected region
 * out, split it into a new material, or erase it. A shape menu picks a selector, and
 * startPreprocess runs that selector's preparation job on the thread pool. Touches are forwarded
 * to the selector, and its result listener turns the mask in bitmaps[0] into a texture and unlocks
 * the crop, delete and unselect controls. Listeners of background work report back by posting
 * message codes 1, 2 and 3 to a handler that refreshes the controls, redraws and dismisses the
 * progress dialog. Preview mode renders the cut result into resultBitmap on the thread pool, and
 * destroy must be called to release the selector, textures and work bitmaps.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyBundleWrapper;
import com.selrato.common.data.MyMap;
import com.selrato.common.graphics.RegularShape;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.Widget;
import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.TutorialMode;
import com.selrato.tenmate.fusionpictures.image.FillAllSelector;
import com.selrato.tenmate.fusionpictures.image.FillSelector;
import com.selrato.tenmate.fusionpictures.image.ImageSegment;
import com.selrato.tenmate.fusionpictures.image.RegionExtractor;
import com.selrato.tenmate.fusionpictures.image.Segmentation;
import com.selrato.tenmate.fusionpictures.image.SelectorBase;
import com.selrato.tenmate.fusionpictures.image.ShapeSelector;
import com.selrato.tenmate.fusionpictures.image.SimpleSelector;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.TileImageViewAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

/**
 * GL view laid out to the material's image size; its fields are shared between UI callbacks,
 * thread-pool jobs with their listeners, and rendering. The material is held by a WeakReference,
 * so most uses check get() for null.
 */
public class FreeDivideMaterialView extends GLView {

	public static final String EVENT_LABEL_SPLIT = "split"; //$NON-NLS-1$
	public static final String EVENT_LABEL_CROP = "crop"; //$NON-NLS-1$
	public static final String EVENT_LABEL_SELECT_MENU = "select_menu"; //$NON-NLS-1$
	public static final String EVENT_LABEL_DELETE = "delete"; //$NON-NLS-1$
	public static final String EVENT_LABEL_UNSELECT = "unselect"; //$NON-NLS-1$

	/**
	 * Maps each crop menu id to the action string sent with analytics events; setSelectedMode also
	 * uses its keys as the set of accepted mode ids, so a new mode must be added here before it
	 * can be selected that way.
	 */
	public static final Map<Integer, String> EVENT_ACTION_CROP;
	/**
	 * Menu id to the string resource shown on the shape button; the five fixed shapes share one
	 * label, while the automatic and free modes each have their own.
	 */
	private static final Map<Integer, Integer> SHAPE_LABELS;
	/**
	 * Only the five fixed shapes are keys here; isShapeMode tests containsKey, so the None default
	 * set below does not make other ids count as shapes.
	 */
	private static final Map<Integer, RegularShape.ShapeType> SHAPE_TYPES;
	static {
		EVENT_ACTION_CROP = new MyMap<Integer, String>(//
				R.id.crop_menu_autofill, "crop_autofill",  //$NON-NLS-1$
				R.id.crop_menu_autofill2, "crop_autofillA", //$NON-NLS-1$
				R.id.crop_menu_autocrop, "crop_autocrop", //$NON-NLS-1$
				R.id.crop_menu_autofit,	"crop_autofit",	//$NON-NLS-1$
				R.id.crop_menu_autofit2, "crop_autofit2", //$NON-NLS-1$
				R.id.crop_menu_free, "crop_free",  //$NON-NLS-1$
				R.id.crop_menu_rectangle, "crop_rect", //$NON-NLS-1$
				R.id.crop_menu_triangle, "crop_triangle", //$NON-NLS-1$
				R.id.crop_menu_star, "crop_star", //$NON-NLS-1$
				R.id.crop_menu_oval, "crop_oval", //$NON-NLS-1$
				R.id.crop_menu_heart, "crop_heart" //$NON-NLS-1$
				);
				SHAPE_LABELS = new MyMap<Integer, Integer>(
				R.id.crop_menu_autofill, R.string.shape_autofill_label,
				R.id.crop_menu_autofill2, R.string.shape_autofill2_label,
				R.id.crop_menu_autocrop, R.string.shape_autocrop_label,
				R.id.crop_menu_autofit, R.string.shape_autofit_label,
				R.id.crop_menu_autofit2, R.string.shape_autofit2_label,
				R.id.crop_menu_free, R.string.shape_free_label, 
				R.id.crop_menu_rectangle, R.string.shape,
				R.id.crop_menu_triangle, R.string.shape,
				R.id.crop_menu_star, R.string.shape,
				R.id.crop_menu_oval, R.string.shape,
				R.id.crop_menu_heart, R.string.shape);
				SHAPE_TYPES = new MyMap<Integer, RegularShape.ShapeType>(
						R.id.crop_menu_rectangle, RegularShape.ShapeType.Rectangle,
						R.id.crop_menu_triangle, RegularShape.ShapeType.Triangle,
						R.id.crop_menu_star, RegularShape.ShapeType.Star,
						R.id.crop_menu_oval, RegularShape.ShapeType.Oval,
						R.id.crop_menu_heart, RegularShape.ShapeType.Heart)
						.setDefaultValue(RegularShape.ShapeType.None);
				}

	private final AbstractGalleryActivity activity;
	/**
	 * Last GL instance, refreshed on every render; the listener in startPreprocess uses it to
	 * clear the stencil buffer.
	 */
	private GL11 gl;
	/**
	 * Told the new preview state at the end of each togglePreviewMode.
	 */
	private final HasPreviewIcon previewIcon;
	private Materials materials;
	private PhotoPageBottomControls bottomControls;
	private SeekBar thresholdBar;
	/**
	 * Texture over bitmaps[0], rebuilt whenever the mask bitmap may have changed; drawn at 0.5
	 * alpha once maskReady is set.
	 */
	private BitmapScreenNail maskNail;
	/**
	 * Texture over the region bitmap handed to the preprocess job; drawn at 0.66 alpha while
	 * autoFit is on and preview is off.
	 */
	private BitmapScreenNail regionNail;
	/**
	 * Texture of the preview result; it exists only in preview mode after a preview job succeeds.
	 */
	private BitmapScreenNail resultNail;
	/**
	 * Weakly held target material; splitMaterial in crop-outside mode points it at the newly
	 * created material.
	 */
	private WeakReference<MaterialView> material;
	/**
	 * Materials created by splits, kept so resetMaterial can remove them again.
	 */
	private MyArrayList<MaterialView> addedMaterials = new MyArrayList<MaterialView>();
	/**
	 * Slot 0 is the working mask, the size of the material image, shown by maskNail and used by
	 * splitMaterial; slot 1 is a saved mask that undo copies back when there is no selector. The
	 * array itself is passed to every selector constructor.
	 */
	private Bitmap[] bitmaps = { null, null, };
	/**
	 * Set by resultListener after a successful selection and cleared by clearMask; it gates the
	 * delete, crop and unselect controls and the mask overlay.
	 */
	private boolean maskReady;
	/**
	 * True for the two autofit modes and initially true, matching the button's initial autofit
	 * label. It decides whether a threshold change reruns preprocessing and whether the region
	 * overlay is drawn.
	 */
	private boolean autoFit = true;
	private SelectorBase selector;
	/**
	 * Menu id of the current mode; 0 until the first applyMode, and 0 is not a key of any of the
	 * maps above.
	 */
	private int selectedMode = 0;
	/**
	 * While true, the mask and region overlays are hidden, resultNail is drawn instead and each
	 * new selector gets a true deletion flag.
	 */
	boolean previewMode = false;
	/**
	 * Target of the preview split, sized to the material; preview clears and reuses it, while
	 * initBitmaps and destroy recycle it.
	 */
	private Bitmap resultBitmap;

	/** 切り抜き方法を選ぶダイアログ */
	Dialog cropDialog;
	/** 簡単なモードであるかどうか */
	private boolean easyMode;

	/**
	 * The original image is stored first so resetMaterial and destroy can restore or discard it.
	 * initBitmaps runs before the handler exists; this works only because selector is still null
	 * at that point, so its handler branch is skipped.
	 */
	public FreeDivideMaterialView(final HasPreviewIcon previewIcon,
			Materials materials, MaterialView material) {
		this.activity = materials.getActivity();
		this.gl = activity.getGLInstance();
		this.materials = materials;
		this.previewIcon = previewIcon;
		material.storeOriginal();
		this.material = new WeakReference<MaterialView>(material);
		/* load bitmaps for work */
		initBitmaps(material);

		/* bottom controls */
		RelativeLayout root = (RelativeLayout) activity
				.findViewById(R.id.gallery_root);
		// The controls and threshold bar are built only when the gallery root layout is found.
		if (root != null) {

			PhotoPageBottomControls.Delegate delegate = new PhotoPageBottomControls.Delegate() {

				@Override
				public boolean canDisplayBottomControls() {
					return true;
				}

				// Visibility rules queried on each refresh: the threshold bar is hidden in shape
				// and free modes, undo follows the selector's history, and delete, crop and
				// unselect need a finished mask.
				@Override
				public boolean canDisplayBottomControl(int control) {
					switch (control) {
					case R.id.photopage_bottom_control_shape:
						return true;
					case R.id.contour_threshold:
						return !(isShapeMode(selectedMode) || selectedMode == R.id.crop_menu_free);
					case R.id.photopage_bottom_control_undo:
						return canUndo();
					case R.id.photopage_bottom_control_delete:
						return maskReady;
					case R.id.photopage_bottom_control_crop:
						return maskReady;
					case R.id.photopage_bottom_control_unselect:
						return maskReady;
					}
					return false;
				}

				@Override
				public boolean onBottomControlClicked(int resId) {
					try {
						switch (resId) {
						case R.id.photopage_bottom_control_shape:
							if (shapeMenu != null && !shapeMenu.isOpened())
								shapeMenu.openMenu();
							break;
						case R.id.photopage_bottom_control_undo:
							undo();
							if (easyMode)
								activity.showCrouton(
										Style.CONFIRM,
										R.string.undo_done);
							break;
						case R.id.photopage_bottom_control_delete:
							activity.sendEvent("edit_material", //$NON-NLS-1$
									EVENT_ACTION_CROP.get(selectedMode),
									EVENT_LABEL_DELETE, 1);
							splitMaterial(MODE_DELETE_REGION);
							if (previewMode)
								togglePreviewMode(false);
							if (easyMode)
								activity.showCrouton(
										Style.CONFIRM,
										R.string.delete_done);
							break;
						case R.id.photopage_bottom_control_crop:
							activity.sendEvent("edit_material", //$NON-NLS-1$
									EVENT_ACTION_CROP.get(selectedMode),
									easyMode ? EVENT_LABEL_CROP : EVENT_LABEL_SPLIT, 1);
							// Easy mode uses crop-outside, which leaves only the new material
							// holding the cut piece; normal mode keeps the source material, its
							// image replaced by the split result, next to the new one.
							splitMaterial(easyMode ? MODE_CROP_OUTSIDE : MODE_CROP_REGION);
							if (previewMode)
								togglePreviewMode(false);
							if (easyMode)
								activity.showCrouton(
										Style.CONFIRM,
										R.string.do_cropped);
							break;
						case R.id.photopage_bottom_control_unselect:
							activity.sendEvent("edit_material", //$NON-NLS-1$
									EVENT_ACTION_CROP.get(selectedMode),
									EVENT_LABEL_UNSELECT, 1);
							clearMask();
							if (previewMode)
								togglePreviewMode(false);
							if (easyMode)
								activity.showCrouton(
										Style.CONFIRM,
										R.string.deselect_region);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						LogUtil.e("FreeDivideMaterialView", "Error in bottom:", e); //$NON-NLS-1$
						activity.sendException(
								"FreeDivideMaterialView::onBottomControlClicked", e, true);
					}
					return false;
				}

				@Override
				public void refreshBottomControlsWhenReady() {
					if (bottomControls != null)
						bottomControls.refresh(activity);
				}
			};
			// The labeled layout variant is used when the activity asks for control labels.
			this.bottomControls = new PhotoPageBottomControls(delegate,
					activity, root, ((GarageActivity) activity)
							.shouldShowBottomControlLabel() ? R.layout.fusionpage_crop_bottom_controls_labeled
							: R.layout.fusionpage_crop_bottom_controls);
			bottomControls.refresh();
			// Controls slide up 30 pixels into place when shown and down 30 pixels when hidden.
			bottomControls.setAnimations(
					new TranslateAnimation(0, 0, 30, 0),
					new TranslateAnimation(0, 0, 0, 30));

			this.thresholdBar = (SeekBar) bottomControls.getControlLayout()
					.findViewById(R.id.contour_threshold);
			// Progress 0..200 maps to a selector threshold of progress/200, so the default 100
			// gives 0.5 and the maximum gives 1.0.
			thresholdBar.setMax(200);
			thresholdBar.setProgress(100);
			thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							LogUtil.d("FreeDivideMaterialView","onStopTrackingTouch:" + seekBar.getProgress()); //$NON-NLS-1$
							try {
								if (selector != null) {
									selector.setThreshold((float) seekBar.getProgress() / 200f);
									if (autoFit)
										startPreprocess();
									else if ((selectedMode == R.id.crop_menu_autofill || selectedMode == R.id.crop_menu_autofill2)) {
										if (selector != null)
											selector.selectRegion(
													FreeDivideMaterialView.this.material.get(),
													new PointF(), true);
										else
											LogUtil.e("FreeDivideMaterialView","region selector is null"); //$NON-NLS-1$
									}
								}
							} catch (Exception e) {
								LogUtil.e("FreeDivideMaterialView",
										"onStopTrackingTouch:" + selector, e); //$NON-NLS-1$
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							LogUtil.d("FreeDivideMaterialView","onStartTrackingTouch:" + seekBar.getProgress()); //$NON-NLS-1$
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});
		}

		// Created after the controls because it attaches to their layout.
		this.shapeMenu = new ShapeMenu(bottomControls.getControlLayout());
		// Message 1 refreshes controls and redraws, then falls through into 2, which only
		// dismisses the progress dialog. Message 3 follows a successful selection: in preview mode
		// it recomputes the preview, whose listener later posts 1 or 2; otherwise it does the work
		// of 1 and 2. Easy mode then shows the result crouton.
		this.handler = new SynchronizedHandler(activity.getGLRoot()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 1:
					bottomControls.refresh();
					invalidate();
				case 2:
					activity.dismissProgressDialogIfShown();
					break;
				case 3:
					if (previewMode) {
						// preview mode
						activity.getThreadPool().submit(previewJob,
								previewListener);
					} else {
						bottomControls.refresh();
						invalidate();
						activity.dismissProgressDialogIfShown();
					}
					if (easyMode)
						showResultCrouton();
					break;
				default:
					break;
				}
			}
		};

		// Handles action links in croutons. delete and ok cut the selection and then reopen the
		// crop dialog, clear leaves preview and reopens it, and both preview actions toggle the
		// same state; showCropDialog does nothing outside easy mode.
		this.linkClickListener = new Widget.OnStandardLinkClickListener(activity, new Widget.OnActionTypeListener(){
			@Override
			public void onAction(String label, String action) {
				LogUtil.d("FreeDivideMaterialView", "onAction:" + label + " - " + action); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (action.equals("undo") && canUndo()){ //$NON-NLS-1$
					undo();
					if (previewMode) FreeDivideMaterialView.this.togglePreviewMode(false);
				}
				else if (action.equals("delete")){ //$NON-NLS-1$
					splitMaterial(MODE_DELETE_REGION);
					Crouton.clearCroutonsForActivity(activity);
					showCropDialog();
				}
				else if (action.equals("ok")){ //$NON-NLS-1$
					splitMaterial(MODE_CROP_OUTSIDE);
					Crouton.clearCroutonsForActivity(activity);
					showCropDialog();
				}
				else if (action.equals("preview")){ //$NON-NLS-1$
					togglePreviewMode();
				}
				else if (action.equals("exit_preview")){ //$NON-NLS-1$
					togglePreviewMode();
				}
				else if (action.equals("clear")){ //$NON-NLS-1$
					clearMask();
					if (previewMode) {
						FreeDivideMaterialView.this.togglePreviewMode(false);
						FreeDivideMaterialView.this.showCropDialog();
					}
				}
				else if (action.equals("select_type")){ //$NON-NLS-1$
					if (previewMode) FreeDivideMaterialView.this.togglePreviewMode(false);
					FreeDivideMaterialView.this.showCropDialog();
					Crouton.clearCroutonsForActivity(activity);
				} 
			}});

		materials.invalidate();
	}
	

	
	/**
	 * Runs the preview split on the thread pool, writing into resultBitmap; any exception yields
	 * false, which previewListener treats as a failure.
	 */
	ThreadPool.Job<Boolean> previewJob = new ThreadPool.Job<Boolean>() {

		@Override
		public Boolean run(ThreadPool.JobContext jc) {
			return runPreview();
		}

		private Boolean runPreview() {
			try {
				splitMaterial(MODE_PREVIEW);
			} catch (Exception e) {
				LogUtil.e("FreeDivideMaterialView", "Preview job", e); //$NON-NLS-1$
				return false;
			}
			return true;
		}
	};
	/**
	 * On success with a live resultBitmap, the previous result texture is replaced by one over
	 * resultBitmap, the selector's point is reset and message 1 redraws; otherwise message 2 only
	 * dismisses the progress dialog.
	 */
	private FutureListener<Boolean> previewListener = new FutureListener<Boolean>() {
		@Override
		public void onFutureDone(Future<Boolean> future) {
			try {
				Boolean result = future != null ? future.get() : null;
				boolean success = result != null && result;
				if (!(resultBitmap != null && !resultBitmap.isRecycled()) || !success) {
					LogUtil.w("FreeDivideMaterialView", "not success:" + success); //$NON-NLS-1$
					handler.sendEmptyMessage(2);
				} else {
					if (resultNail != null)
						resultNail.recycle();
					resultNail = new BitmapScreenNail(resultBitmap);
					resultNail.setOpaque(false);
					if (selector != null) {
						selector.resetSelectPoint();
					}
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				LogUtil.e("FreeDivideMaterialView","mResultFutureListener::onFutureDone", e); //$NON-NLS-1$
			}
		}
	};

	/**
	 * True only for the five fixed shapes; the free mode id, for example, returns false.
	 */
	private static final boolean isShapeMode(int mode){
		return SHAPE_TYPES.containsKey(mode);
	}
	
	/**
	 * 切り抜き方法を選ぶメニュー
	 */
	final class ShapeMenu extends UtilityMenu {

		/**
		 * Each menu item's id is applied as the new mode.
		 */
		public ShapeMenu(View controlLayout) {
			super(controlLayout, R.id.photopage_bottom_control_shape,
					R.menu.fusion_menu_crop);
			if (this.mButton != null)
				this.mButton.setText(R.string.shape_autofit);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return applyMode(item.getItemId());
		}

		/**
		 * Reapplying the current mode keeps its selector but still resets the select point and
		 * restarts preprocessing. A new mode releases the old selector before creating another, so
		 * this view holds at most one selector.
		 */
		public boolean applyMode(int mode) {
			Resources r = mButton.getContext().getResources();
			mButton.setText(r.getString(SHAPE_LABELS.get(mode)));
			autoFit = mode == R.id.crop_menu_autofit
					|| mode == R.id.crop_menu_autofit2;
			if (selector != null)
				selector.resetSelectPoint();
			if (selectedMode != mode) {
				/* modeが変わった */
				if (selector != null) {
					selector.release();
					selector = null;
				}
				selectedMode = mode;
				// Cases fall through: selector was just set to null, so the first matching case
				// creates its selector and each later case sees it non-null and skips. For
				// autofit, a RegionExtractor is created and the autofit2, free and autocrop blocks
				// are skipped until the break. Every new selector gets resultListener and the
				// current preview state as its deletion flag.
				switch (mode) {
				case R.id.crop_menu_autofill:
					if (selector == null) {
						selector = new FillSelector(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
				case R.id.crop_menu_autofill2:
					if (selector == null) {
						selector = new FillAllSelector(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
				case R.id.crop_menu_autofit:
					if (selector == null) {
						selector = new RegionExtractor(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
				case R.id.crop_menu_autofit2:
					if (selector == null) {
						selector = new ImageSegment(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
				case R.id.crop_menu_free:
					if (selector == null) {
						selector = new SimpleSelector(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
				case R.id.crop_menu_autocrop:
					if (selector == null) {
						selector = new Segmentation(activity, bitmaps);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
					}
					break;
				default:
					// Only fixed shapes get a selector here, built with this view and its shape
					// type; any other id leaves selector null.
					if (isShapeMode(mode)) {
						selector = new ShapeSelector(activity, bitmaps, FreeDivideMaterialView.this);
						selector.setResultFutureListener(resultListener);
						selector.setDeletion(previewMode);
						((ShapeSelector) selector).setShapeType(SHAPE_TYPES.get(mode));
					}
				}
			}
			// A shape selector is shown only while a fixed shape is the mode.
			if (selector instanceof ShapeSelector) ((ShapeSelector) selector).setVisibility(isShapeMode(selectedMode));
			activity.sendEvent("edit_material", //$NON-NLS-1$
					EVENT_ACTION_CROP.get(mode), EVENT_LABEL_SELECT_MENU, 1);
			// startPreprocess returns false for shape modes, a missing selector or bitmap, or a
			// selector with no preprocess job; message 1 then refreshes the controls directly,
			// since no job listener will.
			if (!startPreprocess())
				handler.sendEmptyMessage(1);
			activity.showTutorial(TutorialMode.TUTORIAL_STEP_CUT_MENUS_MAP.get(mode));
			return true;
		}
	}

	private Widget.OnStandardLinkClickListener linkClickListener;

	/**
	 * The running preprocess job, if any; its listener clears it when done, and destroy cancels it
	 * and waits for it.
	 */
	private Future<Boolean> preprocessFuture;
	/**
	 * Given to every selector and called when a selection finishes. A failed result or missing
	 * mask bitmap undoes the last step; success rebuilds maskNail over bitmaps[0], marks the mask
	 * ready, shows the range tutorial and animates the material to its rect. Success then posts 3
	 * and failure posts 2.
	 */
	private FutureListener<Boolean> resultListener = new FutureListener<Boolean>() {
		@Override
		public void onFutureDone(Future<Boolean> future) {
			try {
				Boolean result = future != null ? future.get() : null;
				boolean success = result != null && result;
				if (bitmaps[0] == null || !success) {
					LogUtil.w("FreeDivideMaterialView", "not success:" + success); //$NON-NLS-1$
					undo();
				} else {
					if (maskNail != null)
						maskNail.recycle(false);
					maskNail = new BitmapScreenNail(bitmaps[0]);
					maskNail.setOpaque(false);
					maskReady = true;
					activity.showTutorial(R.string.tutorial_step_cut_range);
					
					MaterialView m = material != null ? material.get() : null;
					if (m != null){
						m.startAnimationTo(m.getRect());
					}
				}
				if (success)
					handler.sendEmptyMessage(3);
				else {
					LogUtil.e("FreeDivideMaterialView","process is failed:" //$NON-NLS-1$
							+ String.valueOf(selector));
					handler.sendEmptyMessage(2);
				}
				System.gc();
			} catch (Exception e) {
				LogUtil.e("FreeDivideMaterialView","mResultFutureListener::onFutureDone", e); //$NON-NLS-1$
			}
		}
	};

	/**
	 * Sizes all work bitmaps to the material's image: the saved mask in slot 1 is dropped, and the
	 * mask, preview result and region textures are recreated, each old one recycled first. layout
	 * then gives this view the image's pixel size so overlays match the material. When a selector
	 * already exists, as after a crop-outside split, preprocessing reruns on the new image.
	 */
	private void initBitmaps(MaterialView material) {
		if (bitmaps[1] != null && !bitmaps[1].isRecycled()) {
			bitmaps[1].recycle();
			bitmaps[1] = null;
		}
		if (bitmaps[0] != null && !bitmaps[0].isRecycled()){
			bitmaps[0].recycle();
		}
		bitmaps[0] = Bitmap.createBitmap(material.mImageWidth,
				material.mImageHeight, Bitmap.Config.ARGB_8888);
		if (resultBitmap != null && !resultBitmap.isRecycled()){
			resultBitmap.recycle();
		}
		resultBitmap = Bitmap.createBitmap(material.mImageWidth, material.mImageHeight, Bitmap.Config.ARGB_8888);
		if (maskNail != null)
			maskNail.recycle();
		maskNail = new BitmapScreenNail(bitmaps[0]);
		maskNail.setOpaque(false);
		if (regionNail != null)
			regionNail.recycle(true);
		regionNail = new BitmapScreenNail(Bitmap.createBitmap(material.mImageWidth,
				material.mImageHeight, Bitmap.Config.ARGB_8888));
		regionNail.setOpaque(false);
		layout(0, 0, material.mImageWidth, material.mImageHeight);
		if (this.selector != null)
			if (!startPreprocess())
				handler.sendEmptyMessage(1);
	}

	/**
	 * With a selector, undo is delegated to it; without one, a saved mask in slot 1 is copied into
	 * slot 0 and slot 1 is cleared, so a second undo changes nothing. maskNail is rebuilt in both
	 * cases because slot 0 may now hold other pixels or another bitmap, and in preview mode the
	 * preview is recomputed.
	 */
	private void undo() {
		if (selector != null) {
			selector.undo();
		} else {
			if (bitmaps[1] != null) {
				if (bitmaps[0] != null && !bitmaps[0].isRecycled())
					bitmaps[0].recycle();
				bitmaps[0] = bitmaps[1].copy(bitmaps[1].getConfig(), true);
			}
			bitmaps[1] = null;
		}
		this.bottomControls.refresh(activity);
		if (maskNail != null)
			maskNail.recycle(false);
		maskNail = new BitmapScreenNail(bitmaps[0]);
		maskNail.setOpaque(false);
		if (previewMode) {
			activity.getThreadPool().submit(previewJob, previewListener);
		} else
			invalidate();
	}

	public int getSelectedMode() {
		return selectedMode;
	}

	/**
	 * Accepts only keys of EVENT_ACTION_CROP; any other id is logged in hex and false is returned
	 * with nothing changed. Otherwise the tutorial type is set before applyMode, which returns
	 * true.
	 */
	public boolean setSelectedMode(int mode) {
		if (!EVENT_ACTION_CROP.containsKey(mode)) {
			LogUtil.e("FreeDivideMaterialView", "mode: " + Integer.toHexString(mode) //$NON-NLS-1$
					+ " isn't proper id. map:" + EVENT_ACTION_CROP); //$NON-NLS-1$
			return false;
		}
		activity.setTutorialType(TutorialMode.TUTORIAL_STEP_CUT_MENUS_MAP.get(mode));
		return shapeMenu.applyMode(mode);
	}
	
	public MaterialView getMaterial(){
		return material != null ? material.get() : null;
	}
	
	/**
	 * Turning easy mode on opens the crop-type dialog; turning it off only stops later dialogs,
	 * since showCropDialog returns early outside easy mode.
	 */
	public void setEasyMode(boolean easyMode){
		this.easyMode = easyMode;
		this.showCropDialog();
	}

	/**
	 * バックボタンが押されたときのリスナ
	 * 
	 * @return バックを処理したとき true/false
	 */
	public boolean onBackPressed() {
		// Preview is exited first and the press consumed. In easy mode an open dialog is dismissed
		// and false returned, leaving the caller to continue back handling; a closed dialog is
		// reopened and the press consumed. Otherwise nothing is handled.
		if (previewMode){
			this.togglePreviewMode(false);
			return true;
		}
		else if (easyMode){
			Crouton.clearCroutonsForActivity(activity);
			if (isDialogShowing()){
				cropDialog.dismiss();
				return false;
			}
			else {
				showCropDialog();
				return true;
			}
		}
		else return false;
	}

	/** 選択範囲のマスクがあるか */
	public boolean hasMask(){
		return maskReady;
	}
	
	/** プレビューモード */
	public boolean isInPreviewMode(){
		return previewMode;
	}

	/** プレビューモード */
	public boolean togglePreviewMode() {
		return togglePreviewMode(true);
	}

	/** プレビューモード */
	public boolean togglePreviewMode(boolean showHint) {
		// The switch runs between lockRendering and unlockRendering, with the unlock in finally so
		// an exception never leaves rendering locked.
		this.lockRendering();
		try {
			MaterialView m = material != null ? material.get() : null ;
			if (previewMode) {
				// Leaving preview restores the other materials' visibility, drops the result
				// texture, returns the tutorial to the cut step, redraws and makes the material
				// opaque again.
				if (m != null && m.getParentMaterials() != null) {
					m.getParentMaterials().restoreVisibilityForOnlyShowMode();}
				previewMode = false;
				// null while the preview job has not given a result
				if (resultNail != null)
					resultNail.recycle();
				resultNail = null;
				activity.setTutorialType(R.string.tutorial_step_cut);
				handler.sendEmptyMessage(1);
				activity.sendEvent("edit_material", "preview", "exit", 1);
				if (m != null) m.setAlpha(1);
			} else {
				// Entering preview shows only this material, starts the preview job and fades the
				// material to alpha 0.03 so the result texture stands out.
				if (m != null && m.getParentMaterials() != null) {
					m.getParentMaterials().storeVisibilityForOnlyShowMode(m, true);
					}
				previewMode = true;
				activity.getThreadPool().submit(previewJob, previewListener);
				activity.sendEvent("edit_material", "preview", "enter", 1);
				if (!easyMode) activity.showTutorial(R.string.tutorial_step_preview_crop);
				if (m != null) m.setAlpha(0.03f);
			}
			Crouton.clearCroutonsForActivity(activity);
			if (showHint)
				showResultCrouton();
			// Keeps the current selector's deletion flag equal to the preview state, as applyMode
			// does for new selectors.
			if (selector != null) selector.setDeletion(previewMode);
			previewIcon.setPreviewIcon(previewMode);
		} catch (Exception e) {
			LogUtil.e("FreeDivideMaterialView","togglePreviewMode", e); //$NON-NLS-1$
		} finally {
			this.unlockRendering();
		}
		// Returns the new state; if an exception interrupted the switch, it reports whatever state
		// was reached.
		return previewMode;
	}

	/**
	 * Shows the bottom controls again; nothing happens when no controls were built.
	 */
	public void resume() {
		if (bottomControls != null) {
			bottomControls.getControlLayout().setVisibility(View.VISIBLE);
			invalidate();
		}
	}

	/**
	 * Hides the bottom controls; nothing happens when no controls were built.
	 */
	public void pause() {
		if (bottomControls != null) {
			bottomControls.getControlLayout().setVisibility(View.GONE);
			invalidate();
		}
	}

	/**
	 * Returns true only when a preprocess job was submitted. Automatic modes keep their select
	 * point, other modes reset it. The threshold is reread from the bar each time, so a mode
	 * switch uses the current slider value.
	 */
	private boolean startPreprocess() {
		if (isShapeMode(selectedMode)) return false;
		if (selector == null) return false;
		boolean inAutoMode = selectedMode == R.id.crop_menu_autocrop
				|| selectedMode == R.id.crop_menu_autofit
				|| selectedMode == R.id.crop_menu_autofit2;
		if (!inAutoMode && selector != null)
			selector.resetSelectPoint();

		// The region bitmap is taken from regionNail's texture and handed to the job; on success
		// the same bitmap is wrapped in a fresh regionNail.
		Bitmap regionBitmap = regionNail != null ? (regionNail
				.getBitmapTexture() != null ? regionNail.getBitmapTexture()
				.getBitmap() : null) : null;
		if (material == null || material.get() == null || regionBitmap == null) {
			LogUtil.e("FreeDivideMaterialView", "necessary bitmap is null"); //$NON-NLS-1$
			return false;
		}
		if (this.selector != null)
			selector.setThreshold((float) thresholdBar.getProgress() / 200f);
		final ThreadPool.Job<Boolean> job = selector.getPreprocessJob(
				material.get().getBitmap(), regionBitmap);
		// A selector may return no job; then no progress dialog appears and false is returned.
		if (job != null) {
			activity.showProgressDialog(R.string.please_wait,
					R.string.processing, true, true);
			preprocessFuture = activity.getThreadPool().submit(job,
					new FutureListener<Boolean>() {
						@Override
						public void onFutureDone(Future<Boolean> future) {
							try {
								// A cancelled future is ignored and preprocessFuture is left set.
								if (preprocessFuture != null
										&& preprocessFuture.isCancelled())
									return;
								boolean success = future != null
										&& future.get().booleanValue();
								if (!success) {
									LogUtil.e("FreeDivideMaterialView","process is failed:" //$NON-NLS-1$
											+ String.valueOf(selector));
									handler.sendEmptyMessage(2);
								} else {
									// On success the old nail is recycled with false, a new nail
									// wraps regionBitmap, the stencil buffer is cleared through
									// the stored GL instance and message 1 redraws; failure posts
									// 2 to dismiss the dialog.
									if (regionNail != null
											&& !regionNail.isEmpty())
										regionNail.recycle(false);
									regionNail = new BitmapScreenNail(
											regionBitmap);
									regionNail.setOpaque(false);
									if (gl != null)
										gl.glClear(GL11.GL_STENCIL_BUFFER_BIT);
									handler.sendEmptyMessage(1);
								}
								preprocessFuture = null;
							} catch (Throwable t) {
								LogUtil.e("FreeDivideMaterialView",
										"mRegionSelector::onFutureDone", t); //$NON-NLS-1$
							}
						}
					});
			return true;
		}
		return false;
	}

	ShapeMenu shapeMenu;

	SynchronizedHandler handler;

	/**
	 * The text depends on preview mode, and the crouton stays until clicked.
	 */
	private void showResultCrouton(){
		this.activity.getTutorial().showHtmlCroutonUntilClick(
				previewMode ? R.string.crouton_crop_result_preview
						: R.string.crouton_crop_result);
		
	}

	/** 選択範囲を切り出す処理 */
	private static final int MODE_CROP_REGION = 0;
	/** 選択範囲を廃棄する処理 */
	private static final int MODE_DELETE_REGION = 1;
	/** 選択範囲以外をクロップする処理 */
	private static final int MODE_CROP_OUTSIDE = 2;
	/** プレビュー */
	private static final int MODE_PREVIEW = 4;
	
	/**
	 * validRect holds the mask bounds as left, top, width, height, and the bitmap created below
	 * takes its width and height from slots 2 and 3. A mask with no area returns with nothing
	 * changed, except in preview, whose result is then cleared. Every branch except preview ends
	 * by clearing the mask.
	 */
	private void splitMaterial(int mode) {
		// Nothing happens without a live material, its bitmap and a mask bitmap.
		MaterialView m = material.get();
		Bitmap bitmap = bitmaps[0];
		if (m == null || m.getBitmap() == null || bitmap == null)
			return;
		// For example, bounds of 10, 20, 100, 50 give a 100 by 50 outsideBitmap in the crop modes.
		int[] validRect = RegionExtractor.getMaskBoundarySize(bitmap);
		LogUtil.d("FreeDivideMaterialView",
				"new bitmap rect:" + validRect[0] + "," + validRect[1] + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ validRect[2] + "," + validRect[3]); //$NON-NLS-1$
		if (mode != MODE_PREVIEW && (validRect[2] <= 0 || validRect[3] <= 0))
			return;
		Bitmap outsideBitmap = null;
		if (m.getBitmap() == null) {
			LogUtil.e("FreeDivideMaterialView", "splitMaterial",
					new NullPointerException("material bitmap is null"));
		} else {
			switch (mode) {
			case MODE_CROP_REGION:
			case MODE_CROP_OUTSIDE:
				// outsideBitmap, sized to the mask bounds, is passed to splitImageByMask and then
				// becomes the image of a new material, while the call's return value replaces the
				// source material's image.
				outsideBitmap = Bitmap.createBitmap(validRect[2],
						validRect[3], Bitmap.Config.ARGB_8888);
				m.replaceBitmap(BitmapUtils.splitImageByMask(m.getBitmap(), bitmap,
						outsideBitmap, validRect));
				TileImageViewAdapter tileImageViewAdapter = new TileImageViewAdapter();
				tileImageViewAdapter.setScreenNail(new BitmapScreenNail(
						outsideBitmap), outsideBitmap.getWidth(),
						outsideBitmap.getHeight());
				((BitmapScreenNail) tileImageViewAdapter.getScreenNail())
						.setOpaque(false);
				MediaItem mediaItem = m.getMediaItem();
				LogUtil.d("FreeDivideMaterialView","create new Material:" + mediaItem + 1); //$NON-NLS-1$
				// The new material shares the source's media item and rotation and is recorded in
				// addedMaterials for resetMaterial.
				MaterialView createdMaterial = materials.addItem(mediaItem, tileImageViewAdapter, m.getRotate());
				addedMaterials.add(createdMaterial);
				// Crop-outside moves this view onto the new material under the rendering lock: it
				// leaves the old one, the old one is removed, the new one is selected, the weak
				// reference is retargeted and initBitmaps resizes everything to the new image. An
				// exception here is logged and the split still finishes.
				if (mode == MODE_CROP_OUTSIDE && createdMaterial != null){
					this.lockRendering();
					try {
						// 新しいマテリアルを作成した時
						// 元の画像からこのコンポーネントを外し、新しい画像に付け替える
						m.removeComponent(this);
						createdMaterial.addComponent(this);
						materials.removeMaterial(m);
						materials.setPressedAndSelectMaterial(createdMaterial);
						this.material = new WeakReference<MaterialView>(createdMaterial);
						initBitmaps(createdMaterial);
					} catch(Exception e){
						LogUtil.e("FreeDivideMaterialView", "splitMaterial: delete unseledted", e); //$NON-NLS-1$
					} finally {
						this.unlockRendering();
					}
					this.invalidate();
				}
				activity.showTutorial(R.string.tutorial_step_cut_action);
				clearMask();
				break;
			// A null target means the masked part is kept nowhere; only the material's replaced
			// image remains.
			case MODE_DELETE_REGION:
				m.replaceBitmap(
						BitmapUtils.splitImageByMask(m.getBitmap(), bitmap,
								null, validRect));
				activity.showTutorial(R.string.tutorial_step_delete_action);
				clearMask();
				break;
			case MODE_PREVIEW:
				// The rect is widened to the whole image so the preview matches the material's
				// size, and resultBitmap is cleared to transparent and reused rather than
				// reallocated.
				Bitmap b = m.getBitmap();
				validRect[0] = 0;
				validRect[1] = 0;
				validRect[2] = b.getWidth();
				validRect[3] = b.getHeight();
				if (resultBitmap != null)
					(new Canvas(resultBitmap)).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				else
					resultBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
				BitmapUtils.splitImageByMask(m.getBitmap(), bitmap, resultBitmap,
						validRect, null);
				break;
			default:
				LogUtil.e("FreeDivideMaterialView", "splitMaterial",
						new IllegalArgumentException(
								"illegal split mode"));
			}
		}
	}

	/**
	 * False without a selector, so the undo control stays hidden even if slot 1 holds a saved
	 * mask.
	 */
	final boolean canUndo() {
		return selector != null && selector.canUndo();
	}

	@Override
	public void render(GLCanvas canvas) {
		// Stores the GL instance for the stencil clear in startPreprocess's listener.
		gl = canvas.getGLInstance();
		MaterialView m = material != null ? material.get() : null;
		if (m != null) {
			canvas.save();
			try {
				// Overlays are drawn under the material's scaled transform so their image-pixel
				// coordinates line up with the material; save and restore keep that transform away
				// from the children and the selector's vertexes.
				canvas.multiplyMatrix(GLScaleView.matrixToArray(m.mScaledTransform), 0);
				// Draw order and alpha: the preview result at full alpha, then the region at 0.66
				// in autofit modes, then the mask at 0.5 once ready; the last two are skipped in
				// preview.
				if (previewMode && resultNail != null){
					canvas.setAlpha(1f);
					resultNail.draw(canvas, 0, 0, resultNail.getWidth(),
							resultNail.getHeight());
				}
				if (autoFit && regionNail != null && !previewMode){
					canvas.setAlpha(0.66f);
					regionNail.draw(canvas, 0, 0, regionNail.getWidth(),
							regionNail.getHeight());
				}
				if (maskReady && maskNail != null && !previewMode) {
					canvas.setAlpha(0.5f);
					maskNail.draw(canvas, 0, 0, maskNail.getWidth(),
							maskNail.getHeight());
				}
			} finally {
				canvas.restore();
			}
		}
		super.render(canvas);
		// Selector geometry is drawn last, after the transform has been restored.
		final BufferedFloatVertex[] vertexBuffers = selector == null ? null
				: this.selector.getVertexBuffers(gl);
		if (vertexBuffers != null) {
			canvas.drawVertexes(vertexBuffers);
		}
	}

	/**
	 * With a selector its points and mask are reset; otherwise slot 0 is cleared to transparent
	 * directly. Clearing maskReady hides delete, crop and unselect on the following refresh, and
	 * exceptions are logged rather than thrown.
	 */
	private void clearMask() {
		try {
			if (selector != null)
				selector.resetSelectPointAndMask();
			else if (selector != null)
				selector.clearMask();
			else {
				(new Canvas(bitmaps[0])).drawColor(Color.TRANSPARENT,
						PorterDuff.Mode.CLEAR);
			}
			maskReady = false;
			bottomControls.refresh();
			invalidate();
		} catch (Exception e) {
			LogUtil.e("FreeDivideMaterialView", "resetSelectPointAndMask", e); //$NON-NLS-1$
		}
	}

	/** 素材に対する操作を元に戻す */
	public void resetMaterial() {
		// Restores the current material's stored original image and removes every material that
		// splits created.
		MaterialView m = this.material != null ? this.material.get() : null;
		if (m != null) {
			m.restoreOriginal();
		}
		for (MaterialView material : addedMaterials) {
			materials.removeMaterial(material);
		}
		addedMaterials.clear();
	}

	private boolean isDialogShowing(){
		return cropDialog != null && cropDialog.isShowing();
	}
	
	/**
	 * Works only in easy mode; preview is exited first, and an already open dialog is only logged.
	 * The four entries map by index to autofit, free, autofill and autofill2, the positive button
	 * passes the material to the next state, and cancelling forwards a back press to the state
	 * manager.
	 */
	private void showCropDialog() {
		if (!easyMode)
			return;
		if (previewMode) this.togglePreviewMode(false);
		if (isDialogShowing()){
			LogUtil.w("FreeDivideMaterialView", "selectCropDialog is already shown"); //$NON-NLS-1$
		} else {
			cropDialog = DialogUtil.showListDialog(activity, 
					activity.getString(R.string.select_crop_type_title),
					new String[]{
					activity.getString(R.string.crop_autofit_label),
					activity.getString(R.string.crop_free_label),
					activity.getString(R.string.crop_autofill_label),
					activity.getString(R.string.crop_autofillA_label),
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0: setSelectedMode(R.id.crop_menu_autofit); break;
					case 1: setSelectedMode(R.id.crop_menu_free); break;
					case 2: setSelectedMode(R.id.crop_menu_autofill); break;
					case 3: setSelectedMode(R.id.crop_menu_autofill2); break;
					}
				}},
				R.string.save_image, 
				new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtil.d("FreeDivideMaterialView", "onClick: save result: flow:" + activity.getStateFlow()); //$NON-NLS-1$
					try {
						activity.getStateFlow().goNext(
								new MyBundleWrapper("key-material", material.get()).getBundle()); //$NON-NLS-1$
					} catch (Exception e) {
						LogUtil.e("FreeDivideMaterialView", "onCropMenuNextClick", e); //$NON-NLS-1$
					}
				}
			}, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.getStateManager().onBackPressed();
				}
			});
		}
	}
	
	public void destroy() {
		// Teardown runs under the rendering lock, released in finally, and leaves preview first so
		// the other materials' visibility is restored.
		this.lockRendering();
		try {
			if (previewMode) this.togglePreviewMode(false);
			// A running preprocess job is cancelled and waited for before the selector is released
			// and the bitmaps it was given are recycled.
			if (preprocessFuture != null && !preprocessFuture.isDone()) {
				preprocessFuture.cancel();
				preprocessFuture.waitDone();
			}
			if (selector != null){
				selector.release();
				selector = null;
			}
			if (regionNail != null){
				regionNail.recycle(true);
				regionNail = null;
			}
			if (maskNail != null){
				maskNail.recycle(true);
				maskNail = null;
			}
			if (resultNail != null){
				resultNail.recycle();
				resultNail = null;
			}
			if (resultBitmap != null) {
				if(!resultBitmap.isRecycled()) resultBitmap.recycle();
				resultBitmap = null;
			}
			if (this.bitmaps[0] != null) {
				if (!this.bitmaps[0].isRecycled())
					bitmaps[0].recycle();
				this.bitmaps[0] = null;
			}
			if (this.bitmaps[1] != null) {
				if (!this.bitmaps[1].isRecycled())
					bitmaps[1].recycle();
				this.bitmaps[1] = null;
			}
			if (cropDialog != null) {
				cropDialog.dismiss();
				cropDialog = null;
			}
			addedMaterials.clear();
			if (this.material != null) {
				MaterialView m = this.material.get();
				// The stored original is discarded and the weak reference cleared, so later calls
				// see no material.
				if (m != null) m.discardOriginal(true);
				material.clear();
			}
		} catch (Exception e) {
			LogUtil.e("FreeDivideMaterialView", "destroy:", e);
		} finally {
			this.unlockRendering();
		}
		// Control cleanup runs after the lock is released.
		this.bottomControls.cleanup();
		System.gc();
	}


	/***
	 * 
	 * @return OnTouchMaterialListener
	 */
	public Materials.OnTouchMaterialListener getTouchMaterialListener() {
		return touchListener;
	}

	/**
	 * OnTouchMaterialListener implemented
	 */
	Materials.OnTouchMaterialListener touchListener = new Materials.OnTouchMaterialListener() {

		// Touches go to the selector when one exists, and its answer is returned. Without a
		// selector, multi-touch returns false, while a single touch is logged, refreshes the
		// controls on ACTION_UP and returns true.
		@Override
		public boolean onTouch(MaterialView material, MotionEvent e) {
			boolean result = true;
			if (selector != null)
				result = selector.onTouch(material, e);
			else if (e.getPointerCount() > 1) {
				if (selector != null)
					selector.resetSelectPoint();
				result = false;
			} else {
				LogUtil.e("FreeDivideMaterialView", "onTouch not handled"); //$NON-NLS-1$
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
					bottomControls.refresh();
			}
			return result;
		}
	};
}

/*
 * Holds the material overlays of a fusion picture as child MaterialView components of one GL view,
 * and keeps a list adapter and an optional swipeable list in step with that child order. A touch
 * picks the topmost visible material under the finger, moves it to the top of the stack and
 * forwards the event to it and to an optional listener. The last picked material stays selected
 * and is outlined through the stencil buffer, with the rest darkened while it is held. Two
 * indexes, the one currently pressed and the one last pressed, must be shifted whenever children
 * are removed, which removeMaterial does. Target and stop modes change how touches choose a
 * material, a stack of saved visibilities lets callers hide all but one material and undo it, and
 * the save interface reads the materials back out for storing and drawing.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.selrato.common.ApiHelper;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.swipeablelistview.SwipeableListView;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.MaterialDataAdapter;
import com.selrato.tenmate.fusionpictures.state.HasBackground;
import com.selrato.tenmate.ui.view.TileImageView;

import java.util.ArrayList;
import java.util.WeakHashMap;

import javax.annotation.Nullable;
import javax.microedition.khronos.opengles.GL11;

public class Materials extends GLView implements SaveFusions.MaterialFusionInterface {
	/**
	 * Told, after each ACTION_UP, the index the touch was acting on, which is -1 when no material
	 * took part.
	 */
	public interface OnAfterClickListener {
		void onAfterClick(int materialIndex);
	}

	/**
	 * Receives each touch forwarded to a material; in stop mode it is first offered the event with
	 * a null material, and returning true there ends the handling.
	 */
	public interface OnTouchMaterialListener {
		boolean onTouch(MaterialView material, MotionEvent event);
	}

	/**
	 * Initial aspectRatio until setAspectRatio is called.
	 */
	public static final float UNSPECIFIED = -1f;
	private GLPaint	borderPaint = new GLPaint();
	private OnTouchMaterialListener		touchMaterialListener;
	private OnAfterClickListener		afterClickListener;
	
	private MaterialDataAdapter dataAdapter;
	private SwipeableListView	listView;
	/**
	 * Index of the material under a touch in progress; set on ACTION_DOWN and reset to -1 by
	 * setPressedMaterial(-1) on ACTION_UP.
	 */
	private int		pressedMaterialIndex = -1;
	
	/**
	 * Index of the selected material, which outlives the touch and is what renderBackground
	 * outlines; -1 means none.
	 */
	protected int	mLastPressedMaterialIndex = -1;
	
	private int		centerX, centerY;
	private float	aspectRatio = UNSPECIFIED;
	/**
	 * Filled by setParentDataModel, with width and height swapped for odd quarter turns.
	 */
	private int		imageWidth = -1, imageHeight = -1; // photo's width and height
	private float	scale;
	private int		rotation = 0;
	private int		canvasWidth = -1, canvasHeight = -1; // canvas width/height

	HasBackground		background;
	private AbstractGalleryActivity	activity;
	private Vibrator vibrator;
	
	/**
	 * Whether the last hit test landed on a material's button rect; while true, onTouch keeps the
	 * event from touchMaterialListener.
	 */
	boolean buttonPressed = false;
	/**
	 * Set by removal, copying and touches, and read through isModified.
	 */
	private boolean modified = false;

	public Materials(AbstractGalleryActivity activity, HasBackground background, SwipeableListView list) {
		this.activity = activity;
		this.background = background;
		listView		= list;
		dataAdapter = new MaterialDataAdapter(this);
		dataAdapter.setLongClickListener(longClickListener);
		// Without a list only the adapter is wired; the click handlers below are installed only
		// for a real list.
		if ( list!=null) {
			// setActivated exists from API level 11 onward, so older platforms skip it.
			if ( ApiHelper.hasEqualOrOverAPILevel(11))
				list.setActivated(true);
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view,
						int position, long id) {
					boolean expanded = false;
					// Only LinearLayout rows carry a MaterialView tag; for other rows the long
					// click is left unconsumed.
					if ( view instanceof LinearLayout) {
						final MaterialView	m = ((MaterialView) view.getTag());
						
						DialogUtil.showSelectDialog(Materials.this.activity, Materials.this.activity.getString(R.string.select), 
								new MyArrayList<String>(Materials.this.activity.getString(R.string.copy_image), 
										Materials.this.activity.getString(R.string.set_as_background),  
										Materials.this.activity.getString(R.string.delete), 
										Materials.this.activity.getString(R.string.move_to_center)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										boolean success = false;
										// Cases follow the order of the four dialog entries: copy,
										// set as background, delete, move to center.
										switch(which) {
										case 0:
											copyItem(m);
											break;
										case 1: // set as background.
											if ( getParentComponent() instanceof FusionView) {
												if ( m.getModel()!=null && m.getMediaItem()!=null) {
													// The material is taken out of this container first,
													// then passed to the background to be saved and
													// shown there.
													removeMaterial(m);
													Materials.this.background.saveMaterialAndSetBackground(m);
													success = true;
												} else
													LogUtil.e("Materials", "adapter or item is null");
											} else
												LogUtil.e("Materials", "materials or fusion view is null");
											if ( !success)
												LogUtil.e("Materials", "materials or fusion view is null");
											break;
										case 2: // delete
											removeMaterial(m);
											break;
										case 3:
											setAndMoveCenterMaterial(m);
											m.invalidate();
											break;
										}
									}});
						
						expanded = true;
					}
					return expanded;
				}});
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// This moves the material to the top and remembers it before the list is
					// refreshed, so the list reflects the new order.
					// rows show the components in reverse order, as the adapter lays them out
					setPressedAndSelectMaterial(getComponentCount() - position - 1);
					// With 3 materials, row 0 maps to index 3 - 0 - 1 = 2, the topmost.
					dataAdapter.notifyDataSetChanged();
					view.setSelected(true);
					parent.invalidate();
				}});
		}
		
	    // Outline drawn around the selected material in renderBackground.
	    borderPaint.setColor(Color.BLACK);
	    borderPaint.setLineWidth(3);
	    // May be null; the long click listener checks before vibrating.
	    vibrator = (Vibrator)this.activity.getSystemService(Context.VIBRATOR_SERVICE);  
	}
	public MaterialDataAdapter getListAdapter() {
		return dataAdapter;
	}
	/**
	 * Target mode keeps touches on the selected material wherever they land; stop mode selects
	 * nothing on touch and lets touchMaterialListener take the event first.
	 */
	boolean targetMode = false, stopMode = false;
	/**
	 * Enabling needs a selected material and fails otherwise; returns true only when the mode
	 * actually flips.
	 */
	public boolean setTargetMode(boolean enabled) {
		boolean changed;
		if ( enabled) {
			if ( targetMode || mLastPressedMaterialIndex==-1)
				changed = false;
			else {
				targetMode = true;
				getComponent(mLastPressedMaterialIndex);
				changed = true;
			}
		} else {
			if ( !targetMode)
				changed = false;
			else {
				targetMode = false;
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * A stack of saved visibility snapshots, one per storeVisibilityForOnlyShowMode call; weak
	 * keys let views that are no longer referenced drop out.
	 */
	ArrayList<WeakHashMap<GLView, Integer>> visibilityStates = new ArrayList<WeakHashMap<GLView,Integer>>();
	/**
	 * Pushes a snapshot so restoreVisibilityForOnlyShowMode can undo exactly this call; calls
	 * nest, each restore undoing the most recent one.
	 */
	public void storeVisibilityForOnlyShowMode(MaterialView view, boolean storeBaseImageVisibility) {
		WeakHashMap<GLView, Integer> hashMap = new WeakHashMap<GLView, Integer>();
		// Every material except the given one is set to INVISIBLE, after its current value is
		// recorded.
		for(GLView v: getComponents()) {
			if ( !v.equals(view)) {
				hashMap.put(v, v.getVisibility());
				v.setVisibility(GLView.INVISIBLE);
			}
		}
		// The parent's entry records its base image visibility rather than its own, and is stored
		// whether or not the base image is hidden here.
		FusionView fusionView = (FusionView) getParentComponent();
		if ( storeBaseImageVisibility && fusionView!=null) {
			hashMap.put(fusionView, (!fusionView.isBaseImageVisible()) ? GLView.INVISIBLE : GLView.VISIBLE);
			fusionView.setBaseImageVisibility(GLView.INVISIBLE);
			fusionView.invalidate();
		} else {
			if ( fusionView!=null)
				hashMap.put(fusionView, (!fusionView.isBaseImageVisible()) ? GLView.INVISIBLE : GLView.VISIBLE);
			invalidate();
		}
		
		visibilityStates.add(hashMap);
	}
	/**
	 * Pops every snapshot newest first, so nested hides are unwound in reverse and the earliest
	 * recorded values are the ones left in place.
	 */
	public void restoreAllVisibilityForOnlyShowMode() {
		while(visibilityStates.size()>0) {
			restoreVisibilityForOnlyShowMode();
		}
		visibilityStates.clear();
	}
	/**
	 * Restores only the newest snapshot; an empty stack or an empty snapshot is just logged.
	 */
	public void restoreVisibilityForOnlyShowMode() {
		if ( visibilityStates.isEmpty())
			LogUtil.e("Materials", "restoreVisibilityForOnlyShowMode: state memory arr is empty");
		else {
			WeakHashMap<GLView, Integer> map = visibilityStates.remove(visibilityStates.size()-1);
			if ( map.isEmpty()) {
				LogUtil.e("Materials", "restoreVisibilityForOnlyShowMode: state memory is empty");
			} else {
				for (GLView observer : map.keySet()) {
					// the parent's entry is its base image's visibility, restored below
					if ( observer!=null && observer!=getParentComponent()) {
						try {
							if ( map.containsKey(observer)) {
								observer.setVisibility(map.get(observer));
							}
						} catch (Exception e) {
							LogUtil.e("Materials", "restoreVisibilityForOnlyShowMode", e);
						}
					}
				}
				// The base image visibility is set from the parent's entry and the background's
				// checkbox refreshed to match; without that entry only this view is redrawn.
				FusionView fusionView = (FusionView) getParentComponent();
				if ( fusionView != null && map.containsKey(fusionView)) {
					fusionView.setBaseImageVisibility(map.get(fusionView));
					if ( background!=null) background.updateBaseCheckbox();
					fusionView.invalidate();
				} else {
					invalidate();
				}
				
				map.clear();
			}
		}
	}
	public int getVisibilityStateCount() {
		return visibilityStates.size();
	}
	public void clearVisilibityState() {
		visibilityStates.clear();
	}
	/**
	 * Enabling clears the selection, so nothing is outlined while in stop mode; returns whether
	 * the mode flipped.
	 */
	public boolean setStopMode(boolean enabled) {
		boolean changed;
		if ( enabled) {
			if ( stopMode)
				changed = false;
			else {
				mLastPressedMaterialIndex = -1; 
				stopMode = true;
				changed = true;
			}
		} else {
			if ( !stopMode)
				changed = false;
			else {
				stopMode = false;
				changed = true;
			}
		}
		
		return changed;
	}
	/**
	 * Casts every child to MaterialView, so it assumes all children are materials.
	 */
	public void setCanvasSize(int width, int height) {
		canvasWidth = width; canvasHeight = height;
		for(GLView v: getComponents()) {
			if ( v!=null) {
				((MaterialView)v).setCanvasSize(width, height);
			}
		}
	}
	public int getCanvasWidth() { return canvasWidth; }
	public int getCanvasHeight() { return canvasHeight; }
	
	protected int addMaterial(MaterialView m) {
		return addMaterial(m, -1);
	}
	/**
	 * The child list and adapter change while rendering is locked, and the lock is released in
	 * finally even if the insert throws. The return value is getComponentCount()-1 whatever pos
	 * is, and -1 only for a null material. The list scrolls to the new row only when it is on
	 * screen.
	 */
	protected int addMaterial(MaterialView m, int pos) {
		int num = -1;
		if ( m==null)
			num = -1;
		else {
			lockRendering();
			try {
				addComponent(pos, m);
				if ( dataAdapter!=null) {
					dataAdapter.insert(m, pos);
					if ( listView!=null && listView.isShown()) {
						listView.smoothScrollToPositionFromTop(dataAdapter.getOrderedPosition(m), 0);
					}
				}
			} catch (Exception e) {
				LogUtil.e("Materials", "addMaterial", e);
			} finally {
				unlockRendering();
			}
			m.invalidate();
			num = getComponentCount()-1;
		}
		return num;
	}
	/**
	 * Leaves target and stop modes first, then removes the selected material and clears both
	 * indexes; returns null when nothing is selected.
	 */
	public MaterialView removeLastPressedMaterial() {
		MaterialView material = null;
		if ( targetMode)
			setTargetMode(false);
		if ( stopMode)
			setStopMode(false);
		if ( mLastPressedMaterialIndex!=-1) {
			material = removeMaterial(mLastPressedMaterialIndex);
			mLastPressedMaterialIndex = pressedMaterialIndex = -1;
			if ( material!=null)
				invalidate();
		}
		return material;
	}
	/**
	 * The adapter is cleared before the children go, and every material's textures are freed
	 * before removal, under the render lock.
	 */
	public void removeAllMaterials() {
		if ( targetMode)
			setTargetMode(false);
		if ( stopMode)
			setStopMode(false);
		dataAdapter.clear();
		mLastPressedMaterialIndex = pressedMaterialIndex = -1;
		lockRendering();
		try {
			for (GLView view : getComponents())	((MaterialView)view).freeTextures(true);
			removeAllComponents();
		} catch (Exception e) {
			LogUtil.e("Materials", "removeAllMaterials", e);
		} finally {
			unlockRendering();
		}
	}
	protected MaterialView removeMaterial(int index) {
		return removeMaterial(index, false);
	}
	/**
	 * Runs under the render lock. After removal, each stored index equal to the removed slot is
	 * cleared and each above it moves down one, so it still names the same material: removing 1
	 * while the selection is 3 leaves the selection at 2. If the removal throws, the method
	 * returns before this shift.
	 */
	protected MaterialView removeMaterial(int index, boolean freeTextures) {
		lockRendering();
		try {
			MaterialView v = null;
			try {
				if ( index!=-1) {
					modified = true;
					v = (MaterialView) removeComponent(index);
					if ( freeTextures) {
						v.freeTextures(true);
					}
					if ( v!=null) {
						dataAdapter.remove(v);
						invalidate();
					}
				}
			} catch (Exception e) {
				LogUtil.e("Materials", "removeMaterial", e);
				return v;
			}
			try {
				if ( mLastPressedMaterialIndex!=-1) {
					if ( mLastPressedMaterialIndex==index) {
						mLastPressedMaterialIndex = -1;
					} else if ( mLastPressedMaterialIndex>index)
						mLastPressedMaterialIndex--;
				}
				if ( pressedMaterialIndex!=-1) {
					if ( pressedMaterialIndex==index) {
						pressedMaterialIndex = -1;
					} else if ( pressedMaterialIndex>index)
						pressedMaterialIndex--;
				}
			} catch (Exception e) {
				LogUtil.e("Materials", "removeMaterial", e);
			}
			return v;
		} finally {
			unlockRendering();
		}
	}
	/**
	 * Hides the view before removing it by index; returns false when it is not a child.
	 */
	protected boolean removeMaterial(MaterialView v) {
		int index = indexOfComponent(v);
		boolean removed;
		if ( index>=0) {
			removed = true;
			v.setVisibility(4);
			removeMaterial(index);
		} else
			removed = false;
		return removed;
	}
	/**
	 * resume, pause and destroy pass the lifecycle to each material's textures: prepare, release,
	 * or free for good.
	 */
	public void resume() {
		for(GLView v: getComponents()) {
			if ( v!=null) {
				((MaterialView)v).prepareTextures();
			}
		}
	}
	
	public void pause() {
		for(GLView v: getComponents()) {
			if ( v!=null && v instanceof MaterialView) {
				((MaterialView)v).releaseTexture();
			}
		}
	}
	public void destroy() {
		for(GLView v: getComponents()) {
			if ( v!=null) {
				((MaterialView)v).freeTextures(true);
			}
		}
	}

	/**
	 * Stores the image size as seen after rotation: 90 or 270 gives an odd rotation/90 and swaps
	 * width and height, while 0 or 180 keeps them. The scale fits the image in this view and is
	 * capped at 2: a 4000x3000 image in a 1080x1920 view gives min(0.27, 0.64) = 0.27. Scale-view
	 * children are then told the new center.
	 */
	public void setParentDataModel(TileImageView.Model model, int rotation) {
		if (((rotation / 90) & 1) != 0) {
			imageWidth = model.getImageHeight();
			imageHeight = model.getImageWidth();
		} else {
			imageWidth = model.getImageWidth();
			imageHeight = model.getImageHeight();
		}
		this.rotation = rotation;
		centerX = imageWidth / 2;
		centerY = imageHeight / 2;
		scale = Math.min(2f, Math.min(getWidth() / (float)imageWidth, getHeight() / (float)imageHeight));
		for(GLView v: getComponents()) {
			if ( v!=null && v instanceof GLScaleView) {
				((GLScaleView)v).onUpdateParentModel(centerX, centerY);
			}
		}
	}
	
	/**
	 * Same sizing as setParentDataModel, but the children are not told of the new center.
	 */
	public void updateParentDataModel(TileImageView.Model model, int rotation) {
		int w, h;
		float scale;
		if ( ((rotation/90)&1) != 0) {
			w = model.getImageHeight();
			h = model.getImageWidth();
		} else {
			w = model.getImageWidth();
			h = model.getImageHeight();
		}
		
		scale = Math.min(2f, Math.min(getWidth()/(float)w, getHeight()/(float)h));
		imageWidth			= w;
		imageHeight			= h;
		centerX				= imageWidth/2;
		centerY				= imageHeight/2;
		this.rotation		= rotation;
		this.scale			= scale;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The canvas size is taken from the layout bounds and pushed to scale-view children only
		// when the bounds changed.
		if ( changed) {
			canvasWidth			= right-left;
			canvasHeight		= bottom-top;
			for(GLView v: getComponents()) {
				if ( v!=null && v instanceof GLScaleView) {
					((GLScaleView)v).setCanvasSize(canvasWidth, canvasHeight);
				}
			}
		}
	}
	/**
	 * Changes center and scale only; the image size stays as set by the data model methods.
	 */
	public void setParentViewPosition(int centerX, int centerY, float scale) {
		this.centerX		= centerX;
		this.centerY		= centerY;
		this.scale			= scale;
	}
	@Override
	public int	getImageWidth() { return imageWidth; }
	@Override
	public int	getImageHeight() { return imageHeight; }
	
	@Override
	public boolean isBaseImageVisible() {
		// Reports false when the parent is not a FusionView.
		GLView parent = getParentComponent();
		return parent instanceof FusionView ? ((FusionView)parent).isBaseImageVisible() : false;
	}
	
	/**
	 * The copy is appended on top and made the selected material.
	 */
	public MaterialView copyItem(MaterialView v) {
		MaterialView m = new MaterialView(v, true);
		mLastPressedMaterialIndex = addMaterial(m);
		modified = true;
		if ( mLastPressedMaterialIndex>=0) {
			invalidate();
		}
		return m;
	}
	/**
	 * The shorter forms pass 0.5 as mustScale and, for this one, no material info.
	 */
	public MaterialView addItem(@Nullable MediaItem item, TileImageView.Model model, float aspectRatio) {
		return addItem(item, model, null, aspectRatio, 0.5f);
	}
	public MaterialView addItem(@Nullable MediaItem item, TileImageView.Model model, @Nullable FusionInfo.MaterialInfo info, float aspectRatio) {
		return addItem(item, model, info, aspectRatio, 0.5f);
	}
	
	public MaterialView addItem(@Nullable MediaItem item, TileImageView.Model model, @Nullable FusionInfo.MaterialInfo info, float aspectRatio, float mustScale) {
		MaterialView m = new MaterialView(getActivity(), canvasWidth, canvasHeight, item, model, info, aspectRatio, mustScale);
		return addItem(m);
	}
	/**
	 * While the parent crops or edits, or in target or stop mode, the new material is added
	 * without taking over the selection; otherwise it becomes the selected one.
	 */
	public MaterialView addItem(MaterialView m) {
		FusionView fusionView = (FusionView)getParentComponent();
		if ( fusionView!=null &&
				( fusionView.isInCropMode() || fusionView.isInEditMode() || targetMode || stopMode)) {
			addMaterial(m);
		} else {
			mLastPressedMaterialIndex = addMaterial(m);
		}
		
		invalidate();
		return m;
	}
	/**
	 * Non-null only while a touch is pressing a material.
	 */
	public RectF getSelectedRectF() {
		return pressedMaterialIndex!=-1 ?
				((MaterialView)getComponent(pressedMaterialIndex)).getRect() :
				null;
	}
	@Override
	public RectF getUnionRect() {
		// Starts from an empty RectF, so with no materials the result is (0,0,0,0); each
		// material's rect grows the union.
		RectF rect = new RectF();
		for(GLView v: getComponents()) {
			rect.union(((MaterialView)v).getRect());
		}
		return rect;
	}

	/**
	 * Draws the selection highlight before the children: the selected material's image area,
	 * mapped by its transform, is filled with a zero color while the stencil op is REPLACE with
	 * reference 1, marking its pixels as 1, then outlined in black. Nothing is drawn in target or
	 * stop mode.
	 */
	@Override
	protected void renderBackground(GLCanvas view) {
		super.renderBackground(view);
		
		if ( !targetMode && !stopMode) {
			if ( mLastPressedMaterialIndex>=0 && mLastPressedMaterialIndex<getComponentCount()) {
				MaterialView m = (MaterialView)getComponent(mLastPressedMaterialIndex);
	
				GL11	gl	= view.getGLInstance();
				gl.glEnable(GL11.GL_STENCIL_TEST);
				gl.glClear(GL11.GL_STENCIL_BUFFER_BIT);
				gl.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
				gl.glStencilFunc(GL11.GL_ALWAYS, 1, 1);
	
				RectF rect = new RectF(0, 0, m.mImageWidth, m.mImageHeight);
				
				view.save();
				view.multiplyMatrix(GLScaleView.matrixToArray(m.mTransform), 0);
				
				view.fillRect(rect.left, rect.top, rect.width(), rect.height(), 0);
		
				view.drawRect(rect.left, rect.top, rect.width(), rect.height(), borderPaint);
	
				// Later draws leave the stencil marks untouched.
				gl.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
				view.restore();
			}
			GL11	gl	= view.getGLInstance();
			if ( pressedMaterialIndex!=-1) {
				// darken everything outside the stencilled material
				gl.glStencilFunc(GL11.GL_NOTEQUAL, 1, 1);
				view.fillRect(0f, 0f, getWidth(), getHeight(), 0x66000000);
				gl.glDisable(GL11.GL_STENCIL_TEST);
			}
		}
	}
	/**
	 * Selecting first moves the material to the top; its parameters are then reset and a layout
	 * requested.
	 */
	public void setAndMoveCenterMaterial(MaterialView material) {
		setPressedAndSelectMaterial(getIndexOfView(material));
		material.setParameters(new MyArrayList<Float>(1f, 0f, 0f, 0f), false);
		material.requestLayout();
		invalidate();
	}
	/**
	 * Returns false when the view is not a child, leaving the selection unchanged.
	 */
	public boolean setPressedAndSelectMaterial(MaterialView material) {
		int pos = getIndexOfView(material);
		boolean found;
		if ( pos>=0) {
			setPressedAndSelectMaterial(pos);
			found = true;
		} else
			found = false;		
		return found;
	}
	/**
	 * Outside target mode the pressed material also becomes the selection; in target mode the
	 * selection is set only when none exists yet and the press found a material.
	 */
	public void setPressedAndSelectMaterial(int pos) {
		setPressedMaterial(pos);
		if ( !targetMode ||
				(targetMode && mLastPressedMaterialIndex==-1 && pressedMaterialIndex!=-1)) {
			mLastPressedMaterialIndex = pressedMaterialIndex;
		}
	}
	/**
	 * Does nothing when index is already the pressed one. The old selection loses its selected
	 * state only when a new index is given, so a release with -1 keeps it highlighted. A valid
	 * index is removed and re-added to move it to the top, which also marks the container
	 * modified: pressing 1 of 4 materials leaves pressedMaterialIndex at 3. Any other index,
	 * including -1, is stored as is.
	 */
	public void setPressedMaterial(int index) {
		if ( pressedMaterialIndex!=index) {
			lockRendering(); 
			try {
				if ( mLastPressedMaterialIndex!=-1) {
					if ( mLastPressedMaterialIndex==-1 || index!=-1) 
						((MaterialView)getComponent(mLastPressedMaterialIndex)).setSelected(false);
				}
				if ( index!=-1&&getComponentCount()>index) {
					((MaterialView)getComponent(index)).setSelected(true);

					// move the pressed material to the top of the stack
					MaterialView m = removeMaterial(index, false);
					this.pressedMaterialIndex = addMaterial(m);
				} else {
					pressedMaterialIndex = index;
				}
			} catch (Exception e) {
				LogUtil.e("Materials", "setPressedMaterial", e);
			} finally {
				unlockRendering();
			}
		}
	}
	public void setOnTouchMaterialListener(OnTouchMaterialListener listener) {
		touchMaterialListener = listener;
	}
	public void setOnAfterClickListener(OnAfterClickListener l) {
		afterClickListener = l;
	}
	/**
	 * Handles long clicks on a row's child: the row, the clicked view's parent, carries the
	 * MaterialView as its tag. After a 30 ms vibration the same four-entry dialog as the list's
	 * long click is shown, and returning false leaves the long click unconsumed.
	 */
	private View.OnLongClickListener	longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final MaterialView		tag;
			View parent = (View) v.getParent();
			if ( parent==null)
				LogUtil.e("Materials", "onLongClick", new NullPointerException("View is null"));
			else if ( (tag=(MaterialView)parent.getTag())==null)
				LogUtil.e("Materials", "onLongClick", new NullPointerException("Tag is null"));
			else {
				if ( vibrator!=null)
					vibrator.vibrate(30); 
				DialogUtil.showSelectDialog(activity, activity.getString(R.string.select), 
						new MyArrayList<String>(activity.getString(R.string.copy_image), 
								activity.getString(R.string.set_as_background), 
								activity.getString(R.string.delete), 
								activity.getString(R.string.move_to_center)),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case 0: copyItem(tag); break;
								case 1: // set as background.
									boolean success = false;
									if ( getParentComponent() instanceof FusionView) {
										if ( tag.getModel()!=null && tag.getMediaItem()!=null) {
											removeMaterial(tag);
											background.saveMaterialAndSetBackground(tag);
											success = true;
										} else
											LogUtil.e("Materials", "adapter or item is null");
									} else
										LogUtil.e("Materials", "materials or fusion view is null");
									if ( !success)
										LogUtil.e("Materials", "materials or fusion view is null");
									break;
								case 2: removeMaterial(tag); break;
								case 3:
									setAndMoveCenterMaterial(tag);
									tag.invalidate();
									break;
								}
							}});
			}
			return false;
		}};
	
	/**
	 * Searches from the last child down, so the topmost visible material under the point wins.
	 * buttonPressed is overwritten for each visible material checked, so on a hit it holds that
	 * material's button test.
	 */
	private int getMaterialIndexByPosition(float x, float y) {
		for (int index = getComponentCount()-1; index>=0; index--) {
			MaterialView m = (MaterialView)getComponent(index);
			if ( m!=null && m.isVisible()) {
				buttonPressed = m.getButtonRect().contains(x, y);
				if ( m.inRect(x, y) || buttonPressed)
					return index;
			}
		}
		return -1;
	}
		
	@Override
	protected boolean onTouch(MotionEvent event) {
		// In stop mode touchMaterialListener may take the whole event first. Otherwise last names
		// the material the event goes to: the selection in target mode, the pressed one otherwise.
		final boolean handled;
		if ( stopMode && touchMaterialListener!=null && touchMaterialListener.onTouch(null, event))
			handled = true;
		else {
			int last = targetMode ? mLastPressedMaterialIndex : pressedMaterialIndex;
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				int index;
				// In target mode with a selection the press goes to it wherever the finger is; in
				// stop mode nothing is picked.
				if ( mLastPressedMaterialIndex!=-1&&targetMode)
					index = mLastPressedMaterialIndex;
				else if ( stopMode)
					index = -1;
				else
					index = getMaterialIndexByPosition(x, y);
				// A material that is INVISIBLE swallows nothing: the touch is refused before
				// any selection changes.
				if ( index>=0&&getComponent(index).getVisibility()==GLView.INVISIBLE) {
					return false;
				}
				// A DOWN on material 1 of 3 moves it to index 2 and sets both indexes to 2, and
				// last becomes 2, so that material receives the DOWN.
				setPressedAndSelectMaterial(index);
				if ( !stopMode)
					last = pressedMaterialIndex;
				break;
			case MotionEvent.ACTION_UP:
				// last was read before the release below, so the released material still receives
				// the UP event.
				if ( last!=-1) {
					getComponent(last).invalidate();
					invalidate();
				}
				// Ends the press but keeps the selection.
				setPressedMaterial(-1);
				break;
			default:
				break;
			}
			if ( last!=-1) {
				modified = true;
				MaterialView m = (MaterialView)getComponent(last);
				m.onTouch(event);
				if ( touchMaterialListener!=null && !buttonPressed) 
					touchMaterialListener.onTouch(m, event);
			}

			// Called on every UP, with -1 when no material took part.
			if ( afterClickListener!=null) {
				if ( event.getActionMasked()==MotionEvent.ACTION_UP) {
					afterClickListener.onAfterClick(last);
				}
			}
			if ( pressedMaterialIndex!=-1)
				invalidate();
			
			// Consumed only when some material received the event.
			handled = getComponentCount()>0&&last!=-1;
		}
		return handled;
	}
	public void setAspectRatio(float ratio) {
		aspectRatio	= ratio;
	}
	
	@Override
	public ArrayList<FusionInfo.MaterialInfo> getFusionInformation() {
		// Collects each material's non-null info in child order, bottom first.
		ArrayList<FusionInfo.MaterialInfo>	 list = new ArrayList<FusionInfo.MaterialInfo>();
		for(GLView v: getComponents()) {
			FusionInfo.MaterialInfo	info;
			if ( v!=null && (info=((MaterialView)v).getMaterialInfo())!=null) {
				list.add(info);
			}
		}
		
		return list;
	}
	@Override
	public MediaItem getMediaItem() {
		return getParentComponent() instanceof FusionView ? 
				((FusionView)getParentComponent()).getMediaItem() : null;
	}
	@Override
	public int getMaterialCount() {
		return getComponentCount();
	}
	
	@Override
	public SaveFusions.MaterialFusionInterface getMaterials() {
		return this;
	}
	@Override
	public MaterialView getMaterial(int pos) {
		return (MaterialView)getComponent(pos);
	}
	public MaterialView getLastTargetMaterial() {
		MaterialView view = null;
		if ( mLastPressedMaterialIndex!=-1) {
			view = (MaterialView)getComponent(mLastPressedMaterialIndex);
		}
		return view;
	}
	
	@Override
	@Nullable
	public Bitmap draw(Canvas canvas, boolean skipImage) {
		// With exactly one material and skipImage, its bitmap is returned and nothing is drawn.
		// Otherwise every VISIBLE material is drawn onto the canvas in child order, bottom first,
		// and null is returned. When the image is not skipped, each copy is placed about the
		// canvas center at scale 1 with the stored rotation and sized to the canvas.
		Bitmap		bitmap;
		int			cnt = getComponentCount();
		if ( cnt == 1 && skipImage) {
			MaterialView	v = ((MaterialView)getComponent(0));
			bitmap = v==null ? null : v.getBitmapToDraw();
		} else {
			bitmap = null;
			for(GLView o: getComponents()) {
				if ( o!=null && o.getVisibility()==GLView.VISIBLE) {
					// Each VISIBLE material is drawn through a copy, so the save
					// parameters never alter the material on screen.
					MaterialView	copy = new MaterialView((MaterialView)o);
					if ( !skipImage) {
						copy.setParentParamForSave(canvas.getWidth()/2, canvas.getHeight()/2, 1, rotation);
						copy.setCanvasSize(canvas.getWidth(), canvas.getHeight());
					}
					copy.drawBitmap(canvas, null);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * True while a material is selected, whether or not it is pressed.
	 */
	public boolean materialIsSelected() {
		return mLastPressedMaterialIndex!=-1;
	}
	/**
	 * Returns the application context, not the activity.
	 */
	public Context getContext() { return activity.getApplicationContext(); }
	public AbstractGalleryActivity getActivity() { return activity; }
	
	public boolean isModified() { return modified; }
	public void setModified(boolean modified) { this.modified = modified; }
}

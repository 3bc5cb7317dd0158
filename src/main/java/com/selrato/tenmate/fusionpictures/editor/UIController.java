/*
 * Builds the photo editor's screen and keeps the main image, the category image shows, the panels
 * and the edit history in step. The constructor sets shared static sizes and colours from dip
 * values and inflates the root view without attaching it. build() attaches that view, makes the
 * main ImageShowProcess the master, and either wires every category, list and listener or only
 * swaps the material, depending on which MaterialView it receives. Later calls (undo, redo,
 * presets, filters, reset, release) use the image shows, history and categories that build() set
 * up, so build() must run first. Each edit installs a new ImagePreset on the main image and then
 * redraws every registered image show through invalidateViews().
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selrato.common.ApiHelper;
import com.selrato.common.data.AlternativeItemGroup;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.Widget;
import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.definition.CategoryBorder;
import com.selrato.tenmate.fusionpictures.editor.definition.CategoryColorsFx;
import com.selrato.tenmate.fusionpictures.editor.definition.CategoryDefinition;
import com.selrato.tenmate.fusionpictures.editor.definition.CategoryFx;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterRS;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageCurves;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessCrop2;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessZoom;
import com.selrato.tenmate.fusionpictures.editor.process.ImageShowProcess;
import com.selrato.tenmate.fusionpictures.editor.ui.FilteredImageButton;
import com.selrato.tenmate.fusionpictures.editor.ui.FramedTextButton;
import com.selrato.tenmate.fusionpictures.editor.ui.ImageButtonWithText;
import com.selrato.tenmate.fusionpictures.editor.ui.Spline;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Builds the editor screen into a container or the activity and wires the main image, the category
 * panels, history and the utility panel. Each controller builds its own category list.
 */
public class UIController {
	
    /**
     * Receives every image show and panel; its UtilityIsShown() decides what undo, back, apply and
     * reset do.
     */
    final PanelController panelController;
    /**
     * Null until build(); it is the master given to every ImageSlaveInterface image show.
     */
    ImageShowProcess mainImageShow = null;
    /**
     * Weak, and compared by identity in build() to choose full wiring or setMaterialEdit();
     * release() clears it.
     */
    private WeakReference<MaterialView> materialRef;
    
    /**
     * Kept free of duplicates by the contains checks before each add; invalidateViews,
     * hideImageViews, useImagePreset and release all walk it.
     */
    private final Vector<ImageShowInterface> imageShows = new Vector<ImageShowInterface>();
    /**
     * Not checked for duplicates: each full wiring in build() adds the category and utility lists
     * again, which only repeats setVisibility(GONE) in hideListViews().
     */
    private final MyArrayList<View> categoryListViews = new MyArrayList<View>(); /* 리스트뷰 */
    private final Vector<ImageButton> bottomPanelButtons = new Vector<ImageButton>();
    
    /**
     * May be null; build() then makes rootView the activity's content view.
     */
    RelativeLayout container;
    FrameLayout rootView;
    
    AbstractGLActivity activity;
    /**
     * Preset and filter buttons are both selected through this one group.
     */
    AlternativeItemGroup presetSelection;
    
    /**
     * Replaced by a new History on every build().
     */
    History history;
    
    MyArrayList<CategoryDefinition> categories;

    /**
     * The settings below are static, so every controller writes them again with values converted
     * for its own activity; RenderScript needs API 14 or higher, and the curve handle needs 13 or
     * higher.
     */
    public UIController(AbstractGLActivity activity, RelativeLayout container, int parent_view_id) {
    	this.activity = activity;
    	this.container = container;    	
    	panelController = new PanelController(this.activity);
    	presetSelection = new AlternativeItemGroup(true);
    	
        if (ApiHelper.hasEqualOrOverAPILevel(14)) {
        	ImageFilterRS.setRenderScriptContext(this.activity);
        }
        
        ImageShowProcess.setDefaultBackgroundColor(this.activity.getResources().getColor(R.color.button_dark_transparent_background));
        FilteredImageButton.setDefaultBackgroundColor(this.activity.getResources().getColor(R.color.button_dark_transparent_background));
        ImageProcessZoom.setZoomedSize(Widget.getPixelsFromDip(this.activity, 256));
        FramedTextButton.setTextSize((int)Widget.getPixelsFromDip(this.activity, 14));
        ImageShowProcess.setTextSize((int)Widget.getPixelsFromDip(this.activity, 12));
        ImageShowProcess.setTextPadding((int)Widget.getPixelsFromDip(this.activity, 10));
        ImageShowProcess.setOriginalTextMargin((int)Widget.getPixelsFromDip(this.activity, 4));
        ImageShowProcess.setOriginalTextSize((int)Widget.getPixelsFromDip(this.activity, 18));
        ImageShowProcess.setOriginalText(this.activity.getString(R.string.original_picture_text));
        ImageButtonWithText.setTextSize((int)Widget.getPixelsFromDip(this.activity, 12));
        ImageButtonWithText.setTextPadding((int)Widget.getPixelsFromDip(this.activity, 10));
        FilteredImageButton.setMargin((int)Widget.getPixelsFromDip(this.activity, 3));
        FilteredImageButton.setTextMargin((int)Widget.getPixelsFromDip(this.activity, 4));
        
        if (ApiHelper.hasEqualOrOverAPILevel(13)) {
        	Spline.setCurveHandle(
        		this.activity.getResources().getDrawable(R.drawable.camera_crop),
        		(int)this.activity.getResources().getDimension(R.dimen.crop_indicator_size)
        	);
        	Spline.setCurveWidth((int)Widget.getPixelsFromDip(this.activity, 3));
        }
        ImageProcessCrop2.setTouchTolerance((int)Widget.getPixelsFromDip(this.activity, 25));
        
    	LayoutInflater inflater = (LayoutInflater)(this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    	// Inflated with the container as parent only for its layout params (attach is false);
    	// build() attaches it later.
    	rootView = (FrameLayout)inflater.inflate(parent_view_id,  this.container, false);
    }
    
    
    public Context getContext() {
    	// Null when no activity is held, otherwise the activity's Android context.
    	return (activity == null) ? null : activity.getAndroidContext();
    }
    
    public void setOnChangeComponentListener(PanelController.OnChangeComponentListener l) {
    	panelController.setOnChangeComponentListener(l);
    }
    
    public View findViewById(int id) {
    	return rootView.findViewById(id);
    }
    
    public void build(FilterShowInterface filterShow, MaterialView edit) {
    	
    	// Without this check a second build() would add a view that already has a parent, which
    	// Android rejects.
    	if (rootView.getParent() == null) {
    		if (container != null) {
    			container.addView(rootView);
    		} else {
    			activity.setContentView(rootView);
    		}
    	}
        rootView.findViewById(R.id.mainView).setVisibility(View.VISIBLE);
    	
        final ImageLoader imageLoader = filterShow.getImageLoader();
    
        history = new History(activity);
        
        SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.filterSeekBar);
        // Range 0 to 600 on the one seek bar given to the main image show.
        seekBar.setMax(600);
        
        panelController.setRowPanel(rootView.findViewById(R.id.secondRowPanel));
    
        /* メイン画像 */
    	mainImageShow = (ImageShowProcess)CategoryDefinition.SimpleDefinition.getDefaultImageProcess(activity);
        
        // On a repeat build, this keeps the main image from being listed twice.
        if (!imageShows.contains(mainImageShow)) {
        	imageShows.add(mainImageShow);
        }
        // Parameters are reset before the new history, loader and seek bar are attached, and every
        // build starts from an unedited preset named with history_original.
        mainImageShow.resetParameter();
        mainImageShow.setImageView(filterShow.getImageView());
        mainImageShow.setGestureListener(new GestureListener());
        mainImageShow.setHistory(history);
        mainImageShow.setImageLoader(imageLoader);
        mainImageShow.setSeekBar(seekBar);
        ImagePreset basePreset = new ImagePreset(activity.getString(R.string.history_original));
        mainImageShow.setImagePreset(basePreset);
        panelController.addImageView(mainImageShow);
        // Registered as an ordinary image view first, then marked as the master.
        panelController.setMasterImage(mainImageShow);
        
        // Built on this controller's first build, with its activity.
        if (categories == null) {
        	categories = new MyArrayList<CategoryDefinition>(new CategoryDefinition[] {
        		new CategoryColorsFx(activity),
        		new CategoryFx(activity),
        		new CategoryBorder(activity)
        	});
		}
        
        // firstBuild is a field set to true where it is declared below. Examples: build(fs, A) and
        // then build(fs, A) takes the else branch. build(fs, B), or build(fs, A) after release()
        // has cleared the reference, wires everything again, adding panels and listeners again.
        if (firstBuild || materialRef == null || materialRef.get() != edit) {
            firstBuild = false;
        	materialRef = new WeakReference<MaterialView>(edit);
        	mainImageShow.setMaterial(edit);
        	
        	/* カテゴリーボタンリスト */
        	int i = 0;
        	for (CategoryDefinition categoryDefinition: categories) {
        		final View listView = rootView.findViewById(categoryDefinition.getButtonId());
        		if (listView != null) {
                	View categoryView = rootView.findViewById(categoryDefinition.getListViewId());
                	categoryListViews.add(categoryView);
                	panelController.addPanel(listView, categoryView, i);
        		}
        		i++;
        		
        		// Each category's image shows are registered, given the shared loader, tied to the
        		// master when they are slaves, and handed to the panel controller.
        		categoryDefinition.getUniqueImageShows().map(new MyArrayList.Op<Object, ImageShowInterface>() {
        			@Override
					public Object Do(ImageShowInterface image) {
        				// Null entries are skipped, but map still gets them back unchanged.
        				if (image != null) {
        					if (!imageShows.contains(image)) {
                				imageShows.add(image);
                			}
                			image.setImageLoader(imageLoader);
                			if (image instanceof ImageSlaveInterface) {
                				((ImageSlaveInterface)image).setMaster(mainImageShow);
                			}

                			panelController.addImageView(image);
            			}
        				return image;
        			}
        		});
        		// The list is built only after its image shows are registered.
        		categoryDefinition.buildList(filterShow);
        	}        	
        	
        	ListView imageStateList = (ListView)rootView.findViewById(R.id.imageStateList);
        	imageStateList.setAdapter(mainImageShow.getImageStateAdapter());
        	
        	View utilityView = rootView.findViewById(R.id.filterButtonsList);
        	// The utility list is added here so that hideListViews() hides it as well.
        	categoryListViews.add(utilityView);
        	panelController.setUtilityPanel(activity, utilityView,
        		rootView.findViewById(R.id.applyEffect),
        		rootView.findViewById(R.id.cancelEffect),
        		rootView.findViewById(R.id.aspect),
        		rootView.findViewById(R.id.pickCurvesChannel)
        	);

            rootView.findViewById(R.id.resetOperationsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Order matters: resetPreset() reads history.getLast() before history.reset()
                	// clears the entries.
                	resetPreset(true);
                    history.reset();
                }
            });
            
        	history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
    				// Moves the main image to the history entry at the clicked row, then redraws
    				// every view.
    				mainImageShow.onItemClick(position);
    				invalidateViews();
    			}
    		});
        } else {
        	setMaterialEdit(edit);
        }
    	
    	// Every build ends on the colours panel with the parameter controls hidden.
    	panelController.setCurrentPanel(rootView.findViewById(R.id.colorsButton));
    	panelController.showParameter(false);
    }
    
    private boolean firstBuild = true;
    
    /**
     * Swaps the material on the main image and on each category's image shows without rewiring
     * anything, and makes mainView visible again after release() has hidden it.
     */
    public void setMaterialEdit(final MaterialView edit) {
    	materialRef = new WeakReference<MaterialView> (edit);
    	mainImageShow.setMaterial(edit);
    	for (CategoryDefinition category: categories) {
    		category.getUniqueImageShows().map(new MyArrayList.Op<Object, ImageShowInterface>() {
    			@Override
				public Object Do(ImageShowInterface image) {
    				image.setMaterial(edit);
    				return image;
    			}
    		});
    	}    	
    	rootView.findViewById(R.id.mainView).setVisibility(View.VISIBLE);
    }
        
    public History getHistory() { 
    	return this.history; 
    }
    
    /**
     * Lists added here are hidden together with the category lists in hideListViews().
     */
    public void registerCategoryList(View categoryList) {
    	categoryListViews.add(categoryList);
    }
    
    /**
     * Steps in order: return to the panel, drop any open effect without a redraw, hide mainView,
     * release categories, detach from the container when there is one (a root set as content view
     * stays), release every image show, and clear the material reference.
     */
    public void release() {    	    	
    	panelController.showPanel();
    	resetPreset(false);
    	
        rootView.findViewById(R.id.mainView).setVisibility(View.GONE);
    	
    	for (CategoryDefinition category: categories) {
    		category.release();
    	}
    	if (container != null && rootView != null) {
    		container.removeView(rootView);
    		container.invalidate();
    	}

        for (ImageShowInterface imageShow: imageShows) {
            imageShow.release();
        }
        
        materialRef.clear();
    }

    final void resetPreset(boolean invalidate) {
    	// only the effect open in the utility panel is unapplied: its entry goes, as on cancel, and
    	// its filter is reset; the applied entries stay as they are
    	boolean open = panelController.UtilityIsShown();
    	if (open) {
    		history.undo();
    	}
    	// The new preset is built from the last history entry after any undo; release() passes
    	// false so views being torn down are not redrawn.
    	ImagePreset preset = new ImagePreset(history.getLast());
    	mainImageShow.setImagePreset(preset);
    	if (open) {
    		panelController.resetParameters();
    	}
    	if (invalidate) {
    		invalidateViews();
    	}
    }
    
    /**
     * Example: with canvas 1080, image 900 and panel 300, 1080−900−300 = −120, which is below
     * zero, so the result is −300; with a 600-wide image, 180 gives 0. An image width of 0 counts
     * as the full canvas, so any panel wider than 0 gives −panelWidth.
     */
    private int getHistoryPanelOffset(View panel) {
    	int panelWidth = panel.getWidth();
    	int canvasWidth = rootView.findViewById(R.id.mainView).getWidth();
    	int imageWidth = mainImageShow.getDisplayedImageBounds().width();
    	if (imageWidth == 0) {imageWidth = canvasWidth;}
    	return (canvasWidth - imageWidth - panelWidth < 0) ? -panelWidth : 0;
    }   
    
    public void invalidateViews() {
        // Each image show is invalidated and then given its updated image.
        for (ImageShowInterface imageShow: imageShows) {
            imageShow.invalidate();
            imageShow.updateImage();
        }   
    }
    
    public PanelController getPanelController() {
    	return panelController;
    }

    public ImagePreset getCurrentPreset() {
    	return mainImageShow.getImagePreset();
    }
    
    
    /**
     * history.undo() returns the entry to show. An open utility panel closes back to the category
     * panel. The activity must be an AbstractGalleryActivity for the confirmation crouton, or the
     * cast throws.
     */
    final void undo() {
        int cur = history.undo();
        mainImageShow.onItemClick(cur);
        if (panelController.UtilityIsShown()) {
        	panelController.showPanel();
        }
    	AbstractGalleryActivity galleryActivity = (AbstractGalleryActivity)activity;
    	galleryActivity.showCrouton(Style.CONFIRM, R.string.undo_done);
    	
    	invalidateViews();
    }
    
    /** Moves the main image forward to the entry undo() left. */
    final void redo() {
        // history.redo() returns the index the main image moves to.
        mainImageShow.onItemClick(history.redo());
        invalidateViews();
    }

    /**
     * Returns true only when an effect was open in the utility panel and has been applied.
     */
    public boolean applyCurrentIfNecessary() {
        boolean applied = false;
        if (panelController.UtilityIsShown()) {
            panelController.apply();
            applied = true;
        }
        return applied;
    }
    
    /**
     * When editing, undo, return to the panel and reselect the current image show run on the UI
     * thread, and false tells the caller not to finish; otherwise it returns true.
     */
    public boolean onBackPressed() {
        boolean finish = true;
        if (panelController.UtilityIsShown()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                	undo();
                    panelController.showPanel();
                    panelController.getCurrentImageShow().select();
                }
            });
            finish = false;
        }
        return finish;
    }

    public boolean isEditing() {
    	return panelController.UtilityIsShown();
    }
    
    public void toggleHistoryPanel() {
    	View historyPanel = rootView.findViewById(R.id.historyPanel);
    	history.toggleHistoryPanel(getHistoryPanelOffset(historyPanel));
    }
    
    public void toggleImageStatePanel() {
    	View imageStatePanel = rootView.findViewById(R.id.imageStatePanel);
    	history.toggleImageStatePanel(getHistoryPanelOffset(imageStatePanel));
    }
    
    public void hideListViews() {
    	for (View list: categoryListViews) {
    		list.setVisibility(View.GONE);
    	}
    }
 
    public void hideImageViews() {
    	// Only image shows that are also Views are hidden; the main image also loses its controls.
    	mainImageShow.setShowControls(false);
    	for (ImageShowInterface view: imageShows) {
    		if (view instanceof View) {
    			((View) view).setVisibility(View.GONE);
    		}
    	}  	
    }
    
    public void unselectBottomPanelButtons() {
    	for (ImageButton button: bottomPanelButtons) {
    		button.setSelected(false);
    	}
    }
    
    public void unselectPanelButtons(Vector<ImageButton> buttons) {
    	for (ImageButton button: buttons) {
    		button.setSelected(false);
    	}
    }
    
	public ImageShowMasterInterface getImageShow() {
		return mainImageShow;
	}

	
    /**
     * Null presets are ignored. The main image gets a new ImagePreset built from the given one
     * instead of that preset object. For fx presets, the loop keeps the last ImageCurves found, so
     * only that one has its curve reset.
     */
    public void useImagePreset(FilteredImageButton button, ImagePreset preset) {
        if (preset != null) {
        	activity.sendEvent("edit_material", preset.name(), "preview", 1L);
        	presetSelection.select(button);
        	ImagePreset curPreset = new ImagePreset(preset);   
        	mainImageShow.setImagePreset(curPreset);
        	if (preset.isFx()) {
        		ImageCurves imageCurves = null;
        		for (ImageShowInterface imageShow: imageShows) {
        			imageCurves = (imageShow instanceof ImageCurves) ?  (ImageCurves)imageShow : imageCurves; 
        		}
        		if (imageCurves != null) {
        			imageCurves.resetCurve();
        		}
        	}
        	invalidateViews();        	
        }
    }
    
	/**
	 * Unlike useImagePreset, the filter is added to a preset built from the current one, so
	 * repeated choices build on earlier ones.
	 */
	public void useImageFilter(FilteredImageButton button, ImageFilter imageFilter) {
		if (imageFilter != null) {
			activity.sendEvent("edit_material", imageFilter.getName(), "preview", 1L);
	    	presetSelection.select(button);
	    	ImagePreset curPreset = mainImageShow.getImagePreset();
	    	ImagePreset newPreset = new ImagePreset(curPreset);
	    	newPreset.add(imageFilter);
	    	mainImageShow.setImagePreset(newPreset);
	    	invalidateViews();
		}
	}

	/**
	 * Only onFling acts; every other callback does nothing or returns false.
	 */
	public class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// With the history panel hidden, a right-to-left fling (start x greater than end x)
			// opens it; with it shown, a left-to-right fling closes it. Both need
			// allowShowHistory(). The fling counts as handled either way.
			if ((!history.isShowingHistoryPanel() && e1.getX() > e2.getX() || history.isShowingHistoryPanel() && e2.getX() > e1.getX()) && 
					mainImageShow.allowShowHistory()) {
				toggleHistoryPanel();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
}

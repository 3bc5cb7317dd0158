/*
 * Wires the colors/effects category, whose buttons are already present in the layout rather than
 * created here. A static table maps each button view id to a setting made of a filter class, an
 * optional image show class, and seekbar and percentage flags. buildList walks the table ids and
 * looks up each view in the inner list. Each FilteredImageButton gets a fresh filter set to its
 * preview parameter, the button's own name, and the controller and image loader. Every view that
 * is found, button or not, is registered with the panel controller under the category button,
 * while ids with no view are logged and skipped. release is empty, so no view is removed from the
 * layout.
 */
package com.selrato.tenmate.fusionpictures.editor.definition;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.UIController;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterAlpha;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterBwFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterComic;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterContrast;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterCurves;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterDeNoise;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterExposure;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterGeometry;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterHue;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterPaint;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterSaturated;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterShadows;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterSharpen;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterVibrance;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterVignette;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterWBalance;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageCurves;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageZoom;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessFlip;
import com.selrato.tenmate.fusionpictures.editor.ui.FilteredImageButton;

public class CategoryColorsFx extends CategoryDefinition {

	@Override
	public int getButtonId() {
		return R.id.colorsButton;
	}

	@Override
	public int getListViewId() {
		return R.id.colorsFxList;
	}

	@Override
	public int getInnerListId() {
		return R.id.listColorsFx;
	}

	public CategoryColorsFx(Context context) {
		super(context);
	}

	/**
	 * One row per tool, keyed by view id. Shadows, curves and flip turn off the seekbar and
	 * percentage display. Sharpen uses ImageZoom, curves uses ImageCurves, and flip uses
	 * ImageFilterGeometry with ImageProcessFlip as its image show. Rows without keyImageShowClass
	 * fall back to the shared process view in SimpleDefinition.getUniqueImageShow. Adding a tool
	 * takes a row here plus a view with the same id inside the inner list.
	 */
	protected static MyMap<Integer, MyMap<Integer, Object>> sDefinitions = new MyMap<Integer, MyMap<Integer, Object>>(
			R.id.wbalanceButton,
			new MyMap(keyFilterClass, ImageFilterWBalance.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.exposureButton,
			new MyMap(keyFilterClass, ImageFilterExposure.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.alphafilterButton,
			new MyMap(keyFilterClass, ImageFilterAlpha.class, keySeekbar, true,
					keyShowParameter, true),
			R.id.vignetteButton,
			new MyMap(keyFilterClass, ImageFilterVignette.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.vibranceButton,
			new MyMap(keyFilterClass, ImageFilterVibrance.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.contrastButton,
			new MyMap(keyFilterClass, ImageFilterContrast.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.shadowRecoveryButton,
			new MyMap(keyFilterClass, ImageFilterShadows.class, keySeekbar,
					false, keyShowParameter, false),
			R.id.sharpenButton,
			new MyMap(keyFilterClass, ImageFilterSharpen.class, keyImageShowClass ,ImageZoom.class,keySeekbar,
					true,keyShowParameter,true),
			R.id.curvesButtonRGB,
			new MyMap(keyFilterClass, ImageFilterCurves.class, keyImageShowClass ,ImageCurves.class,keySeekbar,
					false,keyShowParameter,false), R.id.hueButton,
			new MyMap(keyFilterClass, ImageFilterHue.class, keySeekbar, true,
					keyShowParameter, true),
			R.id.saturationButton,
			new MyMap(keyFilterClass, ImageFilterSaturated.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.bwfilterButton,
			new MyMap(keyFilterClass, ImageFilterBwFilter.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.denoiseButton,
			new MyMap(keyFilterClass, ImageFilterDeNoise.class, keySeekbar,
					true, keyShowParameter, true),
			R.id.comicButton,
			new MyMap(keyFilterClass, ImageFilterComic.class, keySeekbar, true,
					keyShowParameter, true),
			R.id.paintButton,
			new MyMap(keyFilterClass, ImageFilterPaint.class, keySeekbar, true,
					keyShowParameter, true),
			R.id.flipButton,
			new MyMap(
				keyFilterClass,ImageFilterGeometry.class,
				keyImageShowClass,ImageProcessFlip.class,
				keySeekbar,false,
				keyShowParameter,false
			));

	@Override
	final MyMap<Integer, Object> createSetting(int iteratedId) {
		// Returns the table's own map, not a clone as CategoryBorder does, so any change made
		// through a definition changes the entry for every later definition. An id missing from
		// the table yields a null setting, for which getImageFilter returns null.
		MyMap<Integer, Object> setting = sDefinitions.get(iteratedId);
		return setting;
	}

	@Override
	MyArrayList<Integer> getDefinitionIds() {
		// Each table key yields one definition, so the table alone decides which views buildList
		// visits.
		return sDefinitions.keyList();
	}

	@Override
	public void buildList(final FilterShowInterface filterShow) {
		final UIController uiController = filterShow.getUIController();
		final ImageLoader imageLoader = filterShow.getImageLoader();
		// The category button is the key under which the panel controller groups each view of this
		// category.
		final Button categoryButton = (Button) filterShow.findViewById(getButtonId());
		uiController.registerCategoryList(filterShow.findViewById(getListViewId()));
		final LinearLayout innerList = (LinearLayout) filterShow
				.findViewById(getInnerListId());
		getDefinitionIds().map(new MyArrayList.Op<ImageFilter, Integer>() {

			@Override
			public ImageFilter Do(Integer id) {
				ImageFilter rtn = null;
				try {
					// The definition wraps the table row for this id through createSetting.
					SimpleDefinition definition = createDefinition(id);
					final View viewTarget = innerList
							.findViewById(id);
					// A table id with no matching view inside the inner list is logged, and
					// nothing is registered for it.
					if (viewTarget == null) {
						LogUtil.w("CategoryColorsFx", "View is not found:"
								+ definition);
					} else {
						// Views that are not FilteredImageButtons get no filter, but they are
						// still registered with the panel controller below.
						if (viewTarget instanceof FilteredImageButton) {
							FilteredImageButton button = (FilteredImageButton) viewTarget;
							rtn = definition.getImageFilter(filterShow.getContext());
							// getImageFilter returns null when neither the no-argument nor the
							// Context constructor works; the call here then throws, and the
							// exception is caught below.
							rtn.setParameter(rtn.getPreviewParameter());
							// The label comes from the button defined in the layout, not from the
							// filter class.
							rtn.setName(button.getName());
							button.setImageFilter(rtn);
							button.setController(uiController);
							button.setImageLoader(imageLoader);
							button.setId(id);
						}
						// Runs for both branches of the instanceof test above, so every found view
						// joins the panel under categoryButton.
						uiController.getPanelController().addComponent(categoryButton,viewTarget);
					}
				} catch (Exception e) {
					// Covers a setting without a filter class (ClassNotFoundException) and a null
					// filter; the item yields null and the walk goes on with the next id.
					LogUtil.e("CategoryColorsFx", "buildList:", e);
					rtn = null;
				}
				return rtn;
			}

		});
	}
	
	/**
	 * The views belong to the layout and were not added here, so there is nothing to remove.
	 */
	@Override
	public void release() {
	}
}

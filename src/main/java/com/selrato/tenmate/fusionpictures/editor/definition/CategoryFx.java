/*
 * Supplies the "Fx" category of the picture editor, where each entry is a preview drawable paired
 * with a display-name string. createSetting turns each drawable id into a settings map,
 * getDefinitionList wraps those maps as DefinitionFx objects, and buildList turns each of them
 * into a FilteredImageButton inside the category's inner list. A "none" button is always added
 * first and is linked to every Fx button. The static nullFilterButton is shared by all instances:
 * buildList replaces it, and release() removes the list's views and drops the button.
 */
package com.selrato.tenmate.fusionpictures.editor.definition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterFx;
import com.selrato.tenmate.fusionpictures.editor.ui.FilteredImageButton;

public class CategoryFx extends CategoryDefinition {

	/**
	 * Static, so every instance and every Fx button built here refers to the same "none" button
	 * until getDefaultNullFilter replaces it or release() clears it.
	 */
	static FilteredImageButton nullFilterButton;

	/**
	 * Each key is a preview drawable and each value is the string id for its name; one Fx
	 * definition is created per key.
	 */
	static MyMap<Integer, Integer> previewToNameMap = new MyMap<Integer, Integer>(
			R.drawable.filtershow_fx_0005_punch, R.string.ffx_punch,
			R.drawable.filtershow_fx_0000_vintage, R.string.ffx_vintage,
			R.drawable.filtershow_fx_0001_instant, R.string.ffx_instant,
			R.drawable.filtershow_fx_0002_bleach, R.string.ffx_bleach,
			R.drawable.filtershow_fx_0008_washout_color, R.string.ffx_washout_color,
			R.drawable.filtershow_fx_0007_washout, R.string.ffx_washout,
			R.drawable.filtershow_fx_0006_x_process, R.string.ffx_x_process
	);
	/**
	 * Setting keys under which createSetting stores the drawable id and the name string id, so
	 * that DefinitionFx.getImageFilter can read them back.
	 */
	final static Integer filterIdKey = 32;
	final static Integer nameResourceKey = 33;

	/**
	 * Template shared by all Fx entries; createSetting clones it before adding per-filter keys so
	 * that the shared map is never modified.
	 */
	protected static MyMap<Integer, Object> sFxDefinition = new MyMap<Integer, Object>(
			keyIndex, R.id.fxButton,
			keyFilterClass, ImageFilterFx.class,
			keySeekbar, false,
			keyShowParameter, false
	);

	/**
	 * A setting found here is returned unchanged by createSetting and is listed as a plain
	 * SimpleDefinition by getDefinitionList.
	 */
	private static MyMap<Integer, MyMap<Integer, Object>> customDefinitions =
			new MyMap<Integer, MyMap<Integer, Object>>()
					.setDefaultValue(sFxDefinition);

	@Override
	public int getButtonId() {
		return R.id.fxButton;
	}

	@Override
	public int getListViewId() {
		return R.id.fxList;
	}

	@Override
	public int getInnerListId() {
		return R.id.listFilters;
	}

	/**
	 * Set by buildList; release() needs it to find the inner list, so a release() before any
	 * buildList leaves the views untouched.
	 */
	FilterShowInterface filterShow;

	public CategoryFx(Context context) {
		super(context);
	}

	/**
	 * Releases any previous "none" button, then builds a selected one whose ImageFilterFx has a
	 * null bitmap, and wires it to the interface's controller and image loader.
	 */
	public static FilteredImageButton getDefaultNullFilter(FilterShowInterface fsi) {
		if (nullFilterButton != null)
			nullFilterButton.release();
		nullFilterButton = new FilteredImageButton(fsi.getContext());
		nullFilterButton.setSelected(true);
		nullFilterButton.setImageFilter(new ImageFilterFx(null, fsi.getContext().getString(R.string.none)));
		nullFilterButton.setController(fsi.getUIController());
		nullFilterButton.setImageLoader(fsi.getImageLoader());
		return nullFilterButton;
	}

	@Override
	final MyMap<Integer, Object> createSetting(int id) {
		// An identity check against the template shows that no custom setting exists for this id,
		// so a private copy is made and tagged with the id and its name. For example,
		// filtershow_fx_0005_punch gets ffx_punch.
		MyMap<Integer, Object> setting = customDefinitions.getOrElse(id, sFxDefinition);
		if (setting == sFxDefinition) {
			setting = setting.clone();
			setting.put(filterIdKey, id);
			setting.put(nameResourceKey, previewToNameMap.get(id));
		}
		return setting;
	}

	@Override
	public MyArrayList<SimpleDefinition> getDefinitionList() {
		// Definitions built from the preview map come first, followed by any custom settings.
		MyArrayList<SimpleDefinition> array = previewToNameMap.keyList().map(
				new MyArrayList.Op<SimpleDefinition, Integer>() {
					@Override
					public SimpleDefinition Do(Integer i) {
						return new DefinitionFx(mContext,createSetting(i));
					}
				});
		array.addAll(customDefinitions.valueList().map(
				new MyArrayList.Op<SimpleDefinition, MyMap<Integer,Object>>() {
					@Override
					public SimpleDefinition Do(MyMap<Integer, Object> setting) {
						return new SimpleDefinition(mContext,setting);
					}
				}));
		return array;
	}

	@Override
	MyArrayList<Integer> getDefinitionIds() {
		return null;
	}

	@Override
	public void buildList(final FilterShowInterface fsi) {
		filterShow = fsi;
		final LinearLayout innerList = (LinearLayout) fsi.findViewById(getInnerListId());
		final ImageLoader imageLoader = fsi.getImageLoader();

		// The "none" button goes in before the Fx buttons so that it heads the list, and it must
		// exist before they are built because each one is linked to it through setNulfilter.
		nullFilterButton = getDefaultNullFilter(fsi);
		innerList.addView(nullFilterButton);

		nullFilterButton.setSelected(true);

		// The list returned by map is discarded; each button is added to innerList as a side
		// effect of createButton.
		getDefinitionList().map(
				new MyArrayList.Op<FilteredImageButton, Object>() {
					@Override
					public FilteredImageButton Do(Object d) {
						return createButton(d);
					}

					private FilteredImageButton createButton(Object d) {
						FilteredImageButton button = null;
						// Failures are caught per entry, so a definition that fails to decode
						// leaves a null in the mapped list and skips only its own button.
						try {
							if (d instanceof DefinitionFx) {
								DefinitionFx simpleDef = (DefinitionFx) d;

								button = new FilteredImageButton(fsi.getContext());
								button.setImageFilter(simpleDef.getImageFilter(fsi.getContext()));
								button.setController(fsi.getUIController());
								button.setNulfilter(nullFilterButton);
								button.setImageLoader(imageLoader);
								innerList.addView(button);
							} else {
								// Entries that are not DefinitionFx, such as the SimpleDefinitions
								// built from custom settings, are only logged and get no button.
								LogUtil.e("CategoryDefinition","now unsupported filter type:" + d);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return button;
					}}
		);
	}

	@Override
	public void release() {
		if (this.filterShow != null) {
			final LinearLayout innerList = (LinearLayout) this.filterShow.findViewById(getInnerListId());
			if (innerList != null) {
				innerList.removeAllViews();
			}
		}
		if (nullFilterButton != null) {
			nullFilterButton.release();
			nullFilterButton = null;
		}
	}

	public static class DefinitionFx extends SimpleDefinition {

		/**
		 * Because inScaled is false, preview drawables are decoded at their stored pixel size and
		 * are not scaled to the screen density.
		 */
		static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		static {
			decodeOptions.inScaled = false;
		}

		public DefinitionFx(Context c,MyMap<Integer, Object> setting) {
			super(c,setting);
		}

		@Override
		public ImageFilter getImageFilter(Context context) {
			// The drawable is decoded again on every call, and the result becomes the bitmap of a
			// new ImageFilterFx.
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(),
					(Integer)mSetting.get(filterIdKey),
					decodeOptions);
			return new ImageFilterFx(bitmap,
					context.getString((Integer)mSetting.get(nameResourceKey)));
		}

	}
}

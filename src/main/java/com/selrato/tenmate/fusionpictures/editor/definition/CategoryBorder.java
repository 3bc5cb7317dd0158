/*
 * Builds the border category of the filter strip: one button for "no border" followed by one
 * button per predefined parametric border filter. The four border filters are created once, on the
 * first construction, into a static list shared by every instance. Each definition stores only an
 * index into that list, and getImageFilter looks the filter up by that index. buildList saves the
 * FilterShowInterface that release later uses to find and empty the strip, so release does nothing
 * until buildList has run.
 */
package com.selrato.tenmate.fusionpictures.editor.definition;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterBorder;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterParametricBorder;
import com.selrato.tenmate.fusionpictures.editor.ui.FilteredImageButton;
import com.selrato.tenmate.fusionpictures.editor.ui.ImageSmallBorder;

public class CategoryBorder extends CategoryDefinition {

	/**
	 * Setting key for a definition's position in borderFilters; it differs from the base keys 1,
	 * 2, 8, 10 and 11, so it overwrites none of them.
	 */
	static final Integer indexKey = 64;
	static private int borderWidth = 4;
	/**
	 * Template setting with no seekbar, no percentage display and no filter class. It is always
	 * cloned before an index is added, so the template itself never holds indexKey.
	 */
	protected static MyMap<Integer, Object> sBorderDefinition = new MyMap<Integer, Object>(
			keySeekbar, false, keyShowParameter, false);

	/**
	 * Shared by all instances and replaced on each getDefaultNullButton call; the buttons made by
	 * buildList hold it as their null filter.
	 */
	static ImageSmallBorder defaultButton;
	/**
	 * Filled on the first construction and reused afterwards, so every definition with the same
	 * index gets the same filter object.
	 */
	static MyArrayList<ImageFilter> borderFilters;
	/**
	 * Number of border filters, taken from borderFilters; getDefinitionList makes one definition
	 * per position from 0 to this count minus one.
	 */
	private int filterCount;

	@Override
	public int getButtonId() {
		return R.id.borderButton;
	}

	@Override
	public int getListViewId() {
		return R.id.bordersList;
	}

	@Override
	public int getInnerListId() {
		return R.id.listBorders;
	}

	/**
	 * NULLフィルタ用のボタンをつくる。
	 */
	static public ImageSmallBorder getDefaultNullButton(FilterShowInterface fsi) {
		// The previous null button is released before it is replaced, so a rebuilt strip does not
		// keep the old one alive.
		if (defaultButton != null) {
			defaultButton.release();
		}

		defaultButton = new ImageSmallBorder(fsi.getContext());
		// A border filter built with null is the "no border" choice; it is named after the
		// category string, while its title is hidden.
		ImageFilter filter = new ImageFilterBorder(null);
		filter.setName(fsi.getContext().getString(R.string.borders));
		defaultButton.setImageFilter(filter);
		defaultButton.setController(fsi.getUIController());
		defaultButton.setImageLoader(fsi.getImageLoader());
		defaultButton.setShowTitle(false);

		return defaultButton;
	}

	public CategoryBorder(Context context) {
		super(context);
		// On the first construction the list is created, each filter's name is set to "" through
		// map, and its size (4) is stored. Later constructions only read the size of the existing
		// list. The filters are built once with 0 and once with borderWidth as their third
		// argument.
		filterCount = borderFilters != null ? borderFilters.size()
				: (borderFilters = new MyArrayList<ImageFilter>(
						new ImageFilterParametricBorder(Color.WHITE, borderWidth, 0),//ふつう
						new ImageFilterParametricBorder(Color.WHITE, borderWidth, borderWidth),//ふち
						new ImageFilterParametricBorder(Color.BLACK,
						borderWidth, 0),//ふつう
						new ImageFilterParametricBorder(Color.BLACK,
								borderWidth, borderWidth) //ふち
						).map(new MyArrayList.Op<ImageFilter, ImageFilter>() {
					@Override
					public ImageFilter Do(ImageFilter filter) {
						filter.setName("");
						return filter;
					}
				})).size();
	}

	@Override
	final MyMap<Integer, Object> createSetting(int position) {
		// Cloning keeps the template index-free; for example, position 2 gives {10:false,
		// 11:false, 64:2}.
		MyMap<Integer, Object> newSetting = sBorderDefinition.clone();
		newSetting.put(indexKey, position);
		return newSetting;
	}

	@Override
	public MyArrayList<SimpleDefinition> getDefinitionList() {
		MyArrayList<CategoryDefinition.SimpleDefinition> definitions = new MyArrayList<CategoryDefinition.SimpleDefinition>();
		for (int i = 0; i < filterCount; ++i) {
			definitions.add(new DefinitionBorder(mContext, i));
		}
		return definitions;
	}

	@Override
	MyArrayList<Integer> getDefinitionIds() {
		// Positions come from filterCount in the overridden getDefinitionList, so no id list is
		// produced here.
		return null;
	}

	/**
	 * Set by buildList and read by release; null until buildList has run.
	 */
	FilterShowInterface filterShow;

	@Override
	public void buildList(FilterShowInterface iFilterShow) {
		this.filterShow = iFilterShow;
		final LinearLayout innerList = (LinearLayout) iFilterShow
				.findViewById(getInnerListId());
		final ImageLoader imageLoader = iFilterShow.getImageLoader();

		// The null button is added first, so it is the strip's first child and comes before every
		// border button.
		innerList.addView(getDefaultNullButton(iFilterShow));
		getDefinitionList().map(new MyArrayList.Op() {

			@Override
			public Object Do(Object o) {
				FilteredImageButton button = null;
				// An exception ends only the current item; the remaining definitions still get
				// their buttons.
				try {
					DefinitionBorder definition = (DefinitionBorder) o;
					button = new FilteredImageButton(filterShow.getContext());
					button.setNulfilter(defaultButton);
					button.setImageFilter(definition.getImageFilter(filterShow
							.getContext()));
					button.setController(filterShow.getUIController());
					button.setImageLoader(imageLoader);
					button.setShowTitle(false);
					innerList.addView(button);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return button;
			}
		});
	}

	@Override
	public void release() {
		if (filterShow != null) {
			LinearLayout innerList = (LinearLayout) filterShow
					.findViewById(getInnerListId());
			if (innerList != null) {
				// Removes the null button and the border buttons alike; the static defaultButton
				// is not released here.
				innerList.removeAllViews();
			}
		}
	}

	public static class DefinitionBorder extends SimpleDefinition {
		/**
		 * Mirrors the index kept in mSetting; getImageFilter reads the setting, not this field.
		 */
		int borderIndex;

		public DefinitionBorder(Context context, MyMap<Integer, Object> setting) {
			super(context, setting);
			if (mSetting == null) {
				mSetting = sBorderDefinition.clone();
			}
			// A setting without an index (the template has none) stands for the first border.
			borderIndex = (Integer) mSetting.getOrElse(indexKey, 0);
			// Writes the index back, so after construction the setting always contains indexKey.
			mSetting.put(indexKey, borderIndex);
		}

		public DefinitionBorder(Context context, int position) {
			// The position is not range-checked here; getImageFilter looks it up in borderFilters.
			super(context, sBorderDefinition.clone());
			borderIndex = position;
			mSetting.put(indexKey, position);
		}

		@Override
		public ImageFilter getImageFilter(Context context) {
			// Returns the shared instance instead of constructing a new filter, so each call with
			// a given index yields the same object.
			return borderFilters.get((Integer) mSetting.get(indexKey));
		}
	}
}

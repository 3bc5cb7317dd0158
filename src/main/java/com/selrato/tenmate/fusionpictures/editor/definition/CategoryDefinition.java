/*
 * Base for a filter category: subclasses supply their view ids, the ids of their definitions, and
 * a setting map for each id, and createDefinition wraps that map in a SimpleDefinition.
 * SimpleDefinition reads keys from the setting to build a filter by reflection, trying the
 * no-argument constructor and then one taking a Context. It also builds the image show and reports
 * the seekbar and percentage flags. One static ImageShowProcess is shared by the definitions and
 * recreated when a different Context arrives. getUniqueImageShow relies on the constructor or
 * getDefaultImageProcess having set it first.
 */
package com.selrato.tenmate.fusionpictures.editor.definition;

import android.content.Context;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageShowMasterInterface;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.process.ImageShowProcess;

/**
 * 各カテゴリボタンの定義を提供する
 */
public abstract class CategoryDefinition {
	protected Context mContext;
	abstract public int getButtonId();
	abstract public int getListViewId();
	abstract public int getInnerListId();
	/**
	 * コンストラクタ
	 */
	public CategoryDefinition(Context context){
		mContext=context;
	}

	//設定種別の定義
	static final Integer keyIndex = 1;
	static final Integer keyFilterClass = 2;
	static final Integer keyImageShowClass = 8;

	static final Integer keySeekbar = 10;
	static final Integer keyShowParameter = 11;
	
	/**
	 * Build Definition for each setting type
	 */
	final SimpleDefinition createDefinition(int iteratedId){
		// The setting comes from the subclass's createSetting, so each category decides whether
		// definitions share or copy their maps.
		return new SimpleDefinition(
			mContext,
			createSetting(iteratedId));
	}
	abstract MyMap<Integer, Object> createSetting(int iteratedId);

	public MyArrayList<ImageShowInterface> getUniqueImageShows() {
		// grepNotNull drops definitions whose image show came back null, such as those with a null
		// setting or a failed construction.
		return getDefinitionList().map(new MyArrayList.Op<ImageShowInterface, SimpleDefinition>() {
			@Override
			public ImageShowInterface Do(SimpleDefinition definition) {
				return definition.getUniqueImageShow();
			}

		}).grepNotNull();
	}
/**
	 * フィルタを定義するのに用いる 最も簡素なDefinitionクラス
	 */
	public static class SimpleDefinition {
		protected MyMap<Integer, Object> mSetting;
		/**
		 * Marker class: a setting naming it, or naming no class, gets the shared sImageProcess
		 * instead of a new view.
		 */
		final static Class<?extends ImageShowMasterInterface> processClass=ImageShowProcess.class;
		/**
		 * One process view is shared by all definitions of a screen. A context other than its own
		 * (a new screen) gets a new one, so no image show is built from a finished screen.
		 */
		static ImageShowMasterInterface sImageProcess;
		/**
		 * 設定値は Definition として独自に定義した数値をキーにして渡す。
		 */
		public SimpleDefinition(Context context, MyMap<Integer, Object> setting) {
			mSetting = setting;
			// Contexts are compared by identity, so any other Context object replaces the shared
			// view.
			if(sImageProcess==null||sImageProcess.getContext()!=context){
				// 初回生成
				sImageProcess = new ImageShowProcess(context);
			}
		}

		/**
		 * Same replacement rule as the constructor, for callers that have no definition.
		 */
		public static ImageShowMasterInterface getDefaultImageProcess(Context context) {
			if(sImageProcess==null||sImageProcess.getContext()!=context){
				sImageProcess = new ImageShowProcess(context);
			}
			return sImageProcess;
		}

		public ImageFilter getImageFilter(Context context)
				throws ClassNotFoundException {
			if (mSetting == null) {
				return null;
			}
			ImageFilter filter = null;
			// The value is cast unchecked; a stored value that is not a Class throws
			// ClassCastException.
			Class<? extends ImageFilter> baseClass = (Class<? extends ImageFilter>) mSetting
					.get(keyFilterClass);
			if (baseClass == null) {
				throw new ClassNotFoundException(
						"button doesn't have filter definition:" + mSetting);
			}
			try {
				// The public no-argument constructor is tried first, and the Context constructor
				// only if that fails. When both fail the error is logged and null is returned
				// instead of thrown, so callers must expect null.
				filter = baseClass.getConstructor().newInstance();
			} catch (Exception e) {
				// Contextを渡さないといけない場合
				LogUtil.w("Definition",
						"getImageFilter: retry with using context:" + baseClass);
				try {
					filter = baseClass.getConstructor(Context.class)
							.newInstance(context);
				} catch (Exception e2) {
					filter = null;
					LogUtil.e("Definition", "getImageFilter (2)", e2);
				}
			}
			return filter;
		}

		/**
		 * 設定値を取り出す
		 */
		public boolean getBoolean(int key, boolean defaultValue) {
			if (mSetting != null) {
				Object value = mSetting.get(key);
				if (value != null) {
					// A missing key keeps the default; a non-Boolean value throws
					// ClassCastException. For example, needSeekbar on the shadows row gives false.
					defaultValue = (Boolean) value;
				}
			}
			return defaultValue;
		}

		public boolean needSeekbar() {
			return getBoolean(keySeekbar, false);
		}

		/**
		 * このフィルタ指定により現在のパーセント表示が必要か否か
		 */
		public boolean needShowParameter() {
			return getBoolean(keyShowParameter, false);
		}

		public ImageShowInterface getUniqueImageShow() {
			if (mSetting == null) {
				LogUtil.w("Definition", "Setting is NULL!!");
				return null;
			}
			Class<? extends ImageShowInterface> imageShowClass = (Class<? extends ImageShowInterface>) mSetting
					.get(keyImageShowClass);
			ImageShowInterface rtn=null;
			try {
				//null , or processClass
				if(imageShowClass==null||imageShowClass.equals(processClass)){
					rtn=sImageProcess;
				}else{
					//それ以外：独自コンストラクタを呼ぶ
					rtn=imageShowClass.getConstructor(Context.class).newInstance(sImageProcess.getContext());
				}
				// Runs for both branches, so the shared view is also given its own Context again.
				rtn.setContext(sImageProcess.getContext());
			} catch (Exception e) {
				LogUtil.e("Definition","Error in getUniqueImageShow:",e);
			}
			return rtn;
		}
	}
	public abstract void buildList(final FilterShowInterface filterShow);
	abstract MyArrayList<Integer> getDefinitionIds();

	public MyArrayList<SimpleDefinition> getDefinitionList() {
		// Makes one definition per id, in the order of the list getDefinitionIds returns.
		return getDefinitionIds().map(new MyArrayList.Op<SimpleDefinition, Integer>() {
			@Override
			public SimpleDefinition Do(Integer id) {
				return createDefinition(id);
			}
		});
	}
	public abstract void release();
}

/*
 * Sets up the geometry category, where sDefinitions maps view ids to setting maps. buildList
 * registers the geometry list view with the UI controller, then hands each id's child view to the
 * panel controller, paired with the category button. Any exception during the setup is logged and
 * not rethrown, and release() has nothing to undo.
 */
package com.selrato.tenmate.fusionpictures.editor.definition;

import android.content.Context;
import android.view.View;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.UIController;

public class CategoryGeometry  extends CategoryDefinition {

	protected static final MyMap<Integer, MyMap<Integer, Object>> sDefinitions =
			new MyMap<Integer, MyMap<Integer, Object>>();

	@Override
	public int getButtonId() {
		return 0;
	}

	@Override
	public int getListViewId() {
		return R.id.geometryList;
	}

	@Override
	public int getInnerListId() {
		return R.id.listGeometry;
	}

	public CategoryGeometry(Context context) {
		super(context);
	}

	@Override
	final MyMap<Integer, Object> createSetting(int viewId) {
		return sDefinitions.get(viewId);
	}
	@Override
	public MyArrayList<Integer> getDefinitionIds() {
		return sDefinitions.keyList();
	}

	@Override
	public void buildList(FilterShowInterface fsi) {
		try {
			final UIController uiController = fsi.getUIController();
			final View button = fsi.findViewById(getButtonId());
			final View listView = fsi.findViewById(getListViewId());
			uiController.registerCategoryList(listView);
			// Each id must match a view inside listView, because the view found for it is what
			// gets added to the panel.
			getDefinitionIds().map(
					new MyArrayList.Op<Object, Integer>() {
						@Override
						public Object Do(Integer id) {
							uiController.getPanelController().addComponent(
									button, listView.findViewById(id));
							return null;
						}}
			);
		} catch (Exception e) {
			LogUtil.e("CategoryGeometry","buildList:",e);
		}
	}

	@Override
	public void release() {
		// nothing to do
	}
}

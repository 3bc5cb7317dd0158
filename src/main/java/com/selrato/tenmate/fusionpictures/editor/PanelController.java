/*
 * Drives the editor's panel row and its utility panel. Panel views and their content views are
 * registered into slots, and effect buttons are registered as components. Clicks go through
 * onClick to either showPanel or applyComponent. showPanel slides panel contents sideways by slot
 * index and closes the utility panel. applyComponent slides the current content down, brings the
 * utility panel in, picks the image show and filter for the pressed button from the parameter map,
 * and records the filter in the master image's preset; the utility panel's apply and cancel
 * buttons return through showPanel, and addImageView must run before setUtilityPanel because the
 * map is built once and resolves image shows at that moment.
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageButton;

import com.selrato.common.ApiHelper;
import com.selrato.common.data.MyMap;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.TutorialMode;
import com.selrato.tenmate.fusionpictures.editor.definition.CategoryDefinition;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterAlpha;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterBwFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterComic;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterContrast;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterCurves;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterDeNoise;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterExposure;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterHue;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterPaint;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterSaturated;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterShadows;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterSharpen;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterVibrance;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterVignette;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterWBalance;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageCrop;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageCurves;
import com.selrato.tenmate.fusionpictures.editor.imageshow.ImageZoom;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessCrop2;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessFlip;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessFreeDivide;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessGeometry;
import com.selrato.tenmate.fusionpictures.editor.process.ImageShowProcess;
import com.selrato.tenmate.fusionpictures.ui.UtilityMenu;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;

/**
 * Class
 * パネルのエフェクトなどを操作する
 */
public class PanelController
implements View.OnClickListener
{
	/**
	 * Keyed by panel view. Only non-null panels are stored, so a lookup with a null or unknown
	 * view yields null.
	 */
	private final HashMap<View, PanelSlot> panelSlots = new HashMap<View, PanelSlot>();
	/**
	 * Tags each registered panel and component view so that onClick can tell which path to take.
	 */
	private final HashMap<View, ViewTypeInfo> viewTypes = new HashMap<View, ViewTypeInfo>();
	/**
	 * applyComponent tells this listener about each newly chosen image show, after the show's
	 * geometry is sized and before its filter is picked. A null listener turns the notice off.
	 */
	public void setOnChangeComponentListener(final OnChangeComponentListener listener){
		changeComponentListener = listener;
	}
	private OnChangeComponentListener changeComponentListener;
	/**
	 * Pairs a registered view with its VIEW_TYPE_PANEL or VIEW_TYPE_COMPONENT tag.
	 */
	final static class ViewTypeInfo
	{
		final int type;
	    private final View view;

		public ViewTypeInfo(final View v, final int t)
		{
			view = v;
			type = t;
		}
	}

	/**
	 * Tags stored in viewTypes and compared in onClick.
	 */
	private static int VIEW_TYPE_PANEL = 0;
	private static int VIEW_TYPE_COMPONENT = 1;
	/**
	 * Slide axes for PanelSlot animations. A vertical slide moves by the row height and a
	 * horizontal one by the row width.
	 */
	private static int DIRECTION_VERTICAL = 0;
	private static int DIRECTION_HORIZONTAL = 1;

    /**
     * Panel whose slot is shown now. It is null until showPanel first gets a non-null view. It
     * decides both the slide direction and whether a click reselects the same panel.
     */
    private View currentPanel = null;
    /**
     * Its width and height are the slide distances for every slot and utility animation, so it
     * must be set before any of them runs.
     */
    private View rowPanel = null;
    private UtilityPanel utilityPanel = null;
    private ImageShowMasterInterface masterImage = null;
	private ImageShowInterface currentImageShow = null;
	/**
	 * Maps a button id to its effect settings. initProcessMap builds it once and applyComponent
	 * reads it.
	 */
	private MyMap<Integer, ProcessParameter> processParameters;
	private ImageShowInterface defaultImageShow;

	/**
	 * ProcessParameter scans these when the map is built, so a show added after that is never
	 * matched.
	 */
	private final Vector<ImageShowInterface> imageShows = new Vector<ImageShowInterface>();
	private AbstractGLActivity activity;

	/**
	 * 新しいコントローラを作る
	 */
	public PanelController(final AbstractGLActivity act){
		activity = act;
	}

	/**
	 * パネルと、コンテント（ボタン、アイコン）を登録する
	 */
	public void addPanel(final View panelView, final View contentView, final int index){
		try{
			final PanelSlot slot = new PanelSlot(panelView, contentView, index);
			// A real panel becomes clickable, gets its tag in viewTypes, and keeps its slot for
			// showPanel.
			if(panelView != null){
				panelView.setOnClickListener(this);
				panelSlots.put(panelView, slot);
				viewTypes.put(panelView, new ViewTypeInfo(panelView, VIEW_TYPE_PANEL));
			}
			else {
				// Without a panel view the slot is not stored and its content is only shown in
				// place. onClick(null) then hands null to showPanel, which leaves currentPanel as
				// it is.
				if(ApiHelper.hasEqualOrOverAPILevel(12)){
					slot.animateInPlace(0, DIRECTION_VERTICAL);
				} else {
					slot.setPanelSelected(true);
				}
				onClick(panelView);
			}
		}
		catch(final Exception e){
			LogUtil.e(LOG_TAG, "addPanel", e);
		}
	}

	/**
	 * コンポーネントを追加する
	 */
	public void addComponent(final View panelView, final View componentView){
		// A component registers only under a panel already added with addPanel, otherwise the call
		// is ignored. The slot is used only for that check.
		final PanelSlot slot = panelSlots.get(panelView);
		if(slot == null){
			return;
		}
		componentView.setOnClickListener(this);

		viewTypes.put(componentView, new ViewTypeInfo(componentView, VIEW_TYPE_COMPONENT));

	}

	/**
	 * 画像表示向けクラスを追加する
	 */
	public void addImageView(final ImageShowInterface iv){
		// Must run before setUtilityPanel, or the parameter map cannot find this show by its
		// class.
		imageShows.add(iv);
		iv.setPanelController(this);
	}

	/**
	 * カレントパネルと、イメージ表示向けクラスを選択してパラメータをリセットする
	 */
	public void resetParameters(){
		// Re-showing the current panel closes the utility panel first. The image show is then
		// reset and selected again.
		showPanel(currentPanel);
		if(currentImageShow != null){
			currentImageShow.resetParameter();
			currentImageShow.select();
		}
	}

	/**
	 * 現在選択されているImageViewを取得する
	 */
	public ImageShowInterface getCurrentImageShow(){
		return currentImageShow;
	}

	/**
	 * 新しいパラメータがきたときに行う処理
	 */
	public void onNewValue(final int value){
		// The value is stored at once on the calling thread, while the button text is rebuilt
		// later on the UI thread. utilityPanel must already be set.
		final UtilityPanel p = utilityPanel;
		p.value = value;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				p.updateText();
			}});
	}

	/**
	 * 数値を表示するか指定するか
	 * @param isShown
	 */
	public void showParameter(final boolean isShown){
		utilityPanel.setShowValue(isShown);
	}

	/**
	 * カレントパネルを指定する
	 */
	public void setCurrentPanel(final View panelView){
		showPanel(panelView);
	}

	/**
	 * パネルの並んでいる行Viewをセットする
	 */
	public void setRowPanel(final View rowView){
		rowPanel = rowView;
	}

	/**
	 * ユーティリティパネルをセットする
	 */
	public void setUtilityPanel(final Context context, final View panelView, final View applyButton, final View cancelButton, final View rowView, final View extraView){
		// Each call replaces the utility panel, but only the first call builds the parameter map.
		utilityPanel = new UtilityPanel(panelView, applyButton, cancelButton, rowView, extraView);
		initProcessMap(context);
	}

	/**
	 * マスター画像表示のクラスをセットする
	 */
	public void setMasterImage(final ImageShowMasterInterface master){
		masterImage = master;
	}

	// ---------------------クリックイベント群------------------------
	@Override
	public void onClick(final View view) {
		try {
			MyDebugUtils.assertTrue(activity != null);
			// Views never registered have no entry, so info is null for them.
			final ViewTypeInfo info = viewTypes.get(view);
			// A null view takes the panel path, which is how addPanel's null case reaches
			// showPanel. The tutorial step is looked up by view id only for a real view.
			if(view == null || info.type == VIEW_TYPE_PANEL){
				if(view != null){
					((AbstractGalleryActivity) activity).showTutorial(TutorialMode.TUTORIAL_STEP_PANELS_MAP.get(view.getId()));
	    		}
				showPanel(view);
			} else if (info.type == VIEW_TYPE_COMPONENT) {
				LogUtil.v(LOG_TAG, "view type is Component:" + view);
				applyComponent(view);
			}
		} catch (final Exception e) {
			LogUtil.e(LOG_TAG, "onClick", e);
		}
	}

	/**
	 * パネルを表示し直す
	 */
	public void showPanel(){
		showPanel(currentPanel);
	}

	/**
	 * パネルを表示する
	 *
	 * @param panelView
	 */
	@SuppressLint("NewApi")
	public void showPanel(final View panelView) {
		// Steps in order: make the view visible, close an open utility panel, hide the fine
		// controls, and then, only for a different panel, slide the new slot in, slide the old one
		// away and record the new one as current.
		try {

			// 表示
			if (panelView != null) {
				panelView.setVisibility(View.VISIBLE);
			}

			// ユーティリティパネルが開かれていたら閉じる
			boolean currentShowPanel = false;
			// Slot of the panel shown so far, or null before any panel is current.
			final PanelSlot currentSlot = panelSlots.get(currentPanel);
			// animateOut clears panelShown at once, so the utility panel counts as closed while it
			// is still sliding out.
			if(utilityPanel != null && utilityPanel.panelShown){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
					final ViewPropertyAnimator a = utilityPanel.animateOut();
					if(a != null){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								a.start();
							}});
					}
					else {
						utilityPanel.setPanelVisible(false);
					}
				}
				else {
					utilityPanel.setPanelVisible(false);
				}
				// Reselecting the same panel raises its content again from below. currentShowPanel
				// becomes true only on the non-animated paths, and the method returns further down
				// in any case because the panel does not change.
				if (currentPanel == panelView)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
						final ViewPropertyAnimator a = currentSlot.animateInPlace(-1, DIRECTION_VERTICAL);
						if(a != null)
						{
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									a.start();
								}});
						}
						else
						{
							currentSlot.setPanelSelected(true);
							currentShowPanel = true;
						}
					}
					else
					{
						currentSlot.setPanelSelected(true);
						currentShowPanel = true;
					}
				}
				else
				{
					// Another panel was chosen while the utility panel was open. The flag makes
					// the new slot rise vertically instead of sliding sideways.
					currentShowPanel = true;
				}

			}

			// Runs on every call, including when the panel stays the same.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// 微調整を非表示にする
					masterImage.setShowControls(false);
				}
			});
			// For the same panel, or for null, the slide and the currentPanel update are skipped.
			if(currentPanel == panelView){
				return;
			}

			if(panelView == null){
				return;

			}


			// The view must have been added with addPanel. Otherwise panelSlot is null, and the
			// exception is caught and logged before currentPanel changes.
			final PanelSlot panelSlot = panelSlots.get(panelView);
			if(!currentShowPanel){
				// パネルを選択する
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// The index stays -1 when nothing was selected, so the new content enters from
					// the right for any index of 0 or more. Example: moving from index 1 to index
					// 3, the new content starts at x = width and the old one leaves toward x =
					// -width, so both move left.
					int fromIndex = -1;
					if(currentSlot != null){
						fromIndex = currentSlot.index;
					}
					final ViewPropertyAnimator a = panelSlot.animateInPlace(fromIndex, DIRECTION_HORIZONTAL);
					if(a != null){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								a.start();
							}});
					}

					// アン・セレクトする
					if (currentSlot != null) {
						// The old slot leaves toward the side opposite the one the new slot comes
						// from, chosen by comparing the two indexes.
						final ViewPropertyAnimator a2 = currentSlot.animateAway(panelSlot.index, DIRECTION_HORIZONTAL);
						if(a2 != null){
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									a2.start();
								}});
						}
						else {
							currentSlot.setPanelSelected(false);
						}
					}
				} else {
					// Below API 12, selecting a panel is a plain switch of visibility.
					panelSlot.setPanelSelected(true);
					if (currentSlot != null) {
						currentSlot.setPanelSelected(false);
					}
				}
			}
			else
			{
				// After the utility panel closes, the new content rises from below instead of
				// sliding across.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
					final ViewPropertyAnimator a = panelSlot.animateInPlace(-1, DIRECTION_VERTICAL);
					if(a != null){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								a.start();
							}});
					}
					else {
						panelSlot.setPanelSelected(true);
					}
				}
				else {
					panelSlot.setPanelSelected(true);
				}
			}
			// Set only when a different, non-null panel was handled. Early returns and caught
			// exceptions keep the old value.
			currentPanel = panelView;

		} catch (final Exception e) {
			LogUtil.e(LOG_TAG, "showPanel", e);
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * 色の情報を保持するImagePresetクラスを取得する
	 *
	 * @return
	 */
	public ImagePreset getImagePreset() {
		return (masterImage != null) ? masterImage.getImagePreset() : null;
	}

	/**
	 * 選択された内容をImagePresetに追加して再描画する。
	 *
	 * @param imageProcess
	 *            追加するエフェクト
	 * @param historyName
	 *            ヒストリ名
	 * @return 追加したエフェクト
	 */
	public ImageFilter setImagePreset(final ImageFilter imageProcess, final String historyName) {

		// create new copy of current ImagePreset
		final ImagePreset preset = new ImagePreset(getImagePreset());
		// The new preset is built from the current one with the filter added, is labelled with
		// historyName and marked not-fx, and is then installed in masterImage. The filter passed
		// in is returned unchanged, so the caller holds the instance that the preset now contains.
		preset.add(imageProcess);
		preset.setHistoryName(historyName);
		preset.setIsFx(false);
		masterImage.setImagePreset(preset);
		return imageProcess;
	}

	/** Applies the effect open in the utility panel, as its apply button does. */
	public void apply(){
		if(utilityPanel != null) utilityPanel.applyEffect();
	}

	/**
	 * ユーティリティメニューが開かれているかどうか
	 * @return
	 */
	public boolean UtilityIsShown(){
		// The flag changes as soon as an animation or visibility change starts, not when it ends.
		return utilityPanel != null && utilityPanel.panelShown;
	}

	/**
	 * プロセスパラメータをマップに入れる
	 */
	public void initProcessMap(final Context context){
		// Only the first call of this controller builds them, from its own image shows and activity.
		if(processParameters != null){
			return;
		}
		// The default show is fetched before the map is built, because every entry built without a
		// class takes it.
		defaultImageShow = CategoryDefinition.SimpleDefinition.getDefaultImageProcess(context);
		// The keys are the same sixteen button ids as in EVENT_ACTION_FILTER. Only the flip,
		// curves and sharpen entries name an image show class, and the rest use the default show.
		// In the four-argument form the flags are hide-value then show-controls: exposure shows
		// both the value and the fine controls, while wbalance shows neither.
		processParameters = new MyMap<Integer, ProcessParameter>(
				R.id.flipButton, new ProcessParameter(ImageProcessFlip.class, R.string.mirror, true),
				R.id.curvesButtonRGB, new ProcessParameter(new ImageFilterCurves(), ImageCurves.class, R.string.curvesRGB, true),
				R.id.sharpenButton, new ProcessParameter(new ImageFilterSharpen(), ImageZoom.class, R.string.sharpen, false, true),
				R.id.wbalanceButton, new ProcessParameter(new ImageFilterWBalance(), R.string.wbalance, true, false),
				R.id.exposureButton,new ProcessParameter(new ImageFilterExposure(), R.string.exposure, false, true),
				R.id.vignetteButton, new ProcessParameter(new ImageFilterVignette(), R.string.vignette, false, true),
				R.id.denoiseButton, new ProcessParameter(new ImageFilterDeNoise(), R.string.denoise, false, true),
				R.id.comicButton, new ProcessParameter(new ImageFilterComic(activity), R.string.comic, false, true),
				R.id.paintButton, new ProcessParameter(new ImageFilterPaint(activity), R.string.paint, false, true),
				R.id.contrastButton, new ProcessParameter(new ImageFilterContrast(), R.string.contrast, false, true),
				R.id.shadowRecoveryButton, new ProcessParameter(new ImageFilterShadows(), R.string.shadow_recovery, false, true),
				R.id.vibranceButton, new ProcessParameter(new ImageFilterVibrance(), R.string.vibrance, false, true),
				R.id.hueButton, new ProcessParameter(new ImageFilterHue(), R.string.hue, false, true),
				R.id.saturationButton, new ProcessParameter(new ImageFilterSaturated(), R.string.saturation, false, true),
				R.id.bwfilterButton, new ProcessParameter(new ImageFilterBwFilter(), R.string.bwfilter, false, true),
				R.id.alphafilterButton, new ProcessParameter(new ImageFilterAlpha(), R.string.alphafilter, false, true)
			);
	}

	/**
	 * Settings for one effect button: its default filter, label resource, whether the value is
	 * hidden on the apply button, whether the master image shows fine controls, and which image
	 * show handles it. It is an inner class because the image show is resolved from the
	 * controller's imageShows and defaultImageShow when it is constructed.
	 */
	public class ProcessParameter
	{
	    int stringResId = 0;
	    boolean hideUtilityOnApply = true;
	    boolean showControls = false;
	    ImageFilter defaultFilter = null;
	    ImageShowInterface imageShow = null;
		/**
		 * Each shorter constructor delegates down to the five-argument one. A missing filter or
		 * class becomes null and a missing flag becomes false.
		 */
		public ProcessParameter(final ImageFilter df, final int rs){
			this(df, rs, false);
		}
		public ProcessParameter(final ImageFilter df, final int rs, final boolean hf){
			this(df, null, rs, hf);
		}
		public ProcessParameter(final int rs, final boolean hf){
			this(null, null, rs, hf);
		}
		/**
		 * The delegated call sets showControls to false, so it is assigned again here.
		 */
		public ProcessParameter(final ImageFilter df, final int rs, final boolean hf, final boolean sc){
			this(df, null, rs, hf);
			showControls = sc;
		}
		public ProcessParameter(final Class<? extends ImageShowInterface> cls, final int rs){
			this(null, cls, rs, false);
		}
		public ProcessParameter(final Class<? extends ImageShowInterface> cls, final int rs, final boolean hf){
			this(null, cls, rs, hf);
		}
		public ProcessParameter(final ImageFilter df, final Class<? extends ImageShowInterface> cls, final int rs, final boolean hf){
			this(df, cls, rs, hf, false);
		}
		public ProcessParameter(final ImageFilter df, final Class<? extends ImageShowInterface> cls, final int rs, final boolean hf, final boolean sc){
			defaultFilter = df;
			stringResId = rs;
			hideUtilityOnApply = hf;
			showControls = sc;
			// With a class, the last matching show in imageShows wins, because the loop keeps
			// going after a match. No match leaves imageShow null, and applyComponent then uses
			// the default show.
			if(cls != null){
				for(final ImageShowInterface is: imageShows ){
					if(cls.isInstance(is)){
						imageShow = is;
					}
				}
			}
			else {
				// Takes whatever defaultImageShow holds at construction time.
				imageShow = defaultImageShow;
			}
		}
	}

	/**
	 * パネルのペアを保持する
	 *
	 */
	final class PanelSlot
	{
	    /**
	     * The panel may be null, as in addPanel's null case, while content is used by every method
	     * here.
	     */
	    final View panel;
	    final View content;

	    public PanelSlot(final View panelView, final View contentView, final int i){
	    	panel = panelView;
	    	content = contentView;
	    	index = i;
	    }

	    /**
	     * Position in the row. It is only compared between slots to choose slide directions.
	     */
	    int index = 0;
	    /**
	     * Content leaves the layout when the slot is unselected. Called off the UI thread, the
	     * change happens later.
	     */
	    public final void setPanelSelected(final boolean selected){
	    	// コンテントパネルの表示非表示
			activity.runOnUiThread(new Runnable(){
	    		@Override
				public void run() {
			    	if(panel != null){
			    		panel.setSelected(selected);
					}
			    	content.setVisibility(selected ? View.VISIBLE : View.GONE);
				}});

		}

	    /**
	     * Moves this slot off screen by a full row width or height over 200 ms. The start position
	     * and the panel's unselected state are set at once on the calling thread. Horizontal
	     * example with width 400: a newly selected index 3 is above this slot's index 1, so the
	     * content goes to x = -400, while index 0 would send it to x = 400. Only from API 16 on
	     * does the content become GONE when the slide ends. Null means the setup threw.
	     */
	    @Nullable
	    @TargetApi(12)
        public final ViewPropertyAnimator animateAway(final int selectIndex, final int direction){
			try {
				ViewPropertyAnimator a = null;
				a = content.animate();
				if(panel != null){
					panel.setSelected(false);
				}

				// アニメーションの初期値をセットする
				content.setX(0);
				content.setY(0);

				final int w = rowPanel.getWidth();
				final int h = rowPanel.getHeight();
				if(direction == DIRECTION_HORIZONTAL){
					int offsetX = w;
					if(selectIndex > index ){
						offsetX = -w;
					}
					a.x(offsetX);
				}
				else if(direction == DIRECTION_VERTICAL){
					a.y(h);
				}

				a.setDuration(200);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					a.withLayer().withEndAction(new Runnable(){
						@Override
						public void run() {
	                    	content.setVisibility(View.GONE);
						}});
				}
				return a;
			}
			catch(final Exception e){
				LogUtil.e(LOG_TAG, "unselect", e);
				return null;
			}
	    }

	    /**
	     * Does its setup on the UI thread and returns what that runnable stored in a[0].
	     * runOnUiThread runs the runnable at once on the UI thread but only posts it from any
	     * other thread, so there the result may still be null and callers fall back to
	     * setPanelSelected(true).
	     */
	    @Nullable
	    @TargetApi(12)
        public final ViewPropertyAnimator animateInPlace(final int previousIndex, final int direction){
	    	final ViewPropertyAnimator[] a = new ViewPropertyAnimator[1];
    		activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						if(panel != null){
							panel.setSelected(true);
						}

						// コンテントパネルの表示
						content.setVisibility(View.VISIBLE);

						// アニメーションの初期値をセットする
						content.setX(0);
						content.setY(0);

						a[0] = content.animate();
						final int w = rowPanel.getWidth();
						final int h = rowPanel.getHeight();
						if(direction == DIRECTION_HORIZONTAL){
							// Content enters from the right (x = w) when the previous index is
							// lower, and from the left (x = -w) when it is higher or equal, ending
							// at x = 0. Example: previous 2, this slot 1, width 400, so it starts
							// at -400.
							if(previousIndex < index){
								content.setX(w);
							}
							else {
								content.setX(-w);
							}
							a[0].x(0);
						}
						else if(direction == DIRECTION_VERTICAL){
							// A vertical entry always starts one row height down and rises to y =
							// 0, whatever the index.
							content.setY(h);
							a[0].y(0);
						}

						a[0].setDuration(200);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							a[0].withLayer();
						}

					} catch (final Exception e) {
						LogUtil.e(LOG_TAG, "select", e);
					}
				}
			});
    		return a[0];
		}
	}

	/**
	 * ユーティリティパネルを保持する
	 *
	 */
	final class UtilityPanel
	{
		/**
		 * True from animateIn or setPanelVisible(true) until animateOut or setPanelVisible(false).
		 */
		boolean panelShown = false;
	    final View panelView;
	    private final Button applyButton;
	    private final ImageButton cancelButton;
	    String historyName = null;
	    int value = 0;
	    private boolean showValue = false;
	    UtilityMenu utilityMenu = null;
	    /**
	     * Id of the effect button last chosen in applyComponent. While it is 0, apply and cancel
	     * send no event.
	     */
	    int buttonId = 0;
	    View rowView = null;
	    View extraView = null;

	    public UtilityPanel(final View panel, final View apply, final View cancel, final View row, final View extra){
	    	panelView = panel;
	    	applyButton = (Button)apply;
	    	applyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					applyEffect();
				}});
	    	cancelButton = (ImageButton) cancel;
	    	// Cancel depends on the tool held in currentImageShow: ImageProcessCrop2 does nothing,
	    	// ImageProcessFreeDivide is only unselected, and any other show goes back one history
	    	// step.
	    	cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					final UtilityPanel p = UtilityPanel.this;
					try {
						if(p.buttonId != 0 ){
							p.getPanelController().activity.sendEvent("edit_material", EVENT_ACTION_FILTER.get(p.buttonId), EVENT_LABEL_CANCEL, 1L);
						}
						//リサイズの場合
						if(p.getPanelController().currentImageShow instanceof ImageProcessCrop2){
						}
						//垂直分割の場合
						else if (p.getPanelController().currentImageShow instanceof ImageProcessFreeDivide)
						{
							final ImageProcessFreeDivide freedivide = (ImageProcessFreeDivide)p.getPanelController().currentImageShow;
							freedivide.unselect();

						}
						//通常のエフェクトの場合
						else {
							// undo returns the history position to go back to, and onItemClick
							// selects that position. This cast requires the master image to be an
							// ImageShowProcess.
							final int prevPos = p.getPanelController().masterImage.getHistory().undo();
				    		((ImageShowProcess) p.getPanelController().masterImage).onItemClick(prevPos);
						}

						// Going back to the current panel closes this utility panel, the same way
						// the apply path ends.
						p.getPanelController().activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								p.getPanelController().showPanel();
							}});
			    	}
			    	catch(final Exception e){
	    				LogUtil.e(LOG_TAG, "apply", e);
			    	}

				}});
	    	rowView = row;
	    	extraView = extra;
	    }

		/**
		 * Rebuilds the button text at once, on the calling thread.
		 */
		public final void setShowValue(final boolean show){
	    	showValue = show;
	    	updateText();
	    }

	    /**
	     * The text is the apply_effect string, a space and historyName, then a space and the value
	     * when showValue is set, all passed through Html.fromHtml. With a label Hue and value 30
	     * it ends in " Hue 30". Before any effect is chosen, historyName is null and string
	     * concatenation writes "null".
	     */
	    public final void updateText(){
	    	try {
    			final String text = activity.getString(R.string.apply_effect);
    			if(showValue){
    				applyButton.setText(Html.fromHtml(text + " " + historyName + " " + value));
    			}
    			else {
    				applyButton.setText(Html.fromHtml(text + " " + historyName));
    			}
	    	} catch(final Exception e){
	    		LogUtil.e(LOG_TAG, "updateText", e);
	    	}
	    }

	    /**
	     * エフェクトを適用する
	     */
	    public final void applyEffect(){
	    	try {
	    		if(buttonId != 0 ){
	    			activity.sendEvent("edit_material", EVENT_ACTION_FILTER.get(buttonId), EVENT_LABEL_APPLY, 1L);
	    		}
	    		// applyComponent has already put an ordinary effect's filter in the preset. Only
	    		// ImageProcessCrop2 and ImageProcessFreeDivide have work to commit before the
	    		// panel is left.
	    		if(currentImageShow instanceof ImageProcessCrop2){
	    			((ImageProcessCrop2)currentImageShow).saveAndSetPreset();
		    	}
		    	else if (currentImageShow instanceof ImageProcessFreeDivide)
		    	{
		    		((ImageProcessFreeDivide)currentImageShow).splitMaterial();
		    		((ImageProcessFreeDivide)currentImageShow).unselect();
		    	}
		    	// 何もしなくてもＯＫ
		    	activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showPanel();
					}});
	    	}
	    	catch(final Exception e){
	    		LogUtil.e(LOG_TAG, "apply", e);
	    	}
	    }

	    /**
	     * 表示するかしないかを指定する
	     * @param visible
	     */
	    public final void setPanelVisible(final boolean visible){
			// panelShown changes at once, but the view changes only when the UI thread runs the
			// runnable. Showing the panel also refreshes the apply text.
			panelShown = visible;
	    	activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(visible){
						panelView.setVisibility(View.VISIBLE);
						updateText();
					}
					else
					{
						panelView.setVisibility(View.GONE);
					}
				}});
	    }

        /**
         * Moves the panel up by the row height and clears panelShown before the slide runs. Only
         * from API 16 on is the duration 200 ms and the panel hidden through
         * setPanelVisible(false) at the end. Below that the animator keeps its default duration
         * and no end action is set.
         */
        @TargetApi(12)
        public final ViewPropertyAnimator animateOut(){
	    	ViewPropertyAnimator a = null;
	    	try {
				a = panelView.animate();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					panelView.setX(0);
					panelView.setY(0);
				}
				a.y(-rowPanel.getHeight());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					a.setDuration(200).withLayer().withEndAction(new Runnable(){
						@Override
						public void run() {
							setPanelVisible(false);
						}});
				}
				panelShown = false;
				return a;
	    	}
	    	catch(final Exception e){
	    		LogUtil.e(LOG_TAG, "unselect", e);
	    		return null;
	    	}
	    }

        /**
         * The reverse of animateOut: the panel is made visible, placed one row height above, and
         * animated down to y = 0. panelShown turns true before the animation starts.
         */
        @TargetApi(12)
        public final ViewPropertyAnimator animateIn(){
	    	ViewPropertyAnimator a = null;
	    	try {
				setPanelVisible(true);

				final int h = rowPanel.getHeight();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					panelView.setX(0);
					panelView.setY(-h);
				}
				updateText();
				a = panelView.animate();
				a.y(0);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					a.setDuration(200).withLayer();
				}
				panelShown = true;
				return a;

	    	}
	    	catch(final Exception e){
	    		LogUtil.e(LOG_TAG, "select", e);
	    		return null;
	    	}
	    }

	    /**
	     * Lets the listener code reach the enclosing controller's fields.
	     */
	    final PanelController getPanelController(){
	    	return PanelController.this;
	    }
	}

	public static interface OnChangeComponentListener
	{
		public void onChangeComponent(ImageShowInterface is);
	}

	/**
	 * Set to false after the first ImageCrop selection, so applyOriginal runs once for this
	 * controller's lifetime.
	 */
	boolean shouldApplyOriginal = true;
	/**
	 * Steps in order: swap the panel row for the utility panel if needed, reopen the menu for the
	 * same button, or else unselect the old show, resolve the new show and its settings, size
	 * geometry tools, notify the listener, find or create the filter in the preset, and show the
	 * new utility menu before selecting the show.
	 */
	@SuppressLint("NewApi") public void applyComponent(final View button) {
		try {

	    	PanelSlot currentSlot = null;

	    	// 微調整中でなければ
	    	if(!UtilityIsShown()){
		    	// Entered only while the utility panel is closed, so choosing a second effect
		    	// while it is open skips the slide. currentPanel must already be set.
		    	currentSlot = panelSlots.get(currentPanel);

		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
					// Started directly here, not through runOnUiThread as in showPanel. The -1
					// index plays no part in a vertical slide.
					final ViewPropertyAnimator a = currentSlot.animateAway(-1, DIRECTION_VERTICAL);
					if(a != null){
						a.start();
					}
					if(utilityPanel != null){
						final ViewPropertyAnimator a2 = utilityPanel.animateIn();
						if(a2 != null){
							a2.start();
						}
					}
				} else {
					currentSlot.setPanelSelected(false);
			    	if(utilityPanel != null){
			    		utilityPanel.setPanelVisible(true);
					}
				}

	    	}

	    	if(utilityPanel != null){

	    		// ユーティリティメニューが開いていたら閉じずに切り替える
	    		boolean skip = false;
	    		// Pressing the button whose menu is open again just reopens that menu. The current
	    		// effect, filter and history stay untouched.
	    		if(utilityPanel.utilityMenu != null && utilityPanel.utilityMenu.isSameButton(button)){
	    			utilityPanel.utilityMenu.openMenu();
	    			skip = true;
	    		}

	    		if(skip){
	    			return;
	    		}

	    		if(utilityPanel.rowView != null){
	    			utilityPanel.rowView.setVisibility(View.GONE);
	    		}
	    		if(utilityPanel.extraView != null){
	    			utilityPanel.extraView.setVisibility(View.GONE);
				}
	    	}


			// The previous show is released before currentImageShow is replaced.
			if (currentImageShow != null) {
				currentImageShow.unselect();
			}

			// イベントつける
			activity.sendEvent("edit_material", EVENT_ACTION_FILTER.get(button.getId()), EVENT_LABEL_SELECT_FILTER, 1L);

			// 選択されたIdを元にパラメータ群からデータ取得をする
			final ProcessParameter data = processParameters.get(button.getId());
			// An id outside the parameter map gives null data. The field access that follows then
			// throws, and the outer catch logs it.
			MyDebugUtils.assertTrue(data != null);

			// imageViewを設定する
			currentImageShow = data.imageShow;
			// Covers entries whose class matched no registered show.
			if(currentImageShow == null){
				currentImageShow = defaultImageShow;
			}

			// ControlBarをそのエフェクトにそったものに設定する
			masterImage.setShowControls(data.showControls);

			// ユーティリティメニューに表示する名称を取得する
			final String historyName = activity.getString(data.stringResId);

			// ユーティリティメニュー設定
			utilityPanel.buttonId = button.getId();
			utilityPanel.historyName = historyName;
			// The second call decides: the value is shown only when hideUtilityOnApply is false,
			// as for sharpen but not for flip.
			utilityPanel.setShowValue(true);
			utilityPanel.setShowValue(!data.hideUtilityOnApply);

			// ジオメトリ設定
			if( currentImageShow instanceof ImageProcessGeometry){
				// Flip gets the whole parent rectangle and other geometry tools get the
				// geometry-only image's size. Without that image no size is set, but the sync
				// below still runs.
				if(masterImage != null && masterImage.getGeometryOnlyImage() != null){
					//フリップの場合は全体のサイズを設定する
					if(currentImageShow instanceof ImageProcessFlip){
						final Rect r = masterImage.getParentRect();
						currentImageShow.setSize(r.width(), r.height());
					}
					else{
						currentImageShow.setSize(masterImage.getGeometryOnlyImage().getWidth(), masterImage.getGeometryOnlyImage().getHeight());
					}
					LogUtil.v(LOG_TAG, "CurrentImage: "+currentImageShow.getName()+" Size:"+((ImageProcessGeometry) currentImageShow).getWidth()+", "+((ImageProcessGeometry) currentImageShow).getHeight());
				}

				// bitmapの大きさに合わせるため
				((ImageProcessGeometry) currentImageShow).syncLocalToMasterGeometry();
			}

			// 変更通知
			if(changeComponentListener != null){
				changeComponentListener.onChangeComponent(currentImageShow);
			}
			// クロップの初回だけ特殊な動きをする
			if((currentImageShow instanceof ImageCrop) && shouldApplyOriginal ){
				((ImageCrop) currentImageShow).applyOriginal();
				shouldApplyOriginal = false;
			}

			// ヒストリ
			final ImagePreset imagePreset = getImagePreset();
			final String fx = activity.getString(data.stringResId);
			// Filters are found by their label string, so this must be the same label the default
			// filter is given below.
			ImageFilter filter = imagePreset.getFilter(fx);
			if (filter != null) {
				// An existing filter gets a new preset whose history name is its label. The filter
				// is then looked up again in that new preset, so the current filter is the
				// instance that preset holds.
				final ImagePreset newPreset = new ImagePreset(getImagePreset());
				newPreset.setHistoryName(fx);
				masterImage.setImagePreset(newPreset);
				filter = newPreset.getFilter(fx);
			}
			// The first use of an effect finds no filter in the preset, so the default filter from
			// the map is added in a new preset under the label, named by it for the later look-ups.
			if (filter == null && data.defaultFilter != null) {
				// 初回は値を持っていないので新規作成する
				data.defaultFilter.setName(fx);
				filter = setImagePreset(data.defaultFilter, fx);
			}
			// When no filter is found or created, as for flip with no default filter, the current
			// filter stays as it was.
			if (filter != null) {
				masterImage.setCurrentFilter(filter);
			}

			// チュートリアル
			try {
				// The tutorial, crouton and repeated event are best effort. Any exception here is
				// dropped silently so the selection still completes.
				if(EVENT_ACTION_FILTER.containsKey(button.getId())){
					activity.sendEvent("edit_material", EVENT_ACTION_FILTER.get(button.getId()), EVENT_LABEL_SELECT_FILTER, 1L);
				}
				if(TutorialMode.TUTORIAL_STEP_FILTERS_MAP.containsKey(button.getId())){
					((AbstractGalleryActivity) activity).showTutorial(TutorialMode.TUTORIAL_STEP_FILTERS_MAP.get(button.getId()));
				}
				if(TutorialMode.FILTERS_CROUTON_MAP.containsKey(button.getId())){
					((AbstractGalleryActivity) activity).showCrouton(Style.INFO,TutorialMode.FILTERS_CROUTON_MAP.get(button.getId()));
				}
			}
			catch(final Exception e){ }

			// ImageProcessに更に選択を求める
			if (currentImageShow != null) {
				final String name = currentImageShow.getName();

				// ユーティリティメニュー設定（微調整）
				final UtilityPanel p = utilityPanel;
				final ImageShowInterface i = currentImageShow;
				try {
					// The old utility menu is hidden before the new show builds its own inside the
					// utility panel view. A failure here is logged and select() still runs.
					if(p.utilityMenu != null){
						p.utilityMenu.hide();
					}
					p.utilityMenu = i.getUtilityMenu(p.panelView);
					if(p.utilityMenu != null){
						p.utilityMenu.show();
					}
				}
				catch(final Exception e){
					LogUtil.e(LOG_TAG, "setImageShow", e);
	    		}

				 currentImageShow.select();
			}
		}
		catch(final Exception e){
			LogUtil.e(LOG_TAG, "applyComponent", e);
		}
	}

	// ログ用定数
	final static String LOG_TAG = "PanelController";
	/**
	 * Labels sent with the actions from EVENT_ACTION_FILTER when sendEvent reports the
	 * edit_material category.
	 */
	public final static String EVENT_LABEL_SELECT_FILTER = "select_filter";
	public final static String EVENT_LABEL_APPLY = "apply";
	public final static String EVENT_LABEL_CANCEL = "cancel";

	/**
	 * Event action names by button id, read for select, apply and cancel events. The keys are the
	 * same sixteen button ids as in the parameter map.
	 */
	public final static Map<Integer, String> EVENT_ACTION_FILTER = new MyMap<Integer,String>(
			R.id.flipButton, "flip",
			R.id.curvesButtonRGB, "RGBcurves",
			R.id.sharpenButton, "sharpen",
			R.id.wbalanceButton, "wbalance",
			R.id.exposureButton, "exposure",
			R.id.vignetteButton, "vignette",
			R.id.denoiseButton, "denoise",
			R.id.contrastButton, "contrast",
			R.id.shadowRecoveryButton, "shadow",
			R.id.vibranceButton, "vibrance",
			R.id.hueButton, "hue",
			R.id.saturationButton, "saturation",
			R.id.bwfilterButton, "bw",
			R.id.alphafilterButton, "alpha",
			R.id.comicButton, "comic",
			R.id.paintButton, "hand-paint"
		).setDefaultValue("other");

}

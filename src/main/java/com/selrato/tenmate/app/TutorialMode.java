/*
 * Decides which tutorial and help texts an Android activity shows, and remembers which ones the
 * user has already seen. Each step is identified by a string resource id. That id is both the HTML
 * shown in a dialog and the key saved in the shared "displayed_tutorial_id" string set. The show
 * methods resolve the id, through the help redirect map and, in easy mode, the easy-mode map, and
 * then show a dialog, a crouton or nothing. Every outcome ends by calling the caller's listener,
 * which is called with a null dialog when nothing is shown. Each method then stores the resolved
 * id as the current type, so contextual help and in-text links can show that help again.
 */
package com.selrato.tenmate.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrato.common.data.MyMap;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.InfoNotice;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.Widget;
import com.selrato.tenmate.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class TutorialMode {

	/**
	 * Action and category strings for the analytics event sent when a mode is started.
	 */
	public static final String GA_EVENT_ACTION_SELECT_MODE = "start";
	public static final String GA_EVENT_CATEGORY_SELECT_MODE = "action_mode";

	//action and title string
	public static final int
	        TUTORIAL_WELCOME = R.string.welcome_title, //タイトル表示
	        TUTORIAL_INTRO = R.string.tutorial_intro, //警告と終了
	        TUTORIAL_STEP_SELECT_MATERIAL = R.string.tutorial_step_select_material, //素材選択
	        TUTORIAL_STEP_SELECT_BG = R.string.tutorial_step_select_bg, //背景選択
	        TUTORIAL_STEP_CUT = R.string.tutorial_step_cut, //切り抜きスタイルTips
	        TUTORIAL_STEP_POSITION = R.string.tutorial_step_position, //位置とサイズ
	        TUTORIAL_STEP_CUT_FREE = R.string.tutorial_step_cut_free,
	        TUTORIAL_STEP_CUT_FILL = R.string.tutorial_step_cut_fill,
	        TUTORIAL_STEP_CUT_FILL2 = R.string.tutorial_step_cut_fill2,
	        TUTORIAL_STEP_CUT_AUTO = R.string.tutorial_step_cut_auto,
	        TUTORIAL_STEP_CUT_SHAPE = R.string.tutorial_step_cut_shape, //描画図形
	        TUTORIAL_STEP_CUT_MODE_PRE = R.string.tutorial_step_cut_mode_pre, //描画図形のいずれかを選択
	        TUTORIAL_STEP_CUT_RANGE = R.string.tutorial_step_cut_range, //描画範囲
	        TUTORIAL_STEP_CUT_ACTION = R.string.tutorial_step_cut_action, //描画実行
	        TUTORIAL_STEP_DELETE_ACTION = R.string.tutorial_step_delete_action, //削除
	        TUTORIAL_STEP_DRAW = R.string.tutorial_step_draw,
	        TUTORIAL_STEP_FILTER_MODE = R.string.tutorial_step_filter_mode, //仕上げ
	        TUTORIAL_STEP_NAVIGATION_DRAWER = R.string.tutorial_step_navigation_drawer, //ナビゲーション画面の表示
	        TUTORIAL_STEP_PREVIEW_CROP = R.string.tutorial_step_preview_crop, //プレビュー画像でのトリミング
	        TUTORIAL_STEP_POST_FILTER = R.string.tutorial_step_post_filter, //合成後の仕上げ
	        TUTORIAL_STEP_FILTER_ALPHA = R.string.tutorial_step_filter_alpha, //アルファーフィルタ
	        TUTORIAL_STEP_FILTER_AUTOBALANCE = R.string.tutorial_step_filter_autobalance,
	        TUTORIAL_STEP_FILTER_CONTRAST = R.string.tutorial_step_filter_contrast,
	        TUTORIAL_STEP_FILTER_HUE = R.string.tutorial_step_filter_hue,
	        TUTORIAL_STEP_FILTER_INTENSITY = R.string.tutorial_step_filter_intensity,
	        TUTORIAL_STEP_FILTER_MEDIAN = R.string.tutorial_step_filter_median,
	        TUTORIAL_STEP_FILTER_MONOCHROME = R.string.tutorial_step_filter_monochrome,
	        TUTORIAL_STEP_FILTER_SATURATION = R.string.tutorial_step_filter_saturation,
	        TUTORIAL_STEP_FILTER_INTRO = R.string.tutorial_step_filter_intro, //フィルタ入門
	        TUTORIAL_STEP_FILTER_SHADOW = R.string.tutorial_step_filter_shadow;

	/**
	 * Uses the online text when sharing is enabled and the offline-only variant when it is not.
	 * The choice is made on each call, so a change in the feature flag shows up at once.
	 */
	public static final int TUTORIAL_STEP_SAVE_MATERIAL(Context context) {return Constant.Features.enableShare(context) ? R.string.tutorial_step_save_material : R.string.tutorial_step_save_material_offline_only;}


	//helps
	public static final MyMap<Integer, Integer> TUTORIAL_HELP_MATERIAL_ALBUM(Context context) {
		// Builds a new map on each call, keyed by integers. With sharing enabled, keys 1, 2, 4, 8
		// and 16 give the album help and keys 0 and 32 give the remote help. Offline, only key 2
		// is mapped. Both maps set the default to TUTORIAL_HELP_REMOTE_MATERIAL, which is 0, and
		// the show methods treat 0 as nothing to show.
		return Constant.Features.enableShare(context) ?
				new MyMap<>(1, R.string.tutorial_help_material_album,
						2, R.string.tutorial_help_material_album,
						4, R.string.tutorial_help_material_album,
						8, R.string.tutorial_help_material_album,
						16, R.string.tutorial_help_material_album,
						0, R.string.tutorial_help_remote_material_album, 32, R.string.tutorial_help_remote_material_album)
						.setDefaultValue(TUTORIAL_HELP_REMOTE_MATERIAL) :
				new MyMap<>(2, R.string.tutorial_help_material_album).setDefaultValue
						(TUTORIAL_HELP_REMOTE_MATERIAL);
	}

	/**
	 * The value 0 stands for "no help text" throughout this class; needDisplay and the show
	 * methods test for it.
	 */
	public static final int TUTORIAL_HELP_REMOTE_MATERIAL = 0;
	
	/**
	 * Swaps the normal fusion-operation help for its easy variant when easy mode is on; ids not in
	 * this map pass through unchanged.
	 */
	public static final MyMap<Integer, Integer>
			EASY_MODE_RES_MAP = new MyMap<>(R.string.tutorial_help_fusion_operation, R.string.tutorial_help_fusion_operation_easy),
	
	//step-by-step help
	TUTORIAL_STEP_CUT_MENUS_MAP = new MyMap<>(
	        R.id.crop_menu_autofit, TUTORIAL_STEP_CUT_AUTO,
	        R.id.crop_menu_free, TUTORIAL_STEP_CUT_FREE,
	        R.id.crop_menu_autofill, TUTORIAL_STEP_CUT_FILL,
	        R.id.crop_menu_autofill2, TUTORIAL_STEP_CUT_FILL2,
	        R.id.crop_menu_rectangle, TUTORIAL_STEP_CUT_SHAPE,
	        R.id.crop_menu_triangle, TUTORIAL_STEP_CUT_SHAPE,
	        R.id.crop_menu_star, TUTORIAL_STEP_CUT_SHAPE,
	        R.id.crop_menu_oval, TUTORIAL_STEP_CUT_SHAPE,
	        R.id.crop_menu_heart, TUTORIAL_STEP_CUT_SHAPE).setDefaultValue(0),
	
	TUTORIAL_STEP_PANELS_MAP = new MyMap<>(
			R.id.colorsButton, R.string.tutorial_step_filter_panel_color,
			R.id.fxButton, R.string.tutorial_step_filter_panel_fx,
			R.id.borderButton, R.string.tutorial_step_filter_panel_border),
	
	FILTERS_CROUTON_MAP = new MyMap<>(R.id.flipButton, R.string.filters_crouton_flipButton),
	TUTORIAL_STEP_FILTERS_MAP = new MyMap<>(
				R.id.wbalanceButton, R.string.tutorial_step_filter_autobalance,
				R.id.exposureButton, R.string.tutorial_step_filter_intensity,
				R.id.denoiseButton, R.string.tutorial_step_filter_median,
				R.id.contrastButton, R.string.tutorial_step_filter_contrast,
				R.id.shadowRecoveryButton, R.string.tutorial_step_filter_shadow,
				R.id.vibranceButton, R.string.tutorial_step_filter_saturation,
				R.id.hueButton, R.string.tutorial_step_filter_hue,
				R.id.saturationButton, R.string.tutorial_step_filter_saturation,
				R.id.bwfilterButton, R.string.tutorial_step_filter_monochrome,
				R.id.alphafilterButton, R.string.tutorial_step_filter_alpha,
				R.id.comicButton, R.string.tutorial_step_filter_comic,
				R.id.paintButton, R.string.tutorial_step_filter_paint);
	
	/**
	 * Button codes passed as "which" to the welcome listener. They are in the same order as
	 * WELCOME_MODE_STRINGS, indices 0 to 5.
	 */
	public static final int
	        WELCOME_TYPE_CROP_MODE = 0,
			WELCOME_TYPE_FILTER_MODE = 1,
	        WELCOME_TYPE_FUSION_FLOW = 2,
	        WELCOME_TYPE_MATERIAL_LIST = 3,
	        WELCOME_TYPE_SETTINGS = 4,
	        WELCOME_TYPE_EXIT = 5;
	

	/**
	 * Redirects several steps to a shared help text before any easy-mode swap. Both the
	 * post-filter and the filter-intro steps open the fusion-operation help.
	 */
	private static final MyMap<Integer, Integer> helpStringMap = new MyMap<>(
            TUTORIAL_STEP_POST_FILTER, R.string.tutorial_help_fusion_operation,
            TUTORIAL_STEP_FILTER_INTRO, R.string.tutorial_help_fusion_operation,
            TUTORIAL_STEP_POSITION, R.string.tutorial_help_fusion_operation,
            TUTORIAL_STEP_NAVIGATION_DRAWER, R.string.tutorial_help_navigation_drawer);


    /**
     * Short notice shown instead of the dialog once a step has already been seen. The default of 0
     * means no crouton for any unlisted step. The comic and paint keys use their string ids
     * directly, because no TUTORIAL_STEP_ constants exist for them.
     */
    private static final MyMap<Integer, Integer> croutonStringMap = new MyMap<>(
            TUTORIAL_STEP_CUT_AUTO, R.string.crouton_cut_auto,
            TUTORIAL_STEP_CUT_FREE, R.string.crouton_cut_free,
            TUTORIAL_STEP_CUT_FILL, R.string.crouton_cut_fill,
            TUTORIAL_STEP_CUT_FILL2, R.string.crouton_cut_fill2,
            TUTORIAL_STEP_CUT_SHAPE, R.string.crouton_cut_shape,
            TUTORIAL_STEP_PREVIEW_CROP, R.string.crouton_cut_preview,
            TUTORIAL_STEP_NAVIGATION_DRAWER, R.string.crouton_navigation_drawer,
            TUTORIAL_STEP_FILTER_MEDIAN, R.string.crouton_filter_median,
            R.string.tutorial_step_filter_comic, R.string.crouton_filter_comic,
            R.string.tutorial_step_filter_paint, R.string.crouton_filter_paint).setDefaultValue(0);

	/**
	 * Static, so it is filled once from the first instance's activity and shared by all later
	 * instances; a later change of locale is not picked up.
	 */
	public static String[] WELCOME_MODE_STRINGS;

	/**
	 * Must be true for needDisplay to pass; start() sets it, and the intro's skip button clears
	 * it.
	 */
	private boolean enabled = false;
    /**
     * While true, needDisplay returns false, which makes the IfEnabled methods skip their dialogs.
     */
    private boolean blocking = false;

	private FragmentActivity activity;
    /**
     * Resolved resource id of the most recent help, reused by showContextualHelp and by links that
     * have no path.
     */
    private int type;
	/**
	 * Held so that a second showWelcome or dismissWelcome can close the menu that is already open.
	 */
	private Dialog welcomeDialog;
	private SharedPreferences preferences;
    private Widget.OnLinkClickListener linkClickListener = new Widget.OnLinkClickListener() {
        @Override
        public void onClick(final TextView v, URLSpan span) {
            // A URL that starts with the package name is treated as an internal link to another
            // tutorial. Any other URL is opened in an external viewer.
            if(span.getURL().startsWith(activity.getPackageName())) {
                //link to show a tutorial of the other page.
                Uri uri = Uri.parse(span.getURL());
                // The path after an optional leading slash is taken as a string resource name.
                // getIdentifier returns 0 when no such resource exists, and the link is then
                // ignored.
                String path = uri.getPath();
                int type = 0;
                if(path == null){
                    // A link with no path shows the current page's help again.
                    type = TutorialMode.this.type;
                }else if(path.startsWith("/")){
                    type = activity.getResources().getIdentifier(path.substring(1), "string", activity.getPackageName());
                }else{
                    type = activity.getResources().getIdentifier(path, "string", activity.getPackageName());
                }
                if(type != 0) {
                    showTutorialForce(type);
                }
            }else{
                //boot intent
                bootUrlIntent(span.getURL());
            }

        }
    };

    /**
     * Leaves activity and preferences null, so the instance methods here cannot be used on an
     * object built this way.
     */
    private TutorialMode() {}

    public TutorialMode(FragmentActivity activity) {
        this.activity = activity;
        preferences = MultiPreferences.getSharedPreference(activity);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. NEW_TASK starts it outside this
     * activity's task, and the extra tags the request with this package name.
     */
    public void bootUrlIntent(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());

            activity.startActivity(intent);
    }

    private boolean isEasyModeEnabled(){
        // When the user has never set the preference, the feature default decides.
        return preferences.getBoolean("enable_easy_mode", Constant.Features.defaultEasyMode(activity));
    }
    public Widget.OnLinkClickListener getLinkClickListener(){
        return linkClickListener;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Ids are stored as decimal strings, so the lookup converts the int the same way before
     * calling contains.
     */
    private boolean isNotYetDisplayed(int stringId) {
        return !MultiPreferences.getStringSet(preferences, "displayed_tutorial_id", new HashSet<String>()).contains(Integer.toString(stringId));
    }

    public boolean needDisplay(int stringId) {
        // A step is due only when it is non-zero, tutorials are enabled, nothing is blocking, and
        // the step has not been recorded.
        return stringId != 0 && enabled && !blocking && isNotYetDisplayed(stringId);
    }
    public synchronized void setDisplayed(int stringId){
        // a copy: the preferences' own set must not be changed, or the change is never written
        Set<String> displayedStringIds = new HashSet<String>(MultiPreferences.getStringSet(preferences, "displayed_tutorial_id", new HashSet<String>()));
        String id = Integer.toString(stringId);
        if(!displayedStringIds.contains(id)) {
            displayedStringIds.add(id);
            MultiPreferences.setStringSet(preferences, "displayed_tutorial_id", displayedStringIds);
        }
    }

    /**
     * fusion flow helps
     * displayed if not yet displayed, otherwise a crouton is shown.
     */
    public void showFlowHelp(final int stringId, final DialogInterface.OnClickListener listener) {
        // Clears any notice still on screen before a new dialog or crouton appears.
        Crouton.cancelAllCroutons();
        // Gated only on the persisted state and a help resource other than 0; the enabled and
        // blocking flags are not consulted. The step is recorded only if the user ticks the
        // checkbox.
        if (resolveTutorialRes(stringId) != 0 && isNotYetDisplayed(stringId)) {
            // The resolved id is shown, but the original stringId is what gets recorded. For
            // example, the position step shows the fusion help yet is saved under
            // TUTORIAL_STEP_POSITION.
            DialogUtil.showHtmlDialog(activity, resolveTutorialRes(stringId), android.R.string.ok, linkClickListener, new Widget.OnClickWithCheckedListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean checked) {
                    if (checked) {
                        setDisplayed(stringId);
                    }
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        } else {
            if (croutonStringMap.get(stringId) != 0) {
                // Already seen, so only a short notice is shown, above R.id.header.
                InfoNotice.showCrouton(activity, activity.getString(croutonStringMap.get(stringId)), Style.INFO, R.id.header);
            }
            if (listener != null) {
                // No dialog was shown, so the listener gets a null dialog and -1 and must accept
                // both.
                listener.onClick(null, -1);
            }
        }
        setType(resolveTutorialRes(stringId));
    }

    /**
     * Applies only the easy-mode swap and not helpStringMap, so the show methods that use it
     * display the step's own text.
     */
    private int resolveEasyModeRes(int res){
        return isEasyModeEnabled() ? EASY_MODE_RES_MAP.getOrElse(res, res) : res;
    }
    private int resolveTutorialRes(int stringId){
        // First the redirect, then the easy swap. For example, TUTORIAL_STEP_POSITION becomes
        // tutorial_help_fusion_operation, and in easy mode tutorial_help_fusion_operation_easy.
        int res = helpStringMap.getOrElse(stringId, stringId);
        return isEasyModeEnabled() ? EASY_MODE_RES_MAP.getOrElse(res, res) : res;
    }

    public void showContextualHelp(){
        if(type != 0){
            showTutorialForce(type);
        }else{
            // The exception object is only passed to the log as a stack trace; it is never thrown.
            LogUtil.e("TutorialMode", "showContextualHelp", new NullPointerException("context type is null"));
        }
    }

    /**
     * help is always displayed.
     */
    public void showTutorialForce(int stringId) {
        // A no-op listener is passed because the two-argument overload calls the listener without
        // a null check when there is nothing to show.
        showTutorialForce(stringId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Ignores enabled, blocking and the saved state, and records nothing.
     */
    public void showTutorialForce(int stringId, final DialogInterface.OnClickListener listener) {
        int res = resolveEasyModeRes(stringId);
        if (res != 0){
            DialogUtil.showHtmlDialogForce(activity, res, android.R.string.ok, linkClickListener, listener);
        }else{
            listener.onClick(null, -1);
        }
    }

    /**
     * helps must be displayed only once if it is not yet displayed.
     */
    public void showTutorialOnce(int tutorialStringId, @Nullable DialogInterface.OnClickListener listener) {
        // Runs once per step: the step is recorded immediately, whether or not a dialog appeared
        // or was closed. The listener is null-checked only on the no-text path.
        if (isNotYetDisplayed(tutorialStringId)) {
            int res = resolveEasyModeRes(tutorialStringId);
            if (res != 0){
                DialogUtil.showHtmlDialogForce(activity, res, android.R.string.ok, linkClickListener, listener);
            }else if(listener != null){
                listener.onClick(null, -1);
            }
            setDisplayed(tutorialStringId);
        }
    }

    /**
     * helps must be displayed only once if it is not yet displayed.
     */
    public void showTutorialSimpleIfEnabled(final int stringId, final DialogInterface.OnClickListener listener) {
        // Unlike showTutorialIfEnabled, this shows no crouton when skipped and leaves existing
        // croutons on screen.
        if (needDisplay(stringId)) {
            int res = resolveEasyModeRes(stringId);
            if (res != 0) {
                DialogUtil.showHtmlDialog(activity, res, false,
                        linkClickListener, new Widget.OnClickWithCheckedListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean checked) {
                                if (checked) {
                                    setDisplayed(stringId);
                                }
                                // The listener is called without a null check, so callers must
                                // always supply one.
                                listener.onClick(dialog, which);
                            }
                        });
            } else {
                listener.onClick(null, -1);
            }
        } else {
            listener.onClick(null, -1);
        }
        setType(resolveTutorialRes(stringId));
    }

    /**
     * helps must be displayed only once if it is not yet displayed.
     */
    public void showTutorialIfEnabled(final int stringId, final DialogInterface.OnClickListener listener) {
        // Removes any notice still on screen before the next step's dialog or crouton appears.
        Crouton.cancelAllCroutons();
        if (needDisplay(stringId)) {
            int res = resolveEasyModeRes(stringId);
            if (res != 0) {
                DialogUtil.showHtmlDialog(activity, res,
                        linkClickListener, new Widget.OnClickWithCheckedListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean checked) {
                                if (checked) {
                                    // Ticking the checkbox is the only way this path records the
                                    // step; closing without ticking shows it again next time.
                                    setDisplayed(stringId);
                                }
                                listener.onClick(dialog, which);
                            }
                        });
            } else {
                listener.onClick(null, -1);
            }
        } else {
            // This covers both already-seen steps and tutorials that are disabled or blocked, so
            // the short notice can appear even when tutorials are off.
            if (croutonStringMap.get(stringId) != 0) {
                InfoNotice.showCrouton(activity, activity.getString(croutonStringMap.get(stringId)), Style.INFO, R.id.header);
            }
            listener.onClick(null, -1);
        }
        //store the type to show related help.
        setType(resolveTutorialRes(stringId));
    }

    /**
     * helps must be displayed only once if it is not yet displayed.
     */
    public void showTutorialSkippableIfEnabled(final int stringId, final DialogInterface.OnClickListener listener,
                                               final DialogInterface.OnClickListener skipListener) {
        // Same flow as showTutorialSimpleIfEnabled, except the dialog has a skip button handled
        // entirely by skipListener. Pressing skip neither records the step nor calls listener.
        if (needDisplay(stringId)) {
            int res = resolveEasyModeRes(stringId);
            if (res != 0) {
                DialogUtil.showSkippableHtmlDialog(activity, res,
                        linkClickListener, new Widget.OnClickWithCheckedListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean checked) {
                                if (checked) {
                                    setDisplayed(stringId);
                                }
                                listener.onClick(dialog, which);
                            }
                        }, skipListener);
            } else {
                listener.onClick(null, -1);
            }
        } else {
            listener.onClick(null, -1);
        }
        setType(resolveTutorialRes(stringId));
    }


    /**
     * Does not go through easy-mode resolution or needDisplay. The crouton stays on screen until
     * it is clicked, and only the click records the step.
     */
    public void showHtmlCroutonUntilClick(final int stringId) {
        if (isNotYetDisplayed(stringId)) {
            InfoNotice.showHtmlCrouton(activity, stringId, (ViewGroup) activity.findViewById(R.id.header), linkClickListener, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDisplayed(stringId);
                }
            }, false);
        }
    }

	public boolean start(final DialogInterface.OnClickListener listener) {
        // Set before the check because needDisplay requires enabled.
        enabled = true;
		// Needs the intro to be unseen and blocking to be false.
		if (needDisplay(TUTORIAL_INTRO)) {
            setEnabled(true);
			DialogUtil.showSkippableHtmlDialog(activity, TUTORIAL_INTRO,
                    linkClickListener, new Widget.OnClickWithCheckedListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean checked) {
                            if (checked) {
                                setDisplayed(TUTORIAL_INTRO);
                            }
                            listener.onClick(dialog, which);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping records the intro as seen and turns the tutorial off for
                            // this session, but does not call listener.
                            setDisplayed(TUTORIAL_INTRO);
                            setEnabled(false);
                        }
                    });
			// True means the intro dialog is up and the caller should wait for the listener.
			return true;
		}
        // If the intro is not due, tutorials stay off and false is returned.
        enabled = false;
        return enabled;
    }

    public void endTutorial() {
        // Once the intro is recorded, start() returns false from then on.
        setDisplayed(TUTORIAL_INTRO);
    }

    public boolean showWelcome(final DialogInterface.OnClickListener listener) {
        // Closes any earlier menu so that repeated calls do not stack dialogs.
        if (welcomeDialog != null) {
            welcomeDialog.dismiss();
            welcomeDialog = null;
        }
		if (WELCOME_MODE_STRINGS == null) {
			// Order must match the WELCOME_TYPE_ codes 0 to 5.
			WELCOME_MODE_STRINGS = new String[]{
					activity.getString(R.string.only_crop_flow),
					activity.getString(R.string.filter_only_flow),
					activity.getString(R.string.fusion_only_flow),
                    activity.getString(R.string.menu_material_list),
					activity.getString(R.string.settings),
					activity.getString(R.string.exit),
            };
        }
        // Nothing in this class records TUTORIAL_WELCOME, so the menu shows on every call until
        // other code saves that id.
        if (isNotYetDisplayed(TUTORIAL_WELCOME)) {
            View welcomeView = getWelcomeView(listener);
            welcomeDialog = DialogUtil.showCustumDialog(activity, null, null, welcomeView, null);
            // Full screen, so the menu covers the status bar.
            welcomeDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// True means the menu is shown and the choice will come through the listener.
			return true;
		}
		return false;
	}
	
	public void dismissWelcome() {
		if (welcomeDialog != null && welcomeDialog.isShowing()) {
			welcomeDialog.dismiss();
		}
	}
	
    /**
     * Each button passes its WELCOME_TYPE_ code to the listener. The dialog is read from the field
     * at click time, not when the view is built. showWelcome builds this view before it assigns
     * welcomeDialog, so this ordering is what lets the listener receive the menu's dialog.
     */
    public View getWelcomeView(final DialogInterface.OnClickListener listener) {
	    View view = activity.getLayoutInflater().inflate(R.layout.welcome_menu, null);
	    view.findViewById(R.id.button_crop).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    listener.onClick(welcomeDialog, WELCOME_TYPE_CROP_MODE);
		    }
	    });
		    view.findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	listener.onClick(welcomeDialog, WELCOME_TYPE_FILTER_MODE);
	            }
	        });
		    view.findViewById(R.id.button_fusion).setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
				    listener.onClick(welcomeDialog, WELCOME_TYPE_FUSION_FLOW);
			    }
		    });
            view.findViewById(R.id.button_material_list).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onClick(welcomeDialog, WELCOME_TYPE_MATERIAL_LIST);
                }
            });
            view.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(welcomeDialog, WELCOME_TYPE_SETTINGS);
                }
            });
            view.findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	listener.onClick(welcomeDialog, WELCOME_TYPE_EXIT);
			    }
		    });
            return view;
	    }
}

/*
 * Shows one material item full screen, with a text panel in the bottom controls that holds its
 * title, author and description, and opens the fusion editor for it. onCreate loads the slide
 * animations, initBottomControl looks up the panel and its toggle button, and updateCurrentPhoto
 * fills the panel whenever the current item changes. The edit button and the edit menu item both
 * go through openFusionPage, and the detail button and details menu item both go through
 * toggleDetails. Every path reads the item at index 0 of mModel. A remote item reaches the editor
 * with its drive id as "parent-id", and a local item reaches it with an empty bundle.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrato.common.Utils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.Widget;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterial;
import com.selrato.tenmate.state.PhotoPage;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.view.PhotoView;

import org.apache.commons.lang3.StringUtils;

/**
 * 素材画像ページ
 */
public class RemoteMaterialPage extends PhotoPage {
    /**
     * Pixels taken off each side of the display width when the title is ellipsized; on a 1080 px
     * wide display the title may use 1080 - 2 * 50 = 980 px.
     */
    public static final int TEXT_MERGIN = 50;
    /**
     * Pixels taken off the display width for one line of description; together with
     * DESCRIPTION_LINE_LIMIT it sets the total width budget, for example (1080 - 180) * 10 = 9000
     * px before the description is cut with an ellipsis.
     */
    public static final int DESCRIPTION_MERGIN = 180;
    public static final int DESCRIPTION_LINE_LIMIT = 10;

    private TextView detailView;
    /**
     * Starts false, and toggleDetails flips it together with the panel visibility and the button
     * icon, so all three stay in step.
     */
    private boolean detailsShown = false;
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    private ImageButton detailButton;

    @Override
    public void onCreate(Bundle data, Bundle storedState) {
        mShowBarTitle = true;

        // Each animation is loaded once per page instance and reused by every toggleDetails call.
        if (slideOutAnimation == null) {
            slideOutAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                    R.anim.slide_out_bottom);
        }
        if (slideInAnimation == null) {
            slideInAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                    R.anim.slide_in_bottom);
        }
        super.onCreate(data, storedState);
        ((AbstractGalleryActivity)mActivity).setTutorialType(0);
        // Menu resource used for this page's action bar.
        mActionMenuResId = R.menu.remote_material;
    }

    /**
     * The photo view is built and added to the root pane while the GL render thread is locked. The
     * unlock sits in finally, so a failure during construction is only logged and never leaves the
     * render thread locked.
     */
    @Override
    protected void setPhotoView() {
        // PhotoViewの作成
        mActivity.getGLRoot().lockRenderThread();
        try {
            mPhotoView = new PhotoView((AbstractGalleryActivity) mActivity);
            mPhotoView.setListener(this);
            mRootPane.addComponent(mPhotoView);
            mPhotoView.setSwipingEnabled(true);
        } catch (Exception e) {
            LogUtil.e("RemoteMaterialPage", "setPhotoView", e);
        } finally {
            mActivity.getGLRoot().unlockRenderThread();
        }
    }

    /**
     * Nothing is built when gallery_root is absent. detailButton is looked up again on every call,
     * but detailView only on the first one, and that first lookup shows the panel because
     * detailsShown starts false.
     */
    @Override
    protected void initBottomControl() {
        // ボトムコントロールの作成
        RelativeLayout root = (RelativeLayout) mActivity.findViewById(R.id.gallery_root);
        if (root != null) {
            mBottomControls = new PhotoPageBottomControls(this, mActivity,
                    root, R.layout.remote_material_bottom_controls);
            detailButton = (ImageButton) mBottomControls.getControlLayout().findViewById(
                    R.id.materialpage_bottom_control_show_detail);
            if (detailView == null) {
                detailView = (TextView) mBottomControls.getControlLayout().findViewById(
                        R.id.materialpage_bottom_control_detail);
                if (!detailsShown) {
                    // 詳細が隠れていれば表示する
                    toggleDetails();
                }
            }
            MyDebugUtils.checkNotNull(detailView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 is the one material this page works on.
        if (mModel != null) {
            // 現在選択中の素材を取得する
            mModel.getMediaItem(0);
        }
    }

    @Override
    public boolean canDisplayBottomControls() {
        // Bottom controls stay hidden while the page is inactive or while the photo view reports
        // that it can undo.
        return mIsActive && !mPhotoView.canUndo();
    }

    /**
     * All five conditions must hold: a current item, bars shown, not in film mode, a set
     * supported-operations bit and a matching media type, where the bit and the type are compared
     * as raw values.
     */
    public boolean isEditable() {
        return mCurrentPhoto != null
                && mShowBars
                && !mPhotoView.getFilmMode()
                && (mCurrentPhoto.getSupportedOperations() & 0x200) != 0
                && mCurrentPhoto.getMediaType() == 8;
    }

    @Override
    public boolean canDisplayBottomControl(int control) {
        // コントロール表示可能判定
        if (mCurrentPhoto == null) return false;
        // Edit and detail buttons show only once item 0 has loaded with a non-empty name; a null
        // model or item gives false, and any other control id is never shown.
        switch (control) {
            case R.id.materialpage_bottom_control_edit:
            case R.id.materialpage_bottom_control_show_detail:
                // 素材が取得できていたら表示する
                MediaItem mediaItem = null;
                if (mModel != null)
                    mediaItem = mModel.getMediaItem(0);
                return mediaItem != null && StringUtils.isNotEmpty(mediaItem.getName());
            default:
                return false;
        }
    }

    /**
     * Always returns false after handling the click. The edit case sends an analytics event before
     * opening the editor.
     */
    @Override
    public boolean onBottomControlClicked(int control) {
        switch (control) {
            case R.id.materialpage_bottom_control_edit:
                // 編集ページを開く
                MediaItem mediaItem = mModel.getMediaItem(0);
                // The analytics label is the drive id for remote items and the name for local
                // ones. Other types send no event.
                if (mediaItem instanceof RemoteMaterial) {
                    mActivity.sendEvent("edit_material", "remote_material",
                            ((RemoteMaterial)mediaItem).getDriveId(), 1L);
                } else if (mediaItem instanceof LocalMaterial) {
                    mActivity.sendEvent("edit_material", "local_material",
                            mediaItem.getName(), 1L);
                }
                openFusionPage();
                break;
            case R.id.materialpage_bottom_control_show_detail:
                toggleDetails();
                break;
        }
        return false;
    }

    /**
     * When hiding, the slide-out starts before the view becomes GONE; when showing, the view
     * becomes VISIBLE first so the slide-in can be seen. Returns the new state. detailView and
     * detailButton must already be set by initBottomControl.
     */
    private boolean toggleDetails() {
        if (detailsShown) {
            detailView.startAnimation(slideOutAnimation);
            detailView.setVisibility(View.GONE);
            detailsShown = false;
            detailButton.setImageResource(R.drawable.ic_menu_info_details);
            detailButton.invalidate();
        } else {
            detailView.setVisibility(View.VISIBLE);
            detailView.startAnimation(slideInAnimation);
            detailsShown = true;
            detailButton.setImageResource(R.drawable.ic_action_navigation_hide_below);
            detailButton.invalidate();
        }
        return detailsShown;
    }

    @Override
    protected void updateCurrentPhoto(MediaItem photo) {
        // The base call sets mCurrentPhoto, and the panel is refreshed from that value.
        super.updateCurrentPhoto(photo);
        if (mCurrentPhoto == null) {
            return;
        }
        String.format("photo: %s, detailView: %s (%d, %d), paint: %s",
                mCurrentPhoto, detailView,
                detailView.getMeasuredWidth(), detailView.getMeasuredHeight(),
                detailView.getPaint()
        );

        String title = null;
        String description = null;
        String authorName = null;
        // 各種パラメータ設定
        if (mCurrentPhoto instanceof RemoteMaterial) {
            Point size = Widget.getDisplaySize(mActivity.getApplicationContext());
            // Both lengths are measured with the panel's own paint: the title is cut to one line's
            // width, the description to the multi-line budget.
            title = TextUtils.ellipsize(((RemoteMaterial) mCurrentPhoto).title, detailView.getPaint(),
                    size.x - TEXT_MERGIN * 2, TextUtils.TruncateAt.END).toString();
            description = TextUtils.ellipsize(((RemoteMaterial) mCurrentPhoto).description, detailView.getPaint(),
                    (size.x - DESCRIPTION_MERGIN) * DESCRIPTION_LINE_LIMIT, TextUtils.TruncateAt.END).toString();
            authorName = ((RemoteMaterial) mCurrentPhoto).userInfo.name;
        }
        // The text is replaced only when both a title and an author name are present.
        if (title != null && authorName != null) {
            detailView.setText(buildDetailText(title, authorName, description));
        }
    }

    /**
     * Builds a heading with the title, a "by" line with the author and a block with the
     * description, then parses the markup with Html.fromHtml. Title and author are escaped with
     * TextUtils.htmlEncode, and the description goes through Utils.htmlEncodeWithSpacings.
     */
    private static CharSequence buildDetailText(String title, String author, String description) {
        return Html.fromHtml(String.format(
                "<h1>%s</h1> <span style=\"font-size=medium\">by %s</span>" +
                        "<div style=\"font-size=small\">%s</div>",
                TextUtils.htmlEncode(title), TextUtils.htmlEncode(author),
                Utils.htmlEncodeWithSpacings(description)));
    }

    /**
     * A remote item goes through loadFusionPage, a local item calls setResult and then loadFusion
     * with an empty bundle, and any other item type does nothing.
     */
    private void openFusionPage() {
        MediaItem mediaItem = mModel.getMediaItem(0);
        if (mediaItem != null && mediaItem instanceof RemoteMaterial) {
            loadFusionPage((RemoteMaterial)mediaItem);
        } else if (mediaItem instanceof LocalMaterial) {
            setResult();
            loadFusion(mediaItem, new Bundle());
        }
    }

    /**
     * Only the last branch opens the editor. An open details view is closed first, and when a
     * capture-animation switch succeeds the editor is not opened on this call.
     */
    protected void loadFusionPage(RemoteMaterial material) {
        if (mShowDetails) {
            hideDetails();
        } else if (mAppBridge != null && switchWithCaptureAnimation(-1)) {
            // Do nothing.
        } else {
            setResult();
            Bundle data = new Bundle();
            data.putString("parent-id", material.getDriveId());
            loadFusion(material, data);
        }
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        boolean result = super.onCreateActionBar(menu);
        // Sets the help item's visibility after the base class has built the menu.
        Constant.Features.setHelpVisibility(mActivity, menu);
        return result;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        // A missing model or item consumes the selection with true before any dispatch, so even
        // home and help do nothing then.
        if (mModel == null) return true;

        refreshHidingMessage();
        MediaItem mediaItem = mModel.getMediaItem(0);
        if (mediaItem == null) return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onUpPressed();
                return true;
            case R.id.help:
                ((AbstractGalleryActivity)mActivity).showContextualHelp();
                return true;
            case R.id.action_edit:
                openFusionPage();
                return true;
            case R.id.action_details:
                toggleDetails();
                return true;
            // The violation URL is opened with ACTION_VIEW and the report is logged as an
            // analytics event. It returns false when the item is not remote or has no URL.
            case R.id.action_abuse:
                if (mModel != null && mediaItem instanceof RemoteMaterial) {
                    String violationUrl = ((RemoteMaterial) mediaItem).violationUrl;
                    if (violationUrl != null) {
                        mActivity.sendEvent("view_material", "violation",
                                ((RemoteMaterial)mediaItem).getDriveId(), 1L);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(violationUrl));
                        mActivity.startActivity(intent);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        super.onStateResult(requestCode, resultCode, data);
    }
}

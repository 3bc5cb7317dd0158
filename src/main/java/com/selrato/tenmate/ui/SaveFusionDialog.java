/*
 * Builds a scrolling vertical form inside an OkCancelDialog and exposes the inputs through getters
 * for the caller to read. A shared check listener on the first two boxes calls updateEnabled,
 * which sets each dependent box's enabled state from the getters. The getters combine enabled,
 * visible and checked state, so a box that is still checked but blocked by an earlier one reports
 * false.
 */
package com.selrato.tenmate.ui;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrato.common.util.Widget;
import com.selrato.common.widget.OkCancelDialog;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;

/**
 * Save dialog: title and description inputs and the save options. The Drive upload needs the
 * fusion information (it uploads the saved material file), and "private" applies to the upload
 * only, so each option is enabled only while the one before it is checked.
 */
public class SaveFusionDialog extends OkCancelDialog {
    private final EditText mTitle;
    private final EditText mDescription;
    private final CheckBox mSaveFusion;
    private final CheckBox mSaveGoogleDrive;
    private final CheckBox mClosed;

    public SaveFusionDialog(AbstractGalleryActivity activity, MediaItem.HasTitleDesc titleDesc) {
        super(activity, R.string.save_fusion_dialog_title, 0);
        // 16 dip is converted to pixels so the padding looks the same on every screen density.
        final int padding = (int) Widget.getPixelsFromDip(activity, 16);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mTitle = new EditText(activity);
        mTitle.setHint(R.string.save_fusion_dialog_title_hint);
        mTitle.setSingleLine(true);
        mDescription = new EditText(activity);
        mDescription.setHint(R.string.save_fusion_dialog_description_hint);
        mDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // With a null titleDesc both fields start empty and show only their hints.
        if (titleDesc != null) {
            mTitle.setText(titleDesc.getTitle());
            mDescription.setText(titleDesc.getDescription());
        }

        mSaveFusion = new CheckBox(activity);
        mSaveFusion.setText(R.string.save_fusion_dialog_save_fusion);
        // Only the fusion box starts checked, so Drive and private start unchecked.
        mSaveFusion.setChecked(true);
        mSaveGoogleDrive = new CheckBox(activity);
        mSaveGoogleDrive.setText(R.string.save_fusion_dialog_save_google_drive);
        mClosed = new CheckBox(activity);
        mClosed.setText(R.string.save_fusion_dialog_closed);
        // getSaveGoogleDrive checks visibility, so hidden boxes report false even if checked.
        if (!Constant.Features.enableShare(activity)) {
            mSaveGoogleDrive.setVisibility(View.GONE);
            mClosed.setVisibility(View.GONE);
        }
        final CompoundButton.OnCheckedChangeListener update = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                updateEnabled();
            }
        };
        // mClosed needs no listener because no other box depends on it.
        mSaveFusion.setOnCheckedChangeListener(update);
        mSaveGoogleDrive.setOnCheckedChangeListener(update);
        // Sets the initial state: fusion checked enables Drive, and Drive unchecked disables
        // private.
        updateEnabled();

        layout.addView(mTitle);
        layout.addView(mDescription);
        layout.addView(mSaveFusion);
        layout.addView(mSaveGoogleDrive);
        layout.addView(mClosed);
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        setView(scroll);
    }

    private void updateEnabled() {
        // Dependents are disabled but not unchecked. For example, unchecking fusion disables
        // Drive, and getSaveGoogleDrive then returns false even though Drive keeps its tick.
        mSaveGoogleDrive.setEnabled(getSaveFusion());
        mClosed.setEnabled(getSaveGoogleDrive());
    }

    /** @return the trimmed title, or null when none is entered */
    public String getTitleInput() {
        final String s = mTitle.getText().toString().trim();
        // Blank or all-space input gives null, unlike the description, which returns an empty
        // string.
        return s.length() == 0 ? null : s;
    }

    public String getDescriptionInput() {
        return mDescription.getText().toString().trim();
    }

    public boolean getSaveFusion() {
        // A checked box disabled by setFusionInformationEnabled(false) still counts as not saving.
        return mSaveFusion.isEnabled() && mSaveFusion.isChecked();
    }

    public boolean getSaveGoogleDrive() {
        return getSaveFusion() && mSaveGoogleDrive.getVisibility() == View.VISIBLE
                && mSaveGoogleDrive.isChecked();
    }

    /** @return true for a private upload (only meaningful with getSaveGoogleDrive()) */
    public boolean getIsClosed() {
        return getSaveGoogleDrive() && mClosed.isChecked();
    }

    /** Without materials there is no fusion information to save. */
    public void setFusionInformationEnabled(boolean enabled) {
        // setEnabled does not fire onCheckedChanged, so the chain must be refreshed by hand.
        mSaveFusion.setEnabled(enabled);
        updateEnabled();
    }
}

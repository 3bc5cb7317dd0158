package com.selrato.tenmate.fusionpictures.ui;

/**
 * Implemented by a page that shows whether the cut overlay is previewing its result, for example
 * with an action-bar icon.
 */
public interface HasPreviewIcon {
    void setPreviewIcon(boolean isPreview);
}

package com.selrato.tenmate.fusionpictures.editor;

/**
 * An image show that reads the preset and the images of a master.
 */
public interface ImageSlaveInterface {
    public ImageShowMasterInterface getMaster();

    public void setMaster(ImageShowMasterInterface master);
}
